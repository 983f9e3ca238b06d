/*
 * Loads the Lui data types of one application, the DBMS types with their column datatypes, and the
 * conversion expressions that link them, and keeps them in three maps. The constructor's steps
 * must run in this order, because datatypes are attached to DBMS types that are already loaded,
 * and converter rows are read last for every Lui type, DBMS and datatype. getConvString picks a
 * to-Lui or from-Lui expression for a column. The two conversion methods store the value and
 * format as element properties "v" and "f" and evaluate the chosen expression as a further
 * property. convAndCheck chains both directions and runs the result through the DBMS dummy query.
 */
package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Класс - содержит преобразователи типов : Lui, JDBC, СУБД
 */
public class LuiDataConverter {
    /**
     * Key is Lui type, DBMS code and then either the datatype code or its numeric code, depending
     * on identDataTypeByName of that DBMS; e.g. type T, DBMS D and numeric code 12 give "T.D.12".
     */
    public HashMap<String,LuiDataConvElement> convElems;  // ключ - ldt+"."+dbt+"."+dt
    /**
     * Each entry's dataTypes map is filled later in the constructor from lui_t_dbms_datatype.
     */
    public HashMap<String,LuiDBMStype> dbmsTypes;        // ключ - code
    /**
     * Holds only the types returned for appCode; a later row with the same lui_datatype replaces
     * an earlier one.
     */
    public HashMap<String,LuiDataType> LuiDataTypes;    // ключ - LUI_DATATYPE
    public String appCode;

