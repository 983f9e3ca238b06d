/*
 * Plain holder linking a DBMS data type's name and numeric code to a Lui data type name.
 */
package selveren;

public class LuiDBMSdatatype {

    public String name;
    public int numeric_code;
    public String LuiDataType;

}
