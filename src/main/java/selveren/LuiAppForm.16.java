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
 * Az alkalmazás egy űrlapjának ("FRM") szerveroldali leírója.
 */
public class LuiAppForm extends LuiAppWFE {
  public LuiApplication application;    // Referencia a fő objektumra.
  public HashMap<String, LuiAppElement> elements; // A mező szintű elemek leírói.
  public String code="";  // A JSon értékben levő CODE property.
  
  /** 
   * A bejövő JSon tömb alapján újraszámozza az ITEM elemek SORT property-jét.
   * @param p_json A bejövő JSon objektum
   * @throws LuiException Ha hibát talál a leírókban, a hiba szöveges leírását eldobja
   * @throws SQLException Egyéb JDBC okok
   */
  public void JSON2sort(String p_json) throws LuiException, SQLException {
    LuiDbConn lc=null;
    try {
      lc=application.metaConnPool.GetFree(
        application.NLS.currentLang.locale,
        application.NLS.currentLang.code,
        application.code,
        application.getLuiSessionID(),
        application.getAppUser());
      for(String ec:elements.keySet()) {
        if (elements.get(ec).getType().equals("ITEM") &&
            elements.get(ec).properties.containsKey("SORT")) {
          elements.get(ec).setProperty("SORT","");
          elements.get(ec).properties.get("SORT").clearCompVal();
        }
      }
      // Az aposztrófok duplázása, hogy a JSon szöveg ne törhesse meg az SQL literált.
      ArrayList<LuiCollection_2> newSorts=lc.getSelectAllRowsValMap(
          "select code,sort from json_to_recordset('"
          +String.valueOf(p_json).replace("'","''")
          +"')"
          +"as rec(code text,sort text,ad text,sort_nulls text)"
          +"order by abs(sort::numeric)");
      if (newSorts!=null) {
        for(int i=0;i<newSorts.size();i++) {
          LuiCollection_2 sortCol=newSorts.get(i);
          String sortN=String.valueOf(i+1);
          String sortSign="";
          String sortNull="";
          if (sortCol.Get_Element("sort").charAt(0)=='-') {
            sortSign="-";
            if (sortCol.Get_Element("sort").charAt(1)=='0') {
              sortNull="0";
            }
          } else if (sortCol.Get_Element("sort").charAt(0)=='0') {
            sortNull="0";
          }
          elements.get(sortCol.Get_Element("code")).setProperty("SORT",sortSign+sortNull+sortN);
        }
      }
    } finally {
      if (lc!=null) {
        application.metaConnPool.SetFree(lc);
      }
    }
  } // JSON2sort(..)
  
  /**
   * Összeállítja az űrlap fő lekérdezését a szűrési feltételekkel, rendezés nélkül.
   * @param p_where További szűrési feltétel (üres is lehet)
   * @return SQL lekérdezés
   * @throws LuiException Technikai hiba
   * @throws SQLException JDBC hiba
   */
  public String getQueryWithoutOrder(String p_where) throws LuiException, SQLException {
    LuiDbConn lc=null;
    LuiAppConn ac=null;
    String cc=getProperty("Connection");
    ac=application.userDbConnections.get(cc);
    String retval="";
    try {
      if (ac.getSessionMode()=='C') {
        lc=ac.connPool.GetFree(
            application.NLS.currentLang.locale,
            application.NLS.currentLang.code,
            application.code,
            application.getLuiSessionID(),
            application.getAppUser());
      } else {
        lc=ac.currentConnection;
      }
      if (lc==null) {
        application.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!");
      }
      String whe=addWhere(lc);
      if (LuiString.is_not_null(p_where) && LuiString.is_null(whe)) {
        whe="where "+p_where;
      } else if (LuiString.is_not_null(p_where) && LuiString.is_not_null(whe)) {
        whe=whe.replace("where ","where (")+") and ("+p_where+")"; 
      }
      retval="select * from ("+makeMainQuery()+")q$0 "+whe;
    } finally {
      if (ac!=null && lc!=null) {
        if (ac.getSessionMode()=='C') {
          ac.connPool.SetFree(lc);
        }
      }
    }
    return retval;
  }
  
