/*
 * Mutable holder; query fills alias and types, select4update reads value and tableAlias.
 */
package LuiDbInterface;

/** Column of a query result: label, JDBC type and the LUI type and format the caller attaches. */
public class ColInfo {
    public String alias, name, tableAlias, columnTypeName, LuiDATATYPE, LuiFORMAT, value;
    public int columnType;

    public ColInfo() {
    }
}
