/*
 * Runs a form's batch task in three phases: an optional before-program, then a row loop over a
 * text file or a database query that runs a per-row program, then an optional after-program, with
 * each program text executed by the application parser. procQueryRows resolves the named
 * properties into fields and publishes counters and the current row as form properties. It calls
 * pb before each phase to report progress and check whether the run may go on. With an interactive
 * seance pb drives the progress-bar dialog; without one it writes progress into the session row in
 * the database and reads the task's terminate mode. The fields action, total and curcnt are shared
 * between procQueryRows, pb and do_action.
 */
package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Holds the state of one task run for a single form; the start time is fixed when the object is
 * built, so elapsed time counts from construction.
 */
public class LuiTask {
    LuiApplication app;
    LuiAppForm frm;
    /**
     * Filled by procQueryRows from property names; the code checks each one for null before using
     * it, and null progress-text properties fall back to the built-in texts in pb.
     */
    LuiAppProp pB,pQ,pR,pRex,pA,pPBtit,pPBpct,pPBwrk; // properties
    long startTime; // start time
    long showFreq=500;// progress bar show frequency
    long lastShowTime=0; // last show PB time
    /**
     * Program text computed from a property just before do_action runs it, so it must be set from
     * the same property first.
     */
    String action; // current action
    /**
     * total and curcnt are reset at the start of procQueryRows and read by pb for progress and for
     * the session record.
     */
    int total=0,curcnt=0,logsize=100; // counters
    /**
     * Result of the last pb call; false means the caller must stop the run.
     */
    boolean pbResponce; //server client responce
    /**
     * Passed unchanged to the progress dialog; procQueryRows sets it to Y when no value is given.
     */
    String cancelable; //can user cancel task?

    public LuiTask(LuiAppForm pFrm) {
        frm = pFrm;
        app = frm.application;
        // pb measures elapsed time from this moment.
        startTime = System.currentTimeMillis();  // start time
    }

    /**
     * Executes the current action text with p as its property context; callers always set action
     * from p's computed value right before calling.
     */
    private void do_action(LuiAppProp p) throws LuiException, SQLException {
        app.parser.execute(action, p);
    }

