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

public class LuiAppForm extends LuiAppWFE {

    public LuiApplication application;
    public HashMap<String, LuiAppElement> elements;

    public HashMap<String, HashMap<String, String>> listQBE;
    public LinkedHashMap<LuiCollection_2, Boolean> checkRows;


    public String addWhere(LuiDbConn lc) throws LuiException, SQLException {
        String retVal = "";
        String condition;
        String qberow;
        LuiAppElement el;
        HashMap<String, String> rowQBE;

        condition = "";
        qberow = "";
        int qberows = 0;
        for (String rnqbe : listQBE.keySet()) {
            rowQBE = listQBE.get(rnqbe);
            int predicats_in_row = 0;
            qberow = "";
            for (String ColCode : rowQBE.keySet()) {
                String ColVal = rowQBE.get(ColCode);
                if (LuiString.is_not_null(ColVal)) {
                    el = elements.get(ColCode);
                    condition = el.getSQLCondition(lc, ColVal);

                    if (predicats_in_row > 0) {
                        qberow += " and ";
                    }
                    qberow += condition;
                    predicats_in_row++;
                }
            }
            if (predicats_in_row > 0) {
                if (predicats_in_row > 1) {
                    qberow = "(" + qberow + ")";
                }
                if (qberows > 0) {
                    retVal += " or ";
                }
                retVal += qberow;
                qberows++;
            }
        }

        if (LuiString.is_not_null(retVal)) {
            if (getProperty("QBE_NOT").equals("Y")) {
                retVal = " where not(" + retVal + ")";
                setVal("QBE_Title", LuiString.NVL(application.getProperty("QBE_TITLE"), " - NOT(QBE)"));
            } else {
                retVal = " where " + retVal;
                setVal("QBE_Title", LuiString.NVL(application.getProperty("QBE_TITLE"), " - QBE"));
            }
        } else {
            setVal("QBE_Title", "");
        }
        return retVal;
    }

    public LuiCollection_2 requeryRow(LuiCollection_2 pUK) throws LuiException, SQLException {
        LuiAppConn ac = application.userDbConnections.get(getProperty("Connection"));
        LuiDbConn lc = null;
        Integer cursor = null;
        String ldt = "";

        if (pUK == null) pUK = getUK();
        if (LuiString.is_null(pUK.toString())) pUK = getUK();

        LuiCollection_2 row = new LuiCollection_2("");

        String selectText = "";
        String stmt = "";
        try {
            if (ac.getSessionMode() == 'C') {
                lc = ac.connPool.GetFree(
                        application.NLS.currentLang.locale,
                        application.NLS.currentLang.code,
                        application.code,
                        application.getLuiSessionID(),
                        application.getAppUser());
            } else {
                lc = ac.currentConnection;
            }
            if (lc == null) {
                application.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!");
            }
            for (String ukcolcode : pUK.keySet()) {
                LuiAppElement el = elements.get(ukcolcode);
                String condition = el.getSQLCondition(lc, '=' + pUK.Get_Element(ukcolcode));
                if (LuiString.is_not_null(condition)) {
                    if (LuiString.is_not_null(selectText))
                        selectText += " and ";
                    selectText += condition;
                }
            }
            if (LuiString.is_not_null(selectText)) {
                stmt = "Select /* Requery Current Row of " + getCode() + "*/\n" + makeMainExpression(lc)
                        + "\n From (\n" + makeMainQuery() + ")q1 where " + LuiString.LTrim(selectText, " and");

                application.log.addRecord("ROW_REQUERY"
                        ,application.NLS.NLS("RUS:Перезапрос строки;ENG:Requery for row;")
                        ,stmt
                        ,getFormID());

                cursor = lc.CursorOpen(stmt);
                int cols = lc.CursorGetCols(cursor);
                ArrayList<ColInfo> colsInfo = lc.CursorGetColsInfo(cursor);
                if (lc.CursorNextRow(cursor)) {
                    ArrayList<String> r = lc.CursorGetRow(cursor);
                    for (int i = 0; i < cols; i++) {
                        String valBuffer = r.get(i);
                        if (elements.containsKey(colsInfo.get(i).alias)) {
                            ldt = elements.get(colsInfo.get(i).alias).getProperty("DATA_TYPE");
                            if (valBuffer == null
                                    && "EMPTY_STRING".equals(application.dataConverter.LuiDataTypes.get(ldt).emptyStringFromLuiMode)
                                    && LuiString.is_not_null(application.dataConverter.LuiDataTypes.get(ldt).nullSpecialSymbol))
                                valBuffer = application.dataConverter.LuiDataTypes.get(ldt).nullSpecialSymbol;
                            if ("".equals(valBuffer)
                                    && "NULL".equals(application.dataConverter.LuiDataTypes.get(ldt).emptyStringFromLuiMode)
                                    && LuiString.is_not_null(application.dataConverter.LuiDataTypes.get(ldt).emptyStringSpecialSymbol))
                                valBuffer = application.dataConverter.LuiDataTypes.get(ldt).emptyStringSpecialSymbol;
                        }
                        row.Add_Element(colsInfo.get(i).alias, valBuffer);
                    }
                }
                lc.CursorClose(cursor);
            }
        } catch (SQLException ex) {
            application.msgWriter.write("LUI-00034", "State:" + ex.getSQLState() + "\n" + ex.getLocalizedMessage() + " (" + stmt + ") ",
                    properties.get("QUERY_TEXT").getGenesis4msg());
        } finally {
            if (lc != null) {
                if (cursor != null && lc.CursorisOpen(cursor)) {
                    lc.CursorClose(cursor);
                }
                if (ac.getSessionMode() == 'C') {
                    ac.connPool.SetFree(lc);
                }
            }
        }
        return row;
    }