    /**
     * Issues three catalogue queries, then per Lui type one operator query plus one converter
     * query per DBMS datatype; e.g. 3 Lui types and 2 DBMS with 4 datatypes each give 3 + 3*(1+8)
     * = 30 queries.
     */
    public LuiDataConverter(String pAppCode,LuiDbConn plc) throws LuiException, SQLException{
        convElems = new HashMap<>();
        dbmsTypes = new HashMap<>();
        LuiDataTypes = new HashMap<>();
        appCode = pAppCode;

        ArrayList<LuiCollection_2> DT = plc.getSelectAllRowsValMap(
                "select app_code,lui_datatype,name,alphabet_or_format,tl_select_clause,tl_where_clause,tl_order_by_clause,empty_string_from_lui_mode,empty_string_special_symbol,null_special_symbol from lui_f_get_data_types4app('"+appCode+"')");
        // Типы данных Lui
        for(int i=0;i<DT.size();i++) {
            LuiCollection_2 DTcol = DT.get(i);
            LuiDataType ldt = new LuiDataType(DTcol.Get_Element("app_code"),
                                            DTcol.Get_Element("name"),
                                            DTcol.Get_Element("alphabet_or_format"),
                                            DTcol.Get_Element("tl_select_clause"),
                                            DTcol.Get_Element("tl_where_clause"),
                                            DTcol.Get_Element("tl_order_by_clause"),
                                            DTcol.Get_Element("empty_string_from_lui_mode"),
                                            DTcol.Get_Element("empty_string_special_symbol"),
                                            DTcol.Get_Element("null_special_symbol")
                                        );
            LuiDataTypes.put(DTcol.Get_Element("lui_datatype"),ldt);
        }

        ArrayList<LuiCollection_2> DBT = plc.getSelectAllRowsValMap(
                "select code,name,dummy_query,empty_string_is_null,datatype_ident,for_update_of from lui_t_dbms_type");
        // Типы данных СУБД
        for(int i=0;i<DBT.size();i++){
            LuiCollection_2 DBTcol = DBT.get(i);
            LuiDBMStype ldbt = new LuiDBMStype(DBTcol.Get_Element("name"),
                    DBTcol.Get_Element("dummy_query"),
                    DBTcol.Get_Element("empty_string_is_null"),
                    DBTcol.Get_Element("datatype_ident"),
                    DBTcol.Get_Element("for_update_of")
            );
            dbmsTypes.put(DBTcol.Get_Element("code"),ldbt);
        }

        ArrayList<LuiCollection_2> DBDT= plc.getSelectAllRowsValMap(
                "select dbms_type,dbms_datatype,name,numeric_code from lui_t_dbms_datatype");
        // Типы данных БД
        for(int i=0;i<DBDT.size();i++){
            LuiCollection_2 DBDTcol = DBDT.get(i);
            LuiDBMSdatatype dbdt = new LuiDBMSdatatype();
            dbdt.name = DBDTcol.Get_Element("name");
            // numeric_code must parse as an int; it becomes the key part used when a DBMS
            // identifies datatypes by number.
            dbdt.numeric_code = Integer.valueOf(DBDTcol.Get_Element("numeric_code"));
            // Relies on the row's dbms_type already being a key of dbmsTypes, which is why DBMS
            // types are loaded first.
            dbmsTypes.get(DBDTcol.Get_Element("dbms_type")).dataTypes.put(DBDTcol.Get_Element("dbms_datatype"),dbdt);
        }

        // Операторы сравнения Lui для данных типа
        for(String ldtkey : LuiDataTypes.keySet()){
            // Operators are read in markov_seq order and replace the empty list created by the
            // LuiDataType constructor.
            LuiDataTypes.get(ldtkey).compOp = plc.getSelectAllRowsValMap(
                    "select operator_code,sign,name,icon,dbms_type,seq,markov_exp,predicate_constructor,qbe_constructor from lui_t_datatype_comp_op where app_code='"+
                             LuiDataTypes.get(ldtkey).appCode+"' and lui_datatype='"+ldtkey+"' order by markov_seq");
            // With no operator list from the query, the type falls back to two operators, equality
            // and like, valid for any DBMS.
            if( LuiDataTypes.get(ldtkey).compOp==null){
                LuiDataTypes.get(ldtkey).compOp = new ArrayList<>();
                LuiDataTypes.get(ldtkey).compOp.add(new LuiCollection_2("operator_code:=;sign:=;icon:co_equal;name:=;dbms_type:any;"));
                LuiDataTypes.get(ldtkey).compOp.add(new LuiCollection_2("operator_code:%;sign:%;icon:co_percent;name:like;dbms_type:any;"));
            }

            for(String dbmsKey : dbmsTypes.keySet()) {
                for (String dbdtKey : dbmsTypes.get(dbmsKey).dataTypes.keySet()) {
                    // Преобразователи для СУБД
                    ArrayList<LuiCollection_2> CE = plc.getSelectAllRowsValMap(
                        "select is_default4dbms2lui,dbms_type,dbms_datatype,to_lui,from_lui,to_lui_by_format,from_lui_by_format,is_default from lui_f_get_data_convert4app('"+appCode+"','"+dbmsKey+"','"+dbdtKey+"','"+ ldtkey+"')");
                    if( CE != null ){
                      for(int i=0;i<CE.size();i++){
                        LuiCollection_2 CEcol = CE.get(i);
                        // "Y" marks ldtkey as the Lui type this DBMS datatype maps to; if several
                        // Lui types are marked, the last one visited in HashMap order wins.
                        if (CEcol.Get_Element("is_default4dbms2lui").equals("Y")){
                            dbmsTypes.get(dbmsKey).dataTypes.get(dbdtKey).LuiDataType = ldtkey;
                        }
                        LuiDataConvElement ldce = new LuiDataConvElement(
                                        CEcol.Get_Element("to_lui"),
                                        CEcol.Get_Element("from_lui"),
                                        CEcol.Get_Element("to_lui_by_format"),
                                        CEcol.Get_Element("from_lui_by_format")
                                        );
                        // Список default преобразователей для данных типа
                        if ( CEcol.Get_Element("is_default").equals("Y") ){
                           // Keyed by the row's dbms_type column; getConvString uses this entry
                           // when no exact key matches.
                           LuiDataTypes.get(ldtkey).defConvEls.put(CEcol.Get_Element("dbms_type"),ldce);
                        }
                        // Список преобразователей для данных LUI
                        String mapKey = ldtkey+"."+CEcol.Get_Element("dbms_type")+".";
                        if(dbmsTypes.get(CEcol.Get_Element("dbms_type")).identDataTypeByName) mapKey = mapKey+ CEcol.Get_Element("dbms_datatype");
                        else mapKey = mapKey + String.valueOf(dbmsTypes.get(CEcol.Get_Element("dbms_type")).dataTypes.get(CEcol.Get_Element("dbms_datatype")).numeric_code);
                        convElems.put(mapKey,ldce);
                      }
                    }
                }
            }
        }

    }

