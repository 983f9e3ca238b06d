/*
 * Holds one parameter's values in an insertion-ordered map: simple and JSON parameters keep one
 * entry under key V, and collections keep any number of keys.
 */
package selveren;

import java.util.LinkedHashMap;

public class LuiClParameter {

    //  type: S - simple, C - collection, J - JSON
    public char type;

    public LinkedHashMap<String, String> value;

    public LuiClParameter(char pType) {
        type = pType;

        value = new LinkedHashMap<>();
    }

    /**
    add new value for existing type
    */
    public void add_value(String pKey, String pValue) {
        // A type letter other than C, S or J stores nothing.
        if (type == 'C') value.put(pKey, pValue);

        if (type == 'S') value.put("V", pValue);

        if (type == 'J') value.put("V", pValue);
    }

    public String get_value(String pKey) {
        return value.get(pKey);
    }

    public String get_value() {

        if (type == 'S' || type == 'J') return get_value("V");
        else return value.toString();
    }
}