    public String getParamString(String pActionCode, String pParams) throws LuiException, SQLException {
        int i;
        int j;
        String command;

        LuiCollection_2 parCollection = new LuiCollection_2(pParams);
        LuiAppElement el = elements.get(pActionCode);
        command = el.getProperty("COMMAND");
        if (LuiString.like(command, "%(%:%;%)")) {
            i = command.indexOf("(");
            j = command.indexOf(")");
            String cp = command.substring(i + 1, j);

            LuiCollection_2 cpc =   new LuiCollection_2(cp);
            for (String pk : cpc.keySet()) {
                parCollection.Add_Element(pk, cpc.Get_Element(pk));
            }
        }

        LuiAppElement par;
        for (i = 0; i < elements.size(); i++) {
            par = elSort(i);
            if (par.getType().equals("PARAM") && par.getParent().equals(pActionCode)) {
                String cpar = par.getProperty("NAME");
                if (LuiString.is_not_null(cpar)) {
                    parCollection.Add_Element(cpar, par.getProperty("VALUE"));
                }
            }
        }

        String retVal = parCollection.toString();
        if (LuiString.like(retVal, "%{%}%")) {
            LuiAppProp p = el.properties.get("COMMAND");
            retVal = application.parser.compute(retVal, p);
        }
        return retVal;
    }

    public void exeProc(String pActionCode, String pPropCode) throws LuiException, SQLException {
        int i;
        String curValues;
        String prg;
        boolean b;

        LuiAppElement eli;
        LuiAppElement el = elements.get(pActionCode);
        String actionType = el.getProperty("APPLY_TO");
        curValues = "";
        prg = "";
        b = false;

        String selectionMode = getProperty("SelectionMode");
        if (LuiString.is_not_null(el.getProperty("DATA_TYPE"))) {
            selectionMode = "Single";
        }
        if (selectionMode.equals("Single")) {
            actionType = "N";
        }

        if (actionType.equals("PROGRESS")) {
            for (i = 0; i < elements.size(); i++) {
                eli = elSort(i);
                if (eli.getType().equals("ITEM") && (!eli.getProperty("FOR_UNIQUE_KEY").equals("N"))) {
                    prg = el.getNonCompValue(pPropCode);
                    if (LuiString.like(prg, "%{F:" + eli.getCode() + "}%")) {
                        b = true;
                    }
                    if (LuiString.like(prg, "%{F2SQL:" + eli.getCode() + "}%")) {
                        b = true;
                    }
                    if (LuiString.like(prg, "%{Field:" + eli.getCode() + "}%")) {
                        b = true;
                    }
                    if (LuiString.like(prg, "%{Column:" + eli.getCode() + "}%")) {
                        b = true;
                    }
                    if (LuiString.like(prg, "%{Param:" + eli.getCode() + "}%")) {
                        b = true;
                    }
                    curValues += LuiString.NVL(eli.getProperty("CAPTION"), eli.getCode()) + "={F:" + eli.getCode() + "};";
                }
            }
            if (!b) actionType = "N";
        }

        if (actionType.equals("PROGRESS")) {
            curValues = LuiString.RTrim(curValues, "; ");
            addProperty("ProgressWorkText", curValues);
            LuiCollection_2 tmpVals = getFieldsValues();
            application.log.addRecord("ACTION"
                    ,application.NLS.NLS("RUS:Выполнение программы в;ENG:Execute programm in;")
                                         + " " + pActionCode + "." + pPropCode
                    ,prg
                    ,getFormID()
            );
            exeProgress(pActionCode, pPropCode);
            setElementsValues(tmpVals);
            setVal("Mult", "Y");
        } else {
            LuiAppProp p = el.properties.get(pPropCode);
            String tmpValues = p.getComputedProperty();
            if (LuiString.is_not_null(tmpValues)) {
                application.log.addRecord("ACTION"
                        ,application.NLS.NLS("RUS:Выполнение программы в;ENG:Execute programm in;")
                                             + " " + pActionCode + "." + pPropCode
                        ,tmpValues
                        ,getFormID()
                );
                application.parser.execute(tmpValues, p);
            }
        }
    }