    /**
     * Returns the to-Lui or from-Lui expression, the by-format variant when the column has a
     * format and its type is checked by format, or null when neither an exact nor a default
     * converter exists.
     */
    public String getConvString(final ColInfo pColInfo,final LuiDbConn lc,final boolean pIsToLui){
        String dbType = lc.getDBvendor();
        // Must match the key form built in the constructor, including the name-or-number choice of
        // that DBMS.
        String mapKey = pColInfo.LuiDATATYPE+"."+dbType;
        if(dbmsTypes.get(dbType).identDataTypeByName){
            mapKey = mapKey+"."+pColInfo.columnTypeName;
        }
        else {
            mapKey = mapKey+"."+String.valueOf(pColInfo.columnType);
        }
        LuiDataConvElement el = null;
        if (convElems.containsKey(mapKey)) el=convElems.get(mapKey);
        else if(LuiDataTypes.containsKey(pColInfo.LuiDATATYPE) && LuiDataTypes.get(pColInfo.LuiDATATYPE).defConvEls.containsKey(dbType))
             el = LuiDataTypes.get(pColInfo.LuiDATATYPE).defConvEls.get(dbType);
        if(el != null) {
            // "F" means the type is controlled by format; any other value keeps the plain
            // expressions even when a format is set.
            if (!LuiString.is_null(pColInfo.LuiFORMAT) && LuiDataTypes.get(pColInfo.LuiDATATYPE).AlphabetOrFormat.equals("F")) {
                if (pIsToLui) return el.toLuiByFormat;
                else return el.fromLuiByFormat;
            }
            if (pIsToLui) return el.toLui;
            else return el.fromLui;
        }
        return null;
    }

    /**
     * Converts pValue to the database form, wraps that in the back-to-Lui expression and lets the
     * database evaluate it, so the returned string is what the value reads as after a round trip.
     */
    public String convAndCheck(String pValue,final LuiAppElement pel,final LuiDbConn lc ) throws LuiException, SQLException {
        ColInfo ci = pel.colinfo;
        // The temporary ColInfo defaults to type CHAR, and its column type 0 and name "?" normally
        // miss the exact key, so lookup ends at the type's default converter.
        if(ci ==null) {
            ci = new ColInfo();
            ci.LuiDATATYPE = LuiString.NVL(pel.getProperty("DATA_TYPE"),"CHAR");
            ci.LuiFORMAT = LuiString.NVL(pel.getProperty("FORMAT"),"");
            ci.alias = pel.getCode();
            ci.columnType = 0;
            ci.columnTypeName = "?";
        }

        String fromLui = getFromLuiConversion(pValue,pel,lc);
        String toLui = getConvString(ci,lc,true);

        // The value is stored as a quoted literal with quotes doubled, e.g. O'Brien becomes
        // 'O''Brien'; turning recalculation off and copying startedValue pins it as plain text.
        pel.addProperty("v", "'" + pValue.replace("'", "''") + "'");
        pel.properties.get("v").recalculate = false;
        pel.properties.get("v").currentValue = pel.properties.get("v").startedValue;
        pel.addProperty("f", quoteLiteral(pel.getProperty("FORMAT")));
        // The expression passes through LuiParser.mask before evaluation and LuiParser.reMask
        // after it.
        LuiAppProp p = pel.addProperty("ConvertExpression", LuiParser.mask(fromLui));
        fromLui = p.getComputedProperty();
        fromLui = LuiParser.reMask(fromLui);

        // Second pass: "v" now holds the from-Lui expression, so evaluating toLui nests it inside
        // the back-conversion.
        pel.addProperty("v", fromLui);
        pel.properties.get("v").recalculate = false;
        pel.properties.get("v").currentValue = pel.properties.get("v").startedValue;
        p = pel.addProperty("ConvertExpression", toLui);
        toLui = p.getComputedProperty();

        String stmt = dbmsTypes.get(lc.getDBvendor()).dummyQuery;
        // String.replace substitutes every "?" in the dummy query with the expression.
        stmt = stmt.replace("?",toLui);
        return lc.getSelectResult(stmt);
    }

