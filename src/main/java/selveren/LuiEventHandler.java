/*
 * Declares an empty public class LuiEventHandler without fields or methods.
 */
package selveren;

public class LuiEventHandler {
}