  /**
   * Megkonstruálja a DG-re hivatkozó chartok lekérdezéséhez a lekérés SELECT részét.
   * @return (SQL kifejezés) "mezőnév" lista
   * @throws LuiException Technikai hiba
   * @throws SQLException JDBC hiba
   */
  public String getDataGroupSelectClause4Chart(String p_dg_id, String p_level) throws LuiException, SQLException {
    LuiDbConn lc=null;
    LuiDbConn mlc=null;
    LuiAppConn ac=null;
    Integer cursor=0;
    String cc=getProperty("Connection");
    ac=application.userDbConnections.get(cc);
    String stmt="";
    try {
      mlc=application.metaConnPool.GetFree(
          application.NLS.currentLang.locale, application.NLS.currentLang.code, application.code,
          application.getLuiSessionID(),
          application.getAppUser());
      if (ac.getSessionMode()=='C') {
        lc=ac.connPool.GetFree(
            application.NLS.currentLang.locale,
            application.NLS.currentLang.code,
            application.code,
            application.getLuiSessionID(),
            application.getAppUser());
      } else {
        lc=ac.currentConnection;
      }
      if (lc==null) {
        application.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!");
      }
      String tmp=mlc.getSelectResult("select lui_f_dg_get_clause4chart('chart_code',"+p_dg_id+","+p_level+")");
      int axescnt=1; // A csoportosító tengelyek száma (3D chartnál kettő).
      if (LuiString.like(tmp, "%3D")) {
        axescnt=2;
      }
      // Az összesítési mező vagy dimenzió első kulcsa:
      tmp=mlc.getSelectResult("select key from lui_f_collection2table(lui_f_dg_get_clause4chart('XYCOL',"+p_dg_id+","+p_level+")) order by key limit 1");
      int axesfrom=Integer.valueOf(tmp);
      
      stmt=getQueryWithoutOrder("").substring(8); // "select *" kivágva.
      String group_by=mlc.getSelectResult("select lui_f_dg_get_clause4chart('group by',"+p_dg_id+","+p_level+")");
      stmt=mlc.getSelectResult("select lui_f_dg_get_clause4chart('select',"+p_dg_id+","+p_level+")")+
          stmt+" "+group_by;
      cursor=lc.CursorOpen(stmt);
      ArrayList<ColInfo> colsInfo=lc.CursorGetColsInfo(cursor);
      stmt="select ";
      for(int i=0;i<colsInfo.size();i++) {
        ColInfo cf=colsInfo.get(i);
        String columnfunc=mlc.getSelectResult(
            "select COALESCE(min(sql_expression),'{COLUMN}') from lui_f_dg_get_function_list("+p_dg_id+")"
            +" where gora='TO_CHART' and dbms_type='"+lc.getDBvendor()+"' and src_datatype='"
            +cf.columnTypeName+"'");
        
        String colexp="";
        if (i<axescnt) {
          colexp=mlc.getSelectResult("select lui_f_dg_get_expression4group("+ p_dg_id +","+String.valueOf(i+axesfrom)+")");
          colexp=columnfunc.replace("{COLUMN}", colexp);
          colexp=colexp+" \"GI"+String.valueOf(i+1)+"\"";
        } else {
          colexp=mlc.getSelectResult("select lui_f_dg_get_expression4agg("+ p_dg_id +","+String.valueOf(i-axescnt+1)+")");
          colexp=columnfunc.replace("{COLUMN}", colexp);
          colexp=colexp+" \"SF"+String.valueOf(i-axescnt+1)+"\"";
        }
        if (i>0) {
          stmt+=",";
        }
        stmt+=colexp;
      }
    } finally {
      if (mlc!=null) {
        application.metaConnPool.SetFree(mlc);
      }
      if (ac!=null && lc!=null) {
        if (cursor!=null &&
            lc.CursorisOpen(cursor)) {
          lc.CursorClose(cursor);
        }
        if (ac.getSessionMode()=='C') {
          ac.connPool.SetFree(lc);
        }
      }
    }
    return stmt;
  }
  