    public void checkAll() throws LuiException, SQLException {
        application.changeSCN("CheckAll");
        setVal("Inversion", "Y");
        clearChecking();
        checkFrmDetails();
    }

    public void unCheckAll() throws LuiException, SQLException {
        application.changeSCN("UnCheckAll");
        setVal("Inversion", "N");
        clearChecking();
        checkFrmDetails();
    }

    public int getCountMarkedRows() throws LuiException, SQLException {
        if (getType().equals("MENU")) {
            return checkRows.size();
        }

        if ("N".equals(LuiString.NVL(getVal("Inversion"), "N"))) {
            return checkRows.size();
        }

        String stmt = "select count(*) from(" + LuiParser.reMask(getVal("MainQuery")) + ")q$count4progress";
        application.log.addRecord("COUNT_QUERY"
                                              ,application.NLS.NLS("RUS:Подсчёт выделенных строк;ENG:Count marked rows;")
                                              ,stmt
                                              ,getFormID());
        ArrayList<String> acstmt = application.getAppConnAndStmt(getProperty("QUERY_TEXT"), "", getFormID());
        LuiAppConn ac = application.userDbConnections.get(acstmt.get(0));
        LuiDbConn lc = null;
        Integer cursor = null;

        int total;
        if (ac.getSessionMode() == 'C') {
            lc = ac.connPool.GetFree(
                    application.NLS.currentLang.locale,
                    application.NLS.currentLang.code,
                    application.code,
                    application.getLuiSessionID(),
                    application.getAppUser());
        } else {
            lc = ac.currentConnection;
        }
        if (lc == null) {
            application.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!");
        }
        try {
            total = Integer.valueOf(lc.getSelectResult(stmt));
            total -= checkRows.size();
        } finally {
            if (lc != null) {
                if (cursor != null && lc.CursorisOpen(cursor)) {
                    lc.CursorClose(cursor);
                }
                if (ac.getSessionMode() == 'C') {
                    ac.connPool.SetFree(lc);
                }
            }
        }
        return total;
    }