    /**
     * Returns an SQL expression for pValue: the quoted literal itself when the column has no
     * from-Lui converter, otherwise the evaluated converter with "v" and "f" set.
     */
    public String getFromLuiConversion(final String pValue ,final LuiAppElement pel,final LuiDbConn lc) throws LuiException, SQLException {
        String v;
        // A null value becomes the SQL keyword null, not a quoted string.
        if(pValue==null) v="null";
        else v="'" + pValue.replace("'","''") + "'" ;
        // Unlike convAndCheck, this stores the new ColInfo on the element, so later calls reuse
        // it.
        if(pel.colinfo==null) {
            String ldt = pel.getProperty("DATA_TYPE");
            if (LuiString.is_null(ldt)) ldt = "CHAR";
            pel.colinfo = new ColInfo();
            pel.colinfo.LuiDATATYPE = ldt;
            pel.colinfo.LuiFORMAT = pel.getProperty("FORMAT");
        }
        if(pel.colinfo.LuiDATATYPE==null)  pel.colinfo.LuiDATATYPE = "CHAR";
        // EMPTY_STRING mode keeps "" as '' and maps the null symbol to null; NULL mode maps "" to
        // null and the empty-string symbol to ''. E.g. NULL mode with symbol "~" turns input "~"
        // into ''. Other modes leave v unchanged.
        switch (LuiDataTypes.get(pel.colinfo.LuiDATATYPE).emptyStringFromLuiMode){
            case "EMPTY_STRING":    // если нет спец. символа для пустой строки
                 if ("".equals(pValue)) v = "''";else
                 if(LuiString.is_not_null(LuiDataTypes.get(pel.colinfo.LuiDATATYPE).nullSpecialSymbol)&&LuiDataTypes.get(pel.colinfo.LuiDATATYPE).nullSpecialSymbol.equals(pValue)) v = "null";
            break;
            case "NULL":      // если нет спец. символа для null
                 if("".equals(pValue)) v = "null"; else
                 if(LuiString.is_not_null(LuiDataTypes.get(pel.colinfo.LuiDATATYPE).emptyStringSpecialSymbol)&&LuiDataTypes.get(pel.colinfo.LuiDATATYPE).emptyStringSpecialSymbol.equals(pValue)) v = "''";
            break;
        }

        String fromLui = getConvString(pel.colinfo,lc,false);
        if(LuiString.is_null(fromLui)) return v;
        pel.addProperty("v", v);
        pel.properties.get("v").recalculate = false;
        pel.properties.get("v").currentValue = pel.properties.get("v").startedValue;
        pel.addProperty("f", quoteLiteral(pel.getProperty("FORMAT")));
        LuiAppProp p = pel.addProperty("ConvertExpression", fromLui);
        fromLui = p.getComputedProperty();

        return fromLui;
    }

    /**
     * Returns the select expression for the element's column, or the bare quoted alias when the
     * type is unknown or conversion is not allowed in this form type.
     */
    public String getToLuiConversion(final LuiAppElement el,final LuiDbConn lc) throws LuiException, SQLException {

      String v = "\""+el.colinfo.alias+"\"";
      if(!LuiDataTypes.containsKey(el.colinfo.LuiDATATYPE)) return v;
      // N never converts, B converts only in BLANK forms, L only in LIST and TREE forms, any other
      // value always.
      String allow = LuiDataTypes.get(el.colinfo.LuiDATATYPE).tl_select_clause;
      if (allow.equals("N")) return v;
      if (allow.equals("B") && !el.getForm().getType().equals("BLANK")) return v;
      if (allow.equals("L") && !el.getForm().getType().equals("LIST") && !el.getForm().getType().equals("TREE")) return v;

      String f = quoteLiteral(el.getProperty("FORMAT"));
      el.addProperty("v",v);
      el.properties.get("v").recalculate = false;
      el.properties.get("v").currentValue = el.properties.get("v").startedValue;
      el.addProperty("f", f);
      String conv = getConvString(el.colinfo,lc,true);
      // With no converter at all, the connection builds the clause with CHAR as the target type.
      if(conv==null) return lc.getColumnSQLClause(v,el.colinfo.LuiDATATYPE,"CHAR",el.colinfo.LuiFORMAT);
      // An empty expression means the column is selected as is.
      if(!conv.equals("")) {
          LuiAppProp p = el.addProperty("ColumnSQLClause",conv);
          conv = p.getComputedProperty();
      }
      else conv=v;
      return conv;
    }

    private static String quoteLiteral(final String pText) {
        // String.valueOf turns a null text into "null", so a missing format yields the literal
        // 'null'.
        return "'" + String.valueOf(pText).replace("'", "''") + "'";
    }

    public String getColumnSelectClause(final LuiAppElement el,final LuiDbConn lc) throws LuiException, SQLException {
      String v = "\""+el.colinfo.alias+"\"";
      String conv = getToLuiConversion(el,lc);
      // The alias is appended only when conversion changed the column, so E becomes E "ALIAS" and
      // the result column keeps its name.
      if(!conv.equals(v)) conv = conv + " "+v;
      return conv;
    }


}