    /**
     * Reports progress for phase whatToDo and returns whether the task may continue; callers
     * return at once on false, except for ActionAfter and Complete, whose result is ignored.
     */
    private boolean pb(String whatToDo) throws LuiException, SQLException {
        String
               tit,
                pct=null,
                wrk=null;
        int hh, min, ss;
        LuiCollection_2 bpCol;
        LuiDbConn lc=null;
        int  sesupd=0;
        // Whole seconds only; a fraction of a second is dropped by integer division.
        long  timeElpSec= (System.currentTimeMillis() - startTime) / 1000;
        //Time in format hh:mm:ss;
        min = (int) (timeElpSec / 60);
        // Splits the seconds into parts: for 3725 seconds min is 62 and ss is 5, then hh is 1 and
        // min becomes 2, giving 01:02:05.
        ss = (int) (timeElpSec - min * 60);
        hh = min / 60;
        min = min - hh * 60;

        frm.setProperty("ProcessingElapsedTime", String.format("%02d", hh) + ":" + String.format("%02d", min) + ":" + String.format("%02d", ss));
        // The title is blank when no title property is set or its value is null.
        tit = (pPBtit !=null)? pPBtit.getComputedProperty() : null;
        tit = LuiString.NVL(tit,"");
        // Every phase takes its percent text from the percent property when present, but only
        // Processing adds defaults: percent falls back to curcnt/total, such as 40/200, and the
        // work text to the work property or a Processing label. The other phases use a fixed
        // localized label; any other phase name leaves both texts null.
        switch (whatToDo) {
            case "ActionBefore":
                pct = pPBpct!=null? pPBpct.getComputedProperty() : null;
                wrk = app.NLS.NLS("RUS:Действе в начале;ENG:Action before;");
                break;
            case "CountQweryRows":
                pct = pPBpct!=null? pPBpct.getComputedProperty() : null;
                wrk = app.NLS.NLS("RUS:Подсчёт строк;ENG:Count rows;");
                break;
            case "Processing":
                pct = pPBpct!=null? pPBpct.getComputedProperty() : null;
                pct = LuiString.NVL(pct, String.valueOf(curcnt) + "/" + String.valueOf(total));
                wrk = pPBwrk!=null? pPBwrk.getComputedProperty() : null;
                wrk = LuiString.NVL(wrk, app.NLS.NLS("RUS:Обработка;ENG:Processing;"));
                break;
            case "ActionAfter":
                pct = pPBpct!=null? pPBpct.getComputedProperty() : null;
                wrk = app.NLS.NLS("RUS:Действе в конце;ENG:Action after;");
                break;
            case "Complete":
                pct = pPBpct!=null? pPBpct.getComputedProperty() : null;
                wrk = app.NLS.NLS("RUS:Завершение процесса;ENG:Process complete;");
                break;
        }
        // With a live seance the dialog runs in-process: it is opened when closed, stopped on
        // Complete, and updated otherwise.
        if (app.luiSeance !=null) {//if connection
            if ("closed".equals(app.progressBar.status)) {//if modal dialog is not show

                pbResponce = app.progressBar.startProgress(tit, cancelable, pct, wrk, total, curcnt);//show progress bar dialog
            } else  if (whatToDo.equals("Complete")) {
                app.progressBar.stopProgress();
            } else {
                    pbResponce = app.progressBar.continueProgress(tit, cancelable, pct, wrk, total, curcnt);
            }
            // A false answer from the dialog closes it and breaks the current application action
            // before false is returned.
            if (!pbResponce) {
                app.progressBar.stopProgress();
                app.actionBreak();
            }
           return pbResponce;
        } else {
            // Without a seance the task runs asynchronously and reports through the database; the
            // result starts as true and the checks below can clear it.
            pbResponce=true;
            // if called the task is async
            try {
                // The connection comes from the meta pool under the current language, application,
                // session and user, and the finally block always returns it.
                lc = app.metaConnPool.GetFree(//get free database connection
                        app.NLS.currentLang.locale,
                        app.NLS.currentLang.code,
                        app.code,
                        app.getLuiSessionID(),
                        app.getAppUser());
                // Collects the progress values whose string form is stored as the session
                // property: elapsed seconds, row counts and the three texts.
                bpCol = new LuiCollection_2("");
                bpCol.Add_Element("TASK_EXE_TIME",String.valueOf(timeElpSec));
                bpCol.Add_Element("TASK_ROWS_TOTAL", String.valueOf(total));
                bpCol.Add_Element("TASK_ROWS_CURRENT",String.valueOf(curcnt));
                bpCol.Add_Element("TASK_TITLE_TEXT",tit);
                bpCol.Add_Element("TASK_PCT_TEXT",pct);
                bpCol.Add_Element("TASK_WRK_TEXT",wrk);
                // Quotes in the codes are doubled so they stay inside the SQL literals. A null
                // result, or a mode of BREAK or ABORT, sets the result to false.
                String termMode =lc.getSelectResult("select terminate_mode from lui_v_task " +
                        "where app_code='"+String.valueOf(app.code).replace("'","''")+"' and code='"+String.valueOf(frm.code).replace("'","''")+"'");
                if (termMode == null) pbResponce=false;
                if (LuiString.is_not_null(termMode)) {
                    if (termMode.equals("BREAK") || termMode.equals("ABORT")) {
                        pbResponce = false;
                    }
                }
                // Only the final report marks the completion cause as NORMAL.
                if (whatToDo.equals("Complete")) {//if Complete then add COMPLETE CAUSE
                    bpCol.Add_Element("TASK_COMPLETE_CAUSE","NORMAL");
                }
                // Updates only an open session row, one whose end time is null; the returned count
                // shows whether such a row still exists.
                sesupd=lc.executeDML("update lui_t_session set session_property='"+bpCol.toString().replace("'","''")+"' " +
                      "where end_datetime is null and id="+app.luiSession.id.toString());
                // When no open row matched, the record is written again without the end-time
                // filter, with cause BREAK, and the task is told to stop.
                if (sesupd < 1) {//if ABORT by CANCEL
                    bpCol.Add_Element("TASK_COMPLETE_CAUSE", "BREAK");
                    sesupd=lc.executeDML("update lui_t_session set session_property='"+bpCol.toString().replace("'","''")+"' " +
                          "where id="+app.luiSession.id.toString());
                    pbResponce = false;
                }
            } finally {
                if (lc != null) app.metaConnPool.SetFree(lc);//set database connection free
            }

            return pbResponce;
        }
    }
    
