package selveren;

/**
 * Conversion expressions for one data type, in both directions between LUI strings and DBMS
 * values, each in a plain and a format-based form.
 */
public class LuiDataConvElement {

    public String toLui; // Lui string value -> DBMS based value
    public String fromLui; // DBMS based value -> Lui string value

    public String toLuiByFormat; // Lui String value -> DBMS based value; format required
    public String fromLuiByFormat; // DBMS based value -> formatted Lui string

    public LuiDataConvElement(String pToLui, String pFromLui, String pToLuiByFormat, String pFromLuiByFormat) {
        toLui = pToLui;
        fromLui = pFromLui;
        toLuiByFormat = pToLuiByFormat;
        fromLuiByFormat = pFromLuiByFormat;
    }

}
