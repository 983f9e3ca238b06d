/*
 * An incoming client event; it adds nothing to LuiClEvCo.
 */
package selveren;

public class LuiClEvent extends LuiClEvCo{

    public LuiClEvent(String pName) {
        super(pName);
    }
}
