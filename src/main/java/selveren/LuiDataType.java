/*
 * Holds one Lui data type's settings for an application, filled by LuiDataConverter from a
 * catalogue row; the default converters and comparison operators start empty and are filled
 * afterwards.
 */
package selveren;

import LuiCollection.LuiCollection_2;

import java.util.ArrayList;
import java.util.HashMap;

public class LuiDataType {
    public String appCode;
    public String name;
    public String AlphabetOrFormat;  // метод контроля - по алфавиту или по формату
    /**
     * N, B or L limit the forms in which the select conversion is applied; other values allow it
     * everywhere.
     */
    public String tl_select_clause;
    public String tl_where_clause;
    public String tl_order_by_clause;
    /**
     * Default converter for each DBMS code, used when no exact key matches.
     */
    public HashMap<String,LuiDataConvElement> defConvEls;
    /**
     * Comparison operator rows, replaced as a whole by LuiDataConverter.
     */
    public ArrayList<LuiCollection_2> compOp;
    public String emptyStringFromLuiMode;     // варианты задания пустой строки из Lui NULL / EMPTY_STRING
    public String emptyStringSpecialSymbol;   // спец символ для пустой строки
    public String nullSpecialSymbol;          // спец символ для null

    public LuiDataType(final String pAppCode,
                       final String pName,
                       final String pAlphabetOrFormat,
                       final String ptl_select_clause,
                       final String ptl_where_clause,
                       final String ptl_order_by_clause,
                       final String pEmptyStringFromLuiMode,
                       final String pEmptyStringSpecialSymbol,
                       final String pNullSpecialSymbol){
        appCode = pAppCode;
        name = pName;
        AlphabetOrFormat = pAlphabetOrFormat;
        defConvEls = new HashMap<String,LuiDataConvElement>();
        compOp = new ArrayList<LuiCollection_2>();
        tl_select_clause = ptl_select_clause;
        tl_where_clause = ptl_where_clause;
        tl_order_by_clause = ptl_order_by_clause;
        emptyStringFromLuiMode = pEmptyStringFromLuiMode;
        emptyStringSpecialSymbol = pEmptyStringSpecialSymbol;
        nullSpecialSymbol = pNullSpecialSymbol;
    }
}
