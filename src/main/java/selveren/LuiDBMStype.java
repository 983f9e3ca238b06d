/*
 * Settings for one DBMS: its name, a dummy query, FOR UPDATE OF text and a map of data types, plus
 * two flags parsed from string arguments.
 */
package selveren;

import java.util.HashMap;

public class LuiDBMStype {

    public String Name;

    public String dummyQuery;

    // DBMS depended parameters
    public boolean emptyStringIsNull;
    public boolean identDataTypeByName; // if not identify by numeric code

    public String forUpdateOf;

    public HashMap<String, LuiDBMSdatatype> dataTypes;

    public LuiDBMStype(String pName, String pDummyQuery, String pEmptyStringIsNull, String pDataTypeIdent, String pForUpdateOf){
        Name = pName;

        dataTypes = new HashMap<>();

        dummyQuery = pDummyQuery;

        forUpdateOf = pForUpdateOf;

        // Only exactly "Y" gives true; any other text, including lowercase "y", gives false, and a
        // null argument throws NullPointerException.
        if (pEmptyStringIsNull.equals("Y")){
            emptyStringIsNull = true;
        }
        else {
            emptyStringIsNull = false;
        }

        // Only exactly "NAME" selects identification by type name; any other value selects the
        // numeric code.
        if (pDataTypeIdent.equals("NAME")){
            identDataTypeByName = true;
        }
        else{
            identDataTypeByName = false;
        }
    }
}
