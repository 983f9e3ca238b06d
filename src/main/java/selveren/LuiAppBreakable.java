/*
 * A single back() hook; LuiAppConn implements it to drop itself and disconnect.
 */
package selveren;

public interface LuiAppBreakable {
  public void back();
}
