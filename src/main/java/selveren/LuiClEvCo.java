/*
 * A named event or command that holds named parameters, kept in the order they were first added.
 * Each parameter is a LuiClParameter whose type is fixed by the add method that first creates it:
 * 'S' simple, 'C' keyed collection or 'J' JSON. The non-raw adders replace line breaks with the RC
 * marker and pass the value through LuiString.MaskAncillaryChars; getParValue turns RC back into
 * newlines for simple values.
 */
package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class LuiClEvCo {

    public String name;
    public LinkedHashMap<String, LuiClParameter> params;

    /**
     * Single-character marker for line breaks. "\r\n" is replaced first so that it becomes one
     * marker and no stray carriage return is left: a CR LF b LF c becomes a RC b RC c.
     */
    public static final String RC = "\u2021";

    public LuiClEvCo(String pName) {

        name = pName;

        params = new LinkedHashMap<>();
    }

    /**
     * put replaces any entry of that name; callers only call this after get returned null.
     */
    private LuiClParameter addPar(String pName, char pType){
        LuiClParameter p = new LuiClParameter(pType);

        params.put(pName, p);

        return p;
    }

    /**
        adds key-value parameter to service call
    */
    public void addParameter(String pName, String pKey, String pValue) {
        // An existing parameter is reused whatever its type; if the name already exists as 'S',
        // add_value ignores pKey and overwrites the single V entry.
        LuiClParameter p = params.get(pName);

        if (p == null) {
            p = addPar(pName, 'C');
        }

        // pValue must not be null here, because replaceAll is called on it directly.
        p.add_value(pKey, LuiString.MaskAncillaryChars(pValue.replaceAll("\r\n",RC).replaceAll("\n",RC)));
    }

    /**
        adds key-value parameter to service call
    */
    public void addParameterRaw(String pName, String pKey, String pValue) {
        LuiClParameter p = params.get(pName);

        if (p == null) {
            p = addPar(pName, 'C');
        }

        p.add_value(pKey, LuiString.MaskAncillaryChars(pValue));
    }

    /**
        <P N="name">value
        </P>
    */
    public void addRawPar(String pName, String pValue) {
        LuiClParameter p = params.get(pName);

        if (p == null) {
            p = addPar(pName, 'S');
        }

        // Stored exactly as given, with no masking and no line-break replacement.
        p.add_value("V", pValue);
    }

    /**
        adds simple parameter to service call
    */
    public void addParameter(String pName, String pValue) {
        LuiClParameter p = params.get(pName);

        if (p == null) {
            p = addPar(pName, 'S');
        }

        // A null value is stored as an empty string.
        if (pValue == null) p.add_value("V", "");
        else p.add_value("V", LuiString.MaskAncillaryChars(pValue.replaceAll("\r\n",RC).replaceAll("\n",RC)));
    }

    /**
        adds simple parameter to service call
    */
    public void addParameterRaw(String pName, String pValue) {
        LuiClParameter p = params.get(pName);

        if (p == null) {
            p = addPar(pName, 'S');
        }

        if (pValue == null) p.add_value("V", "");
        else p.add_value("V", LuiString.MaskAncillaryChars(pValue));
    }

    /**
        gets LUI parameter value
    */
    public String getParValue(String pName) {

        // An unknown name gives "", not null.
        if (params.containsKey(pName)) {

            switch (params.get(pName).type) {
                // The collection is copied key by key, in insertion order, into a LuiCollection_2;
                // RC markers are left as they are.
                case 'C':
                    LuiClParameter p = params.get(pName);

                    LuiCollection_2 c = new LuiCollection_2("");

                    HashMap<String, String> hm = p.value;
                    for (String key : hm.keySet()) {
                        c.Add_Element(key, hm.get(key).toString());
                    }

                    return c.toString();

                case 'S':
                    return params.get(pName).get_value().replace(RC, "\n");

                default:
                    return params.get(pName).toString().replace(RC, "\n");
            }
        }

        return "";
    }
    /**
        gets LUI parameter value
    */
    public String getParKeyValue(String pName, String pKey) {
        // Unlike getParValue, an unknown pName throws NullPointerException; an unknown key returns
        // null.
        return params.get(pName).get_value(pKey);
    }

    /**
        adds JSON simple parameter to service call
    */
    public void addJparameter(String pName, String pValue) {
        // The JSON body is stored unmasked; flush later wraps it in braces and evaluates it.
        LuiClParameter p = params.get(pName);

        if (p == null) p = addPar(pName, 'J');

        p.add_value("V", pValue);
    }

}