  /**
   * A datagroup chart kiválasztott tengely értékeiből (p_dim0, p_dim1) szűrési feltételt állít elő,
   * és hozzáfűzi a p_where feltételhez.<br/>
   * A "nUlL" tengely értékre IS NULL feltételt képez.<br/>
   * Hiba esetén az addig összeállított feltételt adja vissza.
   * @return SQL feltétel
   * @throws LuiException Technikai hiba
   * @throws SQLException JDBC hiba
   */
  public String getDataGroupCondition(String p_dg_id, String p_level, String p_dim0, String p_dim1, String p_where) throws LuiException, SQLException {
    if (LuiString.is_null(p_dim0)) return p_where; 
    String retVal=p_where;
    LuiDbConn lc=null;
    LuiDbConn mlc=null;
    LuiAppConn ac=null;
    Integer cursor=0;
    String cc=getProperty("Connection");
    ac=application.userDbConnections.get(cc);
    try {
      mlc=application.metaConnPool.GetFree(
          application.NLS.currentLang.locale, application.NLS.currentLang.code, application.code,
          application.getLuiSessionID(),
          application.getAppUser());
      if (ac.getSessionMode()=='C') {
        lc=ac.connPool.GetFree(
            application.NLS.currentLang.locale,
            application.NLS.currentLang.code,
            application.code,
            application.getLuiSessionID(),
            application.getAppUser());
      } else {
        lc=ac.currentConnection;
      }
      if (lc==null) {
        application.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!");
      }
      String stmt=
          "select"+
          mlc.getSelectResult("select lui_f_dg_get_clause4chart(' ',"+p_dg_id+","+p_level+")")+
          getQueryWithoutOrder("").substring(8);
      cursor=lc.CursorOpen(stmt);
      ArrayList<ColInfo> colsInfo=lc.CursorGetColsInfo(cursor);
      // A tengelyekhez tartozó kulcsok és adattípusok:
      LuiCollection_2 xycol=mlc.getSelectAllRowsTwoColsValMap("select key,value from lui_f_collection2table(lui_f_dg_get_clause4chart('xycol',"+p_dg_id+","+p_level+")) order by key");
      int cnt=0;
      String dimCond="";
      ColInfo colinfo=null;
      for(String colNo:xycol.keySet()) {
        if (cnt==0) {
          dimCond=p_dim0;
        } else {
          dimCond=p_dim1;
        }
        if (LuiString.is_not_null(dimCond)) {
          String expr=mlc.getSelectResult("select lui_f_dg_get_expression4group("+ p_dg_id +","+colNo+")");
          if (dimCond.equals("nUlL")) {
            dimCond=expr+" is null";
          } else {
            colinfo=colsInfo.get(cnt);
            colinfo.LuiDATATYPE=(String) xycol.get(colNo);
            // Itt változtatom meg a típust is, mivel a konverziós szubrutin a LuiDATATYPE-ból indul ki.
            String convexp=mlc.getSelectResult("select sql_expression from lui_f_dg_get_function_list("+p_dg_id+")"+
                " where gora='FROM_CHART' and dbms_type='"+lc.getDBvendor()+"'"+
                " and res_datatype='"+colinfo.columnTypeName+"' limit 1");
            if (LuiString.is_not_null(convexp)) {
              dimCond=convexp.replace("{COLUMN}", dimCond);
              dimCond=expr+"="+dimCond;
            } else {
              LuiAppElement nel=new LuiAppElement(this, "ITEM", "ppp$qqq", 0);
              nel.addProperty("DATA_TYPE", (String) xycol.get(colNo));
              nel.colinfo=colinfo;
              dimCond=application.dataConverter.getFromLuiConversion(dimCond,nel,lc);
              dimCond=expr+"="+dimCond;
            }
          } 
          if (LuiString.is_not_null(retVal)) {
            retVal+=" and ";
          }
          retVal+=dimCond;
        }
        cnt++;
      }
      
    } finally {
      if (mlc!=null) {
        application.metaConnPool.SetFree(mlc);
      }
      if (ac!=null && lc!=null) {
        if (cursor!=null &&
            lc.CursorisOpen(cursor)) {
          lc.CursorClose(cursor);
        }
        if (ac.getSessionMode()=='C') {
          ac.connPool.SetFree(lc);
        }
      }
      return retVal;
    }
  }
  
  
  /**
   * Megkeresi a LUI_L_CONFIGS ősűrlap LUI_L_ELEMENTS gyermekűrlapját, és újra lekérdezi.
   */
  public void requeryLuiElementsFormID() throws LuiException, SQLException {
    String fc;
    LuiAppForm frm=this;
    do {
      fc=frm.getParentID();
      if (!application.forms.containsKey(fc)) break;
      frm=application.forms.get(fc);
    } while (!frm.code.equals("LUI_L_CONFIGS"));
    if (!frm.code.equals("LUI_L_CONFIGS")) return;
    
    for(String fcc:application.forms.keySet()) {
      if (application.forms.get(fcc)
          .getParentID().equals(frm.getFormID())
          && application.forms.get(fcc).code.equals("LUI_L_ELEMENTS")) {
        frm=application.forms.get(fcc);
        break;
      }
    }
    if (!frm.code.equals("LUI_L_ELEMENTS")) return;
    frm.requery();
  }
  
  
} // LuiAppForm
