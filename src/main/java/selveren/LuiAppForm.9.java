package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LuiAppForm extends LuiAppWFE {

    public LuiApplication                 application;
    public HashMap<String, LuiAppElement> elements;
    private String                        lastCurrentField;
    public LinkedHashMap<LuiCollection_2, Boolean> checkRows;
    public String                         code              = "";

    public boolean isNoSelectedRows() throws LuiException, SQLException {
        if (getVal("Inversion").equals("Y")) {
            // Before the last page is fetched, more rows may exist, so the selection is never
            // treated as empty.
            if (getVal("IsLastPage").equals("N")) return false;
            // In inversion mode checkRows holds the rows left out of the selection, so nothing is
            // selected when every fetched row is in it. For example, 50 fetched rows with 50
            // entries gives 0. Missing FetchedRows counts as 0.
            Integer cnt = Integer.valueOf(LuiString.NVL(getVal("FetchedRows"), "0")) - checkRows.size();
            return (cnt == 0);
        } else {
            getProperty("CountSelected");
            Integer cnt = Integer.valueOf(LuiString.NVL(getProperty("CountSelected"), "0"));
            return (cnt == 0);
        }
    }

    public String makeMainExpression4ChartDimension(String pDimCode, LuiDbConn lc) throws LuiException, SQLException {
        //формирует выражение с полями, которые относятся к pDimCode размерности, используется при формировании графиков по размерностям

        String clause = "";
        LuiAppElement el;
        int cnt = 0;
        for(int i=0; i < elements.size(); i++) {
            el = elSort(i);
            // Only elements under pDimCode that have a column alias are included. The list is
            // comma-separated and in elSort order.
            if (el.getParent().equals(pDimCode) && el.colinfo != null && el.colinfo.alias != null) {
                if (cnt > 0) {
                    clause += ",";
                }
                ++cnt;
                clause += application.dataConverter.getColumnSelectClause(el, lc);
            }

        }
        return clause+" ";
    }

    public String makeMainExpression4Chart(LuiDbConn lc,String pParent, LuiAppProp pProp) throws LuiException, SQLException {
        //формирует выражение для основного запроса на основании списка полей формы
        String clause = "";
        LuiAppElement el;
        int cnt = 0;

        for(int i=0; i < elements.size(); i++) {
            el = elSort(i);

            //вывод всех полей или только для указанной подгруппы
            if ((pParent.equals("Form") || el.getParent().equals(pParent)) && el.colinfo != null && el.colinfo.alias != null) {
                if (cnt > 0) {
                    clause += ",";
                }
                ++cnt;
                clause += application.dataConverter.getColumnSelectClause(el, lc);
            }

        }
        return clause;
    }

    public String makeMainExpression(LuiDbConn lc) throws LuiException, SQLException {
        //формирует выражение для основного запроса на основании списка полей формы
        String clause = "";
        LuiAppElement el;
        int cnt = 0;
        for(int i=0; i < elements.size(); i++) {
            el = elSort(i);
            // Every element with a column alias is included. With none, the result is a single
            // space.
            if (el.colinfo != null && el.colinfo.alias != null) {
                if (cnt > 0) {
                    clause += ",";
                }
                ++cnt;
                clause += application.dataConverter.getColumnSelectClause(el, lc);
            }

        }
        return clause+" ";
    }

    public String makeMainQuery() throws LuiException, SQLException {
        // список полей ITEM подставляется вместо "*" в "select *" текста запроса формы
        String query = " ";

        LuiAppElement el;
        int cnt = 0;

        for(int i=0; i < elements.size(); i++) {
            el = elSort(i);
            if (el.getType().equals("ITEM")) {
                if (cnt > 0) {query += "  ,";}

                // An ITEM with no DEFINITION still gets its column, as a literal null, so the
                // column codes always match the ITEM list.
                query += LuiString.NVL(el.getProperty("DEFINITION"),"null")+" \""+el.getCode()+"\" \n";

                ++cnt;
            }
        }

        ArrayList<String> acStmt = application.getAppConnAndStmt(getProperty("QUERY_TEXT"), "", getFormID());
        String qt = acStmt.get(1);
        setProperty("Connection",acStmt.get(0));

        try {
            Pattern pattern = Pattern.compile("select([\\n ]+\\*[\\n ]+)", Pattern.CASE_INSENSITIVE+Pattern.MULTILINE);
            Matcher M = pattern.matcher(qt);
            if (M.find()) {
                // Group 1 holds the star with the whitespace around it. For example, "select *
                // from t" becomes "select" + " A_DEF \"A\" \n" + "from t". Only the first match is
                // replaced.
                query = qt.substring(0,M.start(1)) + query + qt.substring(M.end(1));
            }
        } catch (Exception ex) {
            // Used only when the regex fails. A star followed by a newline is turned into " * "
            // first, so the plain replace can find it.
            qt = qt.replace(" *\n"," * ");
            query = qt.replace(" * ",query);
        }
        return query;
    }

    public void getTotal() throws LuiException, SQLException {

        application.changeSCN("GetTotal");
        String queryText = "";

        setVal("TotalStatus","Executed");
        for (int i=0; i < elements.size(); i++) {
            LuiAppElement el = elSort(i);
            if (el.getType().equals("ITEM")) {
                String totalExpr = el.getProperty("TOTAL");
                if (LuiString.is_not_null(totalExpr)) {
                    String _format = el.getProperty("FORMAT");
                    if (LuiString.is_not_null(_format)) {
                        // A FORMAT makes the total come back as text formatted by to_char.
                        totalExpr = "to_char("+totalExpr+",'"+_format+"')";
                    }
                    queryText += ", "+totalExpr+" \""+el.getCode()+"\" \n";
                }
            }
        }

        if (LuiString.is_not_null(queryText)) {
            // Each total is prefixed with ", ", so only the leading comma is stripped.
            queryText = LuiString.LTrim(queryText, ",");
            // makeMainQuery must run before the Connection property is read below, because it
            // stores the connection code of the query text in that property.
            queryText = "select /*Total Row*/\n"+queryText+" from (\n"+ makeMainQuery() +"\n)q$total ";
            LuiDbConn lc = null;
            String accode = getProperty("Connection");
            // With no known connection the totals are silently skipped, although TotalStatus is
            // already set.
            if (LuiString.is_null(accode)) return;
            if (!application.userDbConnections.containsKey(accode)) return;
            LuiAppConn ac = application.userDbConnections.get(accode);
            try {
                if (ac.getSessionMode() == 'C') {
                    lc = ac.connPool.GetFree(application.NLS.currentLang.locale, application.NLS.currentLang.code, application.code, application.getLuiSessionID(), application.getAppUser());
                } else {
                    lc = ac.currentConnection;
                }
                queryText += addWhere(lc);
                application.log.addRecord("TOTALS_QUERY", application.NLS.NLS("RUS:Запрос итогов;ENG:Totals query;"), queryText, getFormID());
                HashMap<String, String> tot = lc.getSelectFirstRowValMap(queryText);
                if (tot != null) {
                    LuiClCommandGroup XMLcg = application.commandWriter.addGroup("ListTotal");
                    XMLcg.addParameter("FormID", getFormID());
                    // Only the first row is read. Each returned column becomes one TotalCell named
                    // by its quoted code.
                    for (String key: tot.keySet()) {
                        LuiClCommand XMLcmd = XMLcg.addCommand("TotalCell");
                        XMLcmd.addScaParameter("Code", key, "");
                        XMLcmd.addScaParameter("Show", tot.get(key), "");
                    }
                }
            } catch (SQLException ex) {
                application.msgWriter.sqlError(lc, ex, this.properties.get("QUERY_TEXT"), queryText);
            } finally {
                // Pooled connections are borrowed for this call and always returned. A session
                // connection stays with the session.
                if (ac.getSessionMode() == 'C') ac.connPool.SetFree(lc);
            }
        }
    }

    public void locking(boolean isGenEx, String pLock) throws LuiException, SQLException {
        ArrayList<ColInfo> ukcf = new ArrayList<ColInfo>();
        String stmt = "";
        if(!getVal("IsNeedLock").equals("Y")) {
            setVal("IsNeedLock","");
            return;    // "блокировать не нужно !!!"
        }
        LuiDbConn c = null;
        LuiAppConn appcon = null;
        String appcon_code = getProperty("Connection");
        if (application.userDbConnections.containsKey(appcon_code)) {appcon = application.userDbConnections.get(appcon_code);}
        if (appcon == null) {
            // With no connection of its own, the form uses the first connection other than LUI$ in
            // key iteration order.
            for (String acc : application.userDbConnections.keySet()) {// берем первое соединение, кроме LUI$
                if (!"LUI$".equals(acc)) {
                    appcon = application.userDbConnections.get(acc);
                    break;
                }
            }
        }
        if (appcon == null) {
            setVal("IsNeedLock","");
            return;  //the connection is undefined !!!
        }
        try {
            if (appcon.getSessionMode() == 'C') {
                c = appcon.connPool.GetFree(application.NLS.currentLang.locale, application.NLS.currentLang.code, application.code, application.getLuiSessionID(), application.getAppUser());
            } else {
                c = appcon.currentConnection;
            }
            String fuk, wstr;
            for (int i=0; i < elements.size(); i++) {
                LuiAppElement el = elSort(i);
                if (el.getType().equals("ITEM")) {
                    fuk = el.getProperty("FOR_UNIQUE_KEY");
                    // Any value other than "N" marks a key column. "Table.Column", with at least
                    // one character on each side of the dot, also supplies the table alias and
                    // column name.
                    if (!fuk.equals("N")) {
                        //fuk may be Table.Column, otherwise DEFINITION is used
                        if (!LuiString.like(fuk, "%_._%")) { fuk = el.getProperty("DEFINITION");}
                        if (LuiString.is_not_null(fuk)) {
                            el.colinfo.LuiDATATYPE = el.getProperty("DATA_TYPE");
                            el.colinfo.LuiFORMAT = el.getProperty("FORMAT");
                            wstr = application.dataConverter.getFromLuiConversion(el.getProperty("Value"),el, c);
                            // SQL "= null" never matches, so a null literal becomes "is null". The
                            // operator and literal are stored together in colinfo.value.
                            if (wstr.equals("null")) {wstr = "is "+wstr;} else {wstr = "="+wstr;}
                            el.colinfo.value = wstr;
                            ukcf.add(el.colinfo);
                            if (LuiString.like(fuk, "%_._%")) {
                                // Alias and name are filled only when still empty.
                                if (LuiString.is_null(el.colinfo.tableAlias)) { el.colinfo.tableAlias = LuiString.Extract_Word(fuk,1,".");}
                                if (LuiString.is_null(el.colinfo.name)) { el.colinfo.name = LuiString.Extract_Word(fuk,2,".");}
                            }
                        }
                    }
                }
            } //for
            if (ukcf.size() == 0) {
                setVal("IsNeedLock","");
                return;  // "блокировка не возможна"
            }
            ArrayList<String> s4u = new ArrayList<String>();
            // A pLock containing SELECT, UPDATE or BEGIN in any case is run as given. Any other
            // value makes the statements be generated from the main query and the key columns.
            if (LuiString.like(pLock.toUpperCase(),"%SELECT%") || LuiString.like(pLock.toUpperCase(),"%UPDATE%") || LuiString.like(pLock.toUpperCase(),"%BEGIN%")) {
                s4u.add(pLock);
            } else {
                s4u = c.select4update(makeMainQuery(),ukcf);
            }
            ArrayList<String> ac = new ArrayList<String>();
            ac.add("success");
            // ac starts as "success", so an empty statement list counts as a successful lock.
            int sn = 0;
            while (sn < s4u.size()) {
                stmt = s4u.get(sn);
                application.log.addRecord("ROW_LOCK", application.NLS.NLS("RUS:Блокировка строки;ENG:Row lock;")+"\n("+getUK().toString()+")", stmt, getFormID());
                ac = c.executeIfNoLocks(stmt);
                // Stops at the first statement that does not return success. Element 1 then
                // carries the message.
                if (!ac.get(0).equals("success")) {break;}
                sn++;
            }
            // On lock failure IsNeedLock is not cleared here, so a later call tries to lock again.
            if (ac.get(0).equals("success")) {
                setVal("IsNeedLock","");
                return;
            }
            if (isGenEx) {
                application.msgWriter.write("LUI-00028", ac.get(1));
            } else {
                application.msgWriter.write("LUI-00029", ac.get(1));
            }
        } catch (SQLException sqlex) {
            application.msgWriter.write("LUI-00038", code, sqlex.getMessage(), stmt);
        } finally {
            if (c != null && appcon != null && appcon.getSessionMode() == 'C') {appcon.connPool.SetFree(c);}
        }
    }

    public void savepoint() throws LuiException, SQLException {
        LuiAppConn ac = null;            String ac_code = getProperty("Connection");
        if (LuiString.is_not_null(ac_code) && application.userDbConnections.containsKey(ac_code)) {ac = application.userDbConnections.get(ac_code);}
        if (ac==null) {
            for (String acc : application.userDbConnections.keySet()) {
                if (!"LUI$".equals(acc)) {
                    ac = application.userDbConnections.get(acc);
                    break;
                }
            }
        }
        // Only connections whose session mode is not 'C' keep one connection across calls, so
        // savepoints are used only for them.
        if (ac != null && ac.getSessionMode() != 'C') {
            // If a global transaction is already open, this form only sets a savepoint named after
            // its quoted form ID. Otherwise the whole transaction belongs to this form and is
            // later rolled back in full.
            if (LuiString.is_not_null(application.getVal("Global Transaction"))) {
                ac.currentConnection.savepoint("\""+ getFormID() +"\"");
                setVal("Transaction","savepoint");
            } else {
                setVal("Transaction","rollback");
            }
            application.setVal("Global Transaction","Y");
        }
    }

    public boolean rollback() throws LuiException, SQLException {
        LuiAppConn ac = null;            String ac_code = getProperty("Connection");
        if (LuiString.is_not_null(ac_code) && application.userDbConnections.containsKey(ac_code)) {ac = application.userDbConnections.get(ac_code);}
        if (ac==null) {
            for (String acc : application.userDbConnections.keySet()) {
                if (!"LUI$".equals(acc)) {
                    ac = application.userDbConnections.get(acc);
                    break;
                }
            }
        }
        if (ac != null && ac.getSessionMode() != 'C') {
            LuiDbConn c = ac.currentConnection;
            switch (getVal("Transaction")) {
            // If rolling back to the savepoint fails, everything is rolled back and false is
            // returned. In that case CommitMode is not restored.
            case "savepoint" :                     if (!c.rollbackToSavepoint("\""+ getFormID() +"\"")) {c.rollback();
                                                                                                         endAction();
                                                                                                         return false;}
                             break;
            case "rollback":               c.rollback();
                            break;
            }
        }
        endAction();
        String tcm = getVal("CommitMode");
        // A non-empty CommitMode is copied back to the application's COMMIT property.
        if (LuiString.is_not_null(tcm)) {application.setProperty("COMMIT", tcm);}
        return true;
    }

    private void endAction() {
        // This reads Transaction before the next line clears it, so Global Transaction is cleared
        // only when this form opened the transaction itself.
        if (getVal("Transaction").equals("rollback")) {application.setVal("Global Transaction","");}
        setVal("Transaction","");
        setVal("IsNeedLock","");
    }

    public LuiCollection_2 getUK() throws LuiException, SQLException {

        String uk = getVal("UK");
        LuiCollection_2 ukc = null;

        if (LuiString.is_not_null(uk)) {
            // UK lists the key codes. Each one must name an element, whose current Value is taken.
            ukc = new LuiCollection_2(uk);
            for (String key : ukc.keySet()) {
                ukc.Add_Element(key, elements.get(key).getProperty("Value"));
            }
        } else {
            ukc = new LuiCollection_2("");
            for (int i=0; i < elements.size(); i++) {
                LuiAppElement el = elSort(i);
                // Without UK, every ITEM not marked FOR_UNIQUE_KEY "N" is a key column, in elSort
                // order.
                if (el.getType().equals("ITEM") && !el.getProperty("FOR_UNIQUE_KEY").equals("N")) {
                    ukc.Add_Element(el.getCode(), el.getProperty("Value"));
                }
            }
        }

        if (ukc == null) {return new LuiCollection_2("");}
        return ukc;
    }


    public void checkFields() throws LuiException, SQLException {
        String fieldValue;
        LuiDbConn cww = null;    LuiAppConn ac = null;    String ac_code = "";
        try {
            for (int i=0; i < elements.size(); i++) {
                LuiAppElement el = elSort(i);
                if ((el.getType().equals("ITEM")||el.getType().equals("FIELD")) && el.isVisible() && el.isFieldChangeable()) {
                    fieldValue = el.getProperty("Value");
                    // A required field is checked against its shown value, not its stored Value.
                    if (el.getProperty("OPTIONAL").equals("N") && LuiString.is_null(el.getFieldShow())) {
                        application.msgWriter.write("LUI-00026", el.getName4show(),el.getCode());
                    }

                    // Fields with CHANGING "C" skip conversion and verifier checks.
                    if (!el.getProperty("CHANGING").equals("C")) {
                        String fieldDatatype = el.getProperty("DATA_TYPE"); String AorF = application.dataConverter.LuiDataTypes.get(fieldDatatype).AlphabetOrFormat; String fieldFormat = el.getProperty("FORMAT");
                        if (AorF.equals("A")) { fieldValue = el.checkAlpha(fieldFormat, fieldValue, el.getName4show()); }
                        if (LuiString.is_not_null(fieldValue)) {
                            // A connection is taken only once, and only when a non-empty value
                            // needs converting.
                            if (cww == null) {
                                ac_code = getProperty("Connection");
                                if (LuiString.is_not_null(ac_code) && application.userDbConnections.containsKey(ac_code)) {ac = application.userDbConnections.get(ac_code);}
                                if (ac==null) {
                                    // This fallback does not skip LUI$ and keeps the last
                                    // connection in iteration order.
                                    for (String acc : application.userDbConnections.keySet()) {
                                        ac_code = acc; ac = application.userDbConnections.get(acc);
                                    }
                                }
                                if (ac != null) {
                                    if (ac.getSessionMode() == 'C') {
                                        cww = ac.connPool.GetFree(application.NLS.currentLang.locale, application.NLS.currentLang.code, application.code, application.getLuiSessionID(), application.getAppUser());
                                    } else {
                                        cww = ac.currentConnection;
                                    }
                                } else {
                                    cww = application.metaConnPool.GetFree(application.NLS.currentLang.locale, application.NLS.currentLang.code, application.code, application.getLuiSessionID(), application.getAppUser()); // если нет соединения, то берем метаданные
                                }
                            }

                            try {
                                fieldValue = application.dataConverter.convAndCheck(fieldValue, el, cww);
                            } catch(Exception ex) {
                                application.msgWriter.write("LUI-00027", el.getName4show(), fieldDatatype, el.getProperty("FORMAT"));
                            }
                            if (el.properties.containsKey("VERIFIER_SRV_PRG")) {
                                // recalculate is forced so the verifier runs again on every check.
                                // A non-empty result is a message code.
                                LuiAppProp p = el.properties.get("VERIFIER_SRV_PRG");    p.recalculate = true;
                                String mescode = p.getComputedProperty();
                                if (LuiString.is_not_null(mescode)) {
                                    application.msgWriter.write(mescode, LuiString.NVL(el.getProperty("CAPTION"),el.getProperty("Name")) );
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // The connection goes back to the pool it came from. A session connection is left
            // open.
            if (cww != null) {
                if (ac != null) {
                    if (ac.getSessionMode() == 'C') {
                        ac.connPool.SetFree(cww);
                    }
                } else {
                    application.metaConnPool.SetFree(cww);
                }
            }
        }
    }

    public LuiCollection_2 getFieldsValues() throws LuiException, SQLException {
        LuiCollection_2 fv = new LuiCollection_2("");
        for (int i=0; i < elements.size(); i++) {
            LuiAppElement el = elSort(i);
            if (el.getType().equals("FIELD") || el.getType().equals("ITEM")) {
                fv.Add_Element(el.getCode(),el.getValue());
            }
        }
        return fv;
    }

    public void setField(String pFieldCode) throws LuiException, SQLException {
        application.changeSCN("GotoField");

        // An unknown code leaves CurrentField unchanged. An invisible field clears it.
        if (elements.containsKey(pFieldCode)) {    lastCurrentField = getVal("CurrentField");
                                               if (elements.get(pFieldCode).isVisible()) {
                                                   setVal("CurrentField",pFieldCode);
                                               } else {
                                                   setVal("CurrentField", "");
                                               }
        }
    }

    /**
     * Sets the flag on the form's own properties and on every property of every element.
     */
    private void setAllChangeFlag(boolean pFlag) {
        for (String prcode : properties.keySet()) {
            properties.get(prcode).changeFlag = pFlag;
        }
        for (String elcode : elements.keySet()) {
            for (String prcode : elements.get(elcode).properties.keySet()) {
                elements.get(elcode).properties.get(prcode).changeFlag = pFlag;
            }
        }
    }

}