    //pBefore - before program, pQuery - select program, pRow - row program
    public void procQueryRows(String pBefore,
                              String pQuery,
                              String pRow,
                              String pRowEx,//program execute if PR throw exception
                              String pAfter,
                              String pCancelable,//can the user interrupt  the task execution properties
                              //PB properties
                              String pPBtitle,
                              String pPercentText,
                              String pWorkText
    ) throws LuiException, SQLException {
        // Each name is resolved once per run; pb and the phases below read these fields for the
        // rest of the run.
        pB=app.findProperty(pBefore);
        pQ=app.findProperty(pQuery);
        pR=app.findProperty(pRow);
        pRex=app.findProperty(pRowEx);
        pA=app.findProperty(pAfter);
        pPBtit = app.findProperty(pPBtitle);
        pPBpct = app.findProperty(pPercentText);
        pPBwrk  = app.findProperty(pWorkText);
        cancelable = LuiString.NVL(pCancelable,"Y");
        String charset = "UTF-8";
        String filename ="";
        // Counters start from zero on every run, so an instance can be reused.
        total=0;curcnt=0;
        boolean fileMode=false;
        File file = null;
        int rowActionLogged=0;
        // Uses the same seance test as pb, so the published mode matches how progress is reported.
        if (app.luiSeance == null) {//if called the asynchronous task
            frm.setProperty("TaskMode", "Async");
        } else {//if connection
            frm.setProperty("TaskMode", "Sync"); //else synchronous task
        }

        // Progress properties are zeroed before any phase so programs never see values from an
        // earlier run.
        frm.setProperty("ProcessingElapsedTime", "00:00:00");
        frm.setProperty("TotalRowNumber", "0");
        frm.setProperty("ProcessingRowNumber", "0");
        frm.setProperty("ProcessingPercent", "0");
        try {
            // A positive integer in element P_LOGSIZE replaces logsize; a missing element or a
            // non-number raises an exception that is swallowed, and the current value stays.
            String lsz = frm.elements.get("P_LOGSIZE").getProperty("Value");
            int sz = Integer.valueOf(lsz);
            if (sz >0) logsize=sz;
        } catch (Exception e) {
        }
        // The before-program runs only when its computed text is not blank; pb is called first, so
        // a stop skips the program and the rest of the run.
        if (pB != null) {//if before program defined
            action = pB.getComputedProperty();
            if (LuiString.is_not_null(action)) {//and it is not blank
                if (!pb("ActionBefore")) return;  //if cancel pB
                    app.log.addRecord("TASK_ACTION_BEFORE",
                        app.NLS.NLS("RUS:Выполнение программы в начале задачи;ENG:Execute programm before task;"),
                        action, frm.code);//log
                do_action(pB);
            }
        }
        // A blank query text skips the loop entirely and goes straight to the after-program.
        if (pQ != null) {// if select programm exists
            String stmt = pQ.getComputedProperty();// get select program text
            if (LuiString.is_not_null(stmt)) {// if select is not blank
                //check and execute query
                fileMode=false;
                // Text starting with FILE: is read as a collection after a trailing ';' is added
                // when missing; its FILE entry gives the path and CHARSET the encoding, UTF-8 by
                // default. File mode needs the file to exist, otherwise the same text falls
                // through to the database branch.
                if (LuiString.like(stmt,"FILE:%")) {
                    if (stmt.charAt(stmt.length()-1) != ';') stmt+=";";
                    LuiCollection_2 fileCol = new LuiCollection_2(stmt);
                    filename = fileCol.Get_Element("FILE");
                    charset = LuiString.NVL(fileCol.Get_Element("CHARSET"),"UTF-8");
                    file = new File(filename);
                    fileMode = file.exists();
                }
                // The file is read twice: a first pass counts lines for total, and a second pass
                // processes each line.
                if (fileMode) {
                    BufferedReader reader = null;
                    try {
                        if (!pb("CountQweryRows")) return;  //if cancel pB
                        app.log.addRecord("TASK_COUNT_ROWS",
                          app.NLS.NLS("RUS:Подсчёт количества строк в файлке;ENG:Count file rows;"),
                          stmt,frm.code);//log
                        // Counting first lets percent and progress be shown from the first
                        // processed row.
                        total=0;
                        FileInputStream inF = new FileInputStream(file);
                        InputStreamReader iSr = new InputStreamReader(inF,charset);
                        reader = new BufferedReader(iSr);
                        String fileRow;
                        while((fileRow = reader.readLine()) != null) {
                            total++;
                        }
                        reader.close();
                        iSr.close();
                        inF.close();
                        frm.setProperty("TotalRowNumber",String.valueOf(total));//set the total row number
                        // A fresh stream is opened because the first pass consumed the reader.
                        inF = new FileInputStream(file);
                        iSr = new InputStreamReader(inF,charset);
                        reader = new BufferedReader(iSr);
                        while((fileRow = reader.readLine()) != null) {
                            curcnt++;//increment the current row number
                            frm.setProperty("ProcessingRowNumber", String.valueOf(curcnt));
                            // Integer percent: row 3 of 8 gives 300 / 8 = 37.
                            frm.setProperty("ProcessingPercent", String.valueOf(100 * curcnt / total));

                            if (!pb("Processing")) return;  //if cancel pB

                            // The raw line is published for the row program to read.
                            frm.setProperty("FileRecord", fileRow);//set the current file record property
                            if (pR != null) {//if process will be run exists
                                action = pR.getComputedProperty();
                                if (LuiString.is_not_null(action)) {
                                    // Only the first 100 row actions and the last row are logged:
                                    // with 500 rows, rows 1 to 100 and row 500 are recorded.
                                    if (rowActionLogged < 100 || curcnt==total) {
                                        app.log.addRecord("TASK_ACTION_ROW",
                                                app.NLS.NLS("RUS:Выполнение программы для строки запроса " + String.valueOf(curcnt)+ ";ENG:Execute programm for query row " + String.valueOf(curcnt) + ";"),
                                                action, frm.code);//log
                                        rowActionLogged++;
                                    }
                                }
                                try {
                                    // Error properties are cleared before each row so the
                                    // exception program sees only this row's error.
                                    frm.setProperty("TASK_ERROR_TEXT", "");
                                    frm.setProperty("TASK_ERROR_CODE", "");
                                    do_action(pR);/// do row action
                                } catch (LuiException ex) {
                                    // Without a non-blank exception program the error propagates
                                    // and ends the task; otherwise the message, with quotes
                                    // doubled, and a code are published, the exception program
                                    // runs, and the loop goes on to the next row.
                                    if (pRex == null || LuiString.is_null(pRex.getComputedProperty())) throw ex;
                                    frm.setProperty("TASK_ERROR_TEXT", ex.getMessage().replace("'","''"));
                                    frm.setProperty("TASK_ERROR_CODE", ex.getCode());
                                    app.parser.execute(pRex.getComputedProperty(), pRex);
                                } catch (SQLException ex) {
                                    if (pRex == null || LuiString.is_null(pRex.getComputedProperty())) throw ex;
                                    frm.setProperty("TASK_ERROR_TEXT", ex.getMessage().replace("'","''"));
                                    frm.setProperty("TASK_ERROR_CODE", ex.getSQLState());
                                    app.parser.execute(pRex.getComputedProperty(), pRex);
                                } catch (Exception ex) {
                                    if (pRex == null || LuiString.is_null(pRex.getComputedProperty())) throw ex;
                                    frm.setProperty("TASK_ERROR_TEXT", LuiString.NVL(ex.getMessage()).replace("'","''"));
                                    frm.setProperty("TASK_ERROR_CODE", ex.getClass().getCanonicalName());
                                    app.parser.execute(pRex.getComputedProperty(), pRex);
                                }
                            }
                        }
                        reader.close();
                        iSr.close();
                        inF.close();
                    } catch (IOException ex) {
                        // Read errors from either pass are reported with the file name, the form
                        // code and the exception message instead of being thrown.
                        app.msgWriter.write("LUI-00109", filename, frm.code,ex.getMessage());
                    } finally {
                        // Closing here also covers the early returns inside the loop.
                        if (reader != null) try { reader.close(); } catch (IOException ex) {}
                    }
                } else {
                    // The query text is parsed for its connection; the first element of the result
                    // is the key of the user connection to use, and the text itself is used
                    // unchanged.
                    ArrayList<String> acstmt = app.getAppConnAndStmt(stmt, "", frm.getFormID());//parse query and set the app or task connection
                    LuiAppConn ac = app.userDbConnections.get(acstmt.get(0));
                    LuiDbConn lc = null;
                    Integer cursor = null;
                    try {
                        // Mode C takes a pooled connection that the finally block gives back; any
                        // other mode uses the connection's current one, which is not returned to a
                        // pool.
                        if (ac.getSessionMode() == 'C') {//if session connection
                            lc = ac.connPool.GetFree(//get free database connection
                                    app.NLS.currentLang.locale,
                                    app.NLS.currentLang.code,
                                    app.code,
                                    app.getLuiSessionID(),
                                    app.getAppUser());
                        } else {
                            lc = ac.currentConnection;
                        }
                        if (lc == null) app.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!");
                        if (!pb("CountQweryRows")) return;  //if cancel pB
                        // Counting wraps the query as a subquery with alias q$count, so total is
                        // known before the cursor is opened.
                        String qstmt = "select count(*) from (" + stmt + ")q$count";//count rows
                        app.log.addRecord("TASK_COUNT_ROWS",
                                app.NLS.NLS("RUS:Подсчёт количества строк запроса;ENG:Count query rows;"),
                                qstmt, frm.code);//log
                        total = Integer.valueOf(lc.getSelectResult(qstmt));
                        frm.setProperty("TotalRowNumber", String.valueOf(total));//set the total row number
                        cursor = lc.CursorOpen(stmt);
                        // Column count and column info are read once and reused for every row.
                        int colcnt = lc.CursorGetCols(cursor);
                        ArrayList<ColInfo> ColsInfo = lc.CursorGetColsInfo(cursor);

                        while (lc.CursorNextRow(cursor)) {
                            curcnt++;//increment the current row number
                            frm.setProperty("ProcessingRowNumber", String.valueOf(curcnt));
                            frm.setProperty("ProcessingPercent", String.valueOf(100 * curcnt / total));

                            if (!pb("Processing")) return;  //if cancel pB

                            ArrayList<String> rowfields = lc.CursorGetRow(cursor);
                            // Each column value becomes a form property named QC plus its alias; a
                            // column with alias ID is published as QC ID.
                            for (int i = 0; i < colcnt; i++) {//for each column set the "QC <alias>" property
                                frm.setProperty("QC " + ColsInfo.get(i).alias, rowfields.get(i));
                            }
                            if (pR != null) {//if process will be run exists
                                action = pR.getComputedProperty();
                                if (LuiString.is_not_null(action)) {
                                    // The query loop logs only the first 10 row actions and the
                                    // last row.
                                    if (rowActionLogged < 10 || curcnt==total) {
                                        app.log.addRecord("TASK_ACTION_ROW",
                                                app.NLS.NLS("RUS:Выполнение программы для строки запроса " + String.valueOf(curcnt)+ ";ENG:Execute programm for query row " + String.valueOf(curcnt) + ";"),
                                                action, frm.code);//log
                                        rowActionLogged++;
                                    }
                                }
                                try {
                                    frm.setProperty("TASK_ERROR_TEXT", "");
                                    frm.setProperty("TASK_ERROR_CODE", "");
                                    do_action(pR);/// do row action
                                } catch (LuiException ex) {
                                    if (pRex == null || LuiString.is_null(pRex.getComputedProperty())) throw ex;
                                    frm.setProperty("TASK_ERROR_TEXT", ex.getMessage().replace("'","''"));
                                    frm.setProperty("TASK_ERROR_CODE", ex.getCode());
                                    app.parser.execute(pRex.getComputedProperty(), pRex);
                                } catch (SQLException ex) {
                                    if (pRex == null || LuiString.is_null(pRex.getComputedProperty())) throw ex;
                                    frm.setProperty("TASK_ERROR_TEXT", ex.getMessage().replace("'","''"));
                                    frm.setProperty("TASK_ERROR_CODE", ex.getSQLState());
                                    app.parser.execute(pRex.getComputedProperty(), pRex);
                                } catch (Exception ex) {
                                    if (pRex == null || LuiString.is_null(pRex.getComputedProperty())) throw ex;
                                    frm.setProperty("TASK_ERROR_TEXT", LuiString.NVL(ex.getMessage()).replace("'","''"));
                                    frm.setProperty("TASK_ERROR_CODE", ex.getClass().getCanonicalName());
                                    app.parser.execute(pRex.getComputedProperty(), pRex);
                                }
                            }
                        }
                    } finally {
                        // The cursor is closed and a pooled connection freed even on an early
                        // return or an exception.
                        if (lc != null) {
                            if (cursor != null) lc.CursorClose(cursor);
                            if (ac.getSessionMode() == 'C') {//if the session connection
                                ac.connPool.SetFree(lc);//set database connection free
                            }
                        }
                    }
                }
            }
        }
        // The after-program runs only if its text is not blank; pb is called for progress, but its
        // result is not checked.
        if (pA != null) { //if after program defined
            action = pA.getComputedProperty();
            if (LuiString.is_not_null(action)) {//and it is not blank
                pb("ActionAfter");
                app.log.addRecord("TASK_ACTION_AFTER",
                        app.NLS.NLS("RUS:Выполнение программы в конце задачи;ENG:Execute programm after task;"),
                        action,frm.code);
                do_action(pA);
            }
        }
        // Sends the final report; in asynchronous mode this writes completion cause NORMAL, and
        // with a seance it stops an open dialog.
        pb("Complete");
    }
}