    public void exeProgress(String pActioncode, String pPropCode) throws LuiException, SQLException {
        LuiAppElement el = elements.get(pActioncode);

        LuiCollection_2 r;
        Integer total;
        String tmpValues = "";
        String cmd = "";
        Integer curcnt = 0;

        String title = LuiString.NVL(el.getProperty("EXPLANATION"), el.getProperty("PROMPT"));
        title = LuiString.RemoveIco(title);
        boolean responce;

        if (!"N".equals(LuiString.NVL(getVal("Inversion"), "N"))) {
            // Inverted selection: walk the whole query and skip the rows that are marked
            total = checkRows.size();
            responce = application.progressBar.startProgress(title,
                    "Y",
                    curcnt.toString() + "/?????",
                    application.NLS.NLS("RUS:Подсчёт количества строк;ENG:Count the number of rows;"),
                    total,
                    curcnt);
            if (!responce) {
                application.progressBar.stopProgress();
                application.actionBreak();
                return;
            }

            total = Integer.valueOf(getProperty("CountSelected"));
            total -= checkRows.size();
            ArrayList<String> acstmt = application.getAppConnAndStmt(getProperty("QUERY_TEXT"), "", getFormID());
            LuiAppConn ac = application.userDbConnections.get(acstmt.get(0));
            LuiDbConn lc = null;
            Integer cursor = null;

            if (ac.getSessionMode() == 'C') {
                lc = ac.connPool.GetFree(
                        application.NLS.currentLang.locale,
                        application.NLS.currentLang.code,
                        application.code,
                        application.getLuiSessionID(),
                        application.getAppUser());
            } else {
                lc = ac.currentConnection;
            }
            if (lc == null) {
                application.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!");
            }

            try {
                String stmt = LuiParser.reMask(getVal("MainQuery"));

                cursor = lc.CursorOpen(stmt);
                ArrayList<ColInfo> ColsInfo = lc.CursorGetColsInfo(cursor);
                while (lc.CursorNextRow(cursor)) {
                    LuiCollection_2 valcol = new LuiCollection_2("");
                    String ec;
                    ArrayList<String> row = lc.CursorGetRow(cursor);
                    for (int i = 0; i < ColsInfo.size(); i++) {
                        ec = ColsInfo.get(i).alias;
                        valcol.Add_Element(ec, row.get(i));
                    }
                    setElementsValues(valcol);

                    LuiCollection_2 uk = getUK();
                    if (!checkRows.containsKey(uk)) {
                        curcnt++;
                        addProperty("ProcessingRowNumber", String.valueOf(curcnt));
                        LuiAppProp p = el.properties.get(pPropCode);
                        cmd = p.getComputedProperty();
                        if (LuiString.is_not_null(cmd)) {
                            application.parser.execute(cmd, p);
                        }
                        responce = application.progressBar.continueProgress(title,
                                "Y",
                                curcnt.toString() + "/" + total.toString(),
                                getProperty("ProgressWorkText"),
                                total,
                                curcnt);
                        if (!responce) {
                            application.progressBar.stopProgress();
                            application.actionBreak();
                            return;
                        }
                    }
                }
                application.progressBar.stopProgress();
            } finally {
                if (lc != null) {
                    if (cursor != null && lc.CursorisOpen(cursor)) {
                        lc.CursorClose(cursor);
                    }
                    if (ac.getSessionMode() == 'C') {
                        ac.connPool.SetFree(lc);
                    }
                }
            }
        } else {
            total = checkRows.size();
            responce = application.progressBar.startProgress(title,
                    "Y",
                    curcnt.toString() + "/" + total.toString(),
                    "",
                    total,
                    curcnt);
            if (!responce) {
                application.progressBar.stopProgress();
                application.actionBreak();
                return;
            }
            for (LuiCollection_2 k : checkRows.keySet()) {
                r = k;
                curcnt++;
                addProperty("ProcessingRowNumber", String.valueOf(curcnt));
                setElementsValues(r);
                LuiAppProp p = el.properties.get(pPropCode);
                cmd = p.getComputedProperty();
                if (LuiString.is_not_null(cmd)) {
                    application.parser.execute(cmd, p);
                }
                responce = application.progressBar.continueProgress(title,
                        "Y",
                        curcnt.toString() + "/" + total.toString(),
                        getProperty("ProgressWorkText"),
                        total,
                        curcnt);
                if (!responce) {
                    application.progressBar.stopProgress();
                    application.actionBreak();
                    return;
                }
            }
            application.progressBar.stopProgress();
        }
    }

    public void changeMode() throws LuiException, SQLException {
        application.changeSCN("ChangeMode");
        String currentMode = getProperty("SelectionMode");

        LuiClCommandGroup XMLcg = application.commandWriter.addGroup("ChangeMode");
        LuiClCommand XMLcmd = XMLcg.addCommand("Grid");
        XMLcmd.addScaPar("FormID", this.getFormID());

        if (LuiString.compareString(currentMode, "Multi")) {
            this.setProperty("SelectionMode", "Single");
            setVal("Inversion", "N");
            clearChecking();

            if (Integer.valueOf(LuiString.NVL(getVal("CurrentRow"), "0")) > 0)
                checkRow("Y", getUK());
        }

        if (LuiString.compareString(currentMode, "Single")) {
            this.setProperty("SelectionMode", "Multi");
            clearChecking();
        }
        addCommandParam(XMLcmd, null, "SelectionMode", "SelectionMode", true);
        checkFrmDetails();
    }

}
