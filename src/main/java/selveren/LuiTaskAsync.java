/*
 * Runs one claimed task row on its own thread. It builds an application and a "TASK" form from the
 * row, makes form PARAM elements from the row's params, and registers a connection for the task if
 * the row gives a db_url. It then waits for the scheduled start, flips the row from PREPARE to RUN
 * and hands the begin, query, per-row and end scripts to LuiTask. Afterwards it applies any
 * termination request, writes status and next_start back, runs the on-error action if the run
 * failed, and closes the application. Each metadata connection it takes goes back to the pool in a
 * finally block.
 */
package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;
import LuiDbInterface.LuiDbConnPool;

import CalroZo.LuiException;
import CalroZo.LuiMsgWriter;

import GalveRex.GalveRex_2;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Built and started by LuiTaskDispatcher after it claims a row; the dispatcher reads the public
 * app, frm and thread fields to stop the task and to see whether it has finished.
 */
public class LuiTaskAsync implements Runnable {
    public LuiDataConverter LuiDatConv;
    public Thread thread;
    /**
     * Column values of the claimed lui_t_task row, read by column name throughout run, including
     * next_start as it was before the dispatcher cleared it in the table.
     */
    LuiCollection_2 taskAttr;
    public LuiApplication app;
    String LuiSrvName;
    public LuiAppForm frm;
    GalveRex_2 NLS;
    LuiDbConnPool MetaConnPool;
    LuiMsgWriter MsgWriter;
    LuiCrip crip;
    LuiDbConnPoolArray connPoolArray;
    HashMap<String,Class> stdPluginClasses;
    HashMap<String,String> stdPluginIsInter;
    LuiProcTimer procTimer;
    HashMap<String,LuiAppForm> formTemplates;
    LuiCollection_2 commonForms;
    String AppFilePath;

    public LuiTaskAsync(LuiCollection_2 pTaskAttr, GalveRex_2 pNLS, LuiDbConnPool pMetaConnPool, LuiMsgWriter pMsg, LuiCrip pCrip, LuiDbConnPoolArray pConnPoolArray, HashMap<String,Class> PstdPluginClasses, HashMap<String,String> PstdPluginIsInter, String pLuiSrvName, LuiCollection_2 pCommonForms,HashMap<String,LuiAppForm> pFormTemplates,String pAppFilePath,LuiDataConverter pLuiDatConv){
        this.taskAttr=pTaskAttr;
        this.LuiDatConv=pLuiDatConv;
        this.NLS=pNLS;
        this.LuiSrvName=pLuiSrvName;
        this.MetaConnPool=pMetaConnPool;
        this.MsgWriter=pMsg;
        this.crip=pCrip;
        this.connPoolArray=pConnPoolArray;
        this.stdPluginClasses=PstdPluginClasses;
        this.stdPluginIsInter=PstdPluginIsInter;
        // Each task gets a fresh timer, passed only to the application built in run.
        this.procTimer=new LuiProcTimer();
        this.commonForms=pCommonForms;
        this.formTemplates=pFormTemplates;
        this.AppFilePath=pAppFilePath;

    }

    /**
     * Doubles single quotes so a value can sit inside a SQL string literal, e.g. it's becomes
     * it''s; String.valueOf turns a null argument into the text null instead of throwing.
     */
    private static String literal(String s){
        return String.valueOf(s).replace("'","''");
    }

    public void run(){
        try {
            // Many constructor arguments are null here; the application takes the row's app_code,
            // the current language and the shared pools, plugins, templates and converter handed
            // over by the dispatcher.
            app = new LuiApplication(null,taskAttr.Get_Element("app_code"),NLS.currentLang.code,MetaConnPool,MsgWriter,connPoolArray,NLS,formTemplates,null,stdPluginClasses,stdPluginIsInter, null,procTimer,commonForms,null,crip,null,null,LuiSrvName,AppFilePath,LuiDatConv,null);
            app.setProperty("AsyncTask",taskAttr.Get_Element("code"));

            app.setProperty("DEBUG_MODE","Y");

            // The form code is the task code, so scripts address the form's values as
            // code.Form.NAME, the paths passed to procQueryRows below.
            frm= new LuiAppForm(app,taskAttr.Get_Element("code"),"TASK");
            app.forms.put(frm.code,frm);
            app.setVal("FormID",frm.code);
            frm.addProperty("FormID",frm.code);
            // Starts empty and is overwritten with the error text if the run throws.
            frm.addProperty("TASK_ERROR_TEXT","");
            frm.addProperty("TASK_PRG_BEGIN",taskAttr.Get_Element("action_before"));
            frm.addProperty("TASK_QUERY",taskAttr.Get_Element("main_query"));
            frm.addProperty("TASK_PRG_END",taskAttr.Get_Element("action_after"));
            frm.addProperty("TASK_PRG_ROW",taskAttr.Get_Element("action_for_row"));
            frm.addProperty("TASK_PRG_ROW_EX",taskAttr.Get_Element("action_for_row_exception"));
            frm.addProperty("HEADER",taskAttr.Get_Element("progress_bar_title"));
            frm.addProperty("TASK_BAR_PCT_TEXT",taskAttr.Get_Element("progress_bar_percent_text"));
            frm.addProperty("TASK_BAR_WRK_TEXT",taskAttr.Get_Element("progress_bar_work_text"));
            frm.addProperty("TASK_PRG_EXCEPTION",taskAttr.Get_Element("action_for_exception"));
            frm.addProperty("ConfigCode",taskAttr.Get_Element("config_code"));
            //параметры
            LuiCollection_2 parCol=new LuiCollection_2(taskAttr.Get_Element("params"));
            // 1-based position given to each PARAM element, in the key order of parCol.
            int i=0;
            LuiDbConn lc=null;
            try {
                // One metadata connection serves the lookups for all parameters and is released
                // even if a lookup throws.
                lc = app.metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
                for (String parCode : parCol.keySet()) {
                    i++;
                    LuiAppElement pel= frm.addElement(parCode, "PARAM", i, parCode, null);
                    pel.addProperty("Value",parCol.get(parCode));
                    // The data type is looked up by app code, the row's form_code and config_code
                    // and the parameter name; when none comes back the element keeps only its
                    // Value, with no DATA_TYPE, FORMAT or colinfo.
                    String dt=lc.getSelectResult("select lui_f_get_value('" + literal(app.code) + "','" + literal(taskAttr.Get_Element("form_code")) + "','" + literal(taskAttr.Get_Element("config_code")) + "','DATA_TYPE','" + literal(parCode) + "');");
                    if (LuiString.is_not_null(dt)) {
                        pel.addProperty("DATA_TYPE", dt);
                        String frmt = lc.getSelectResult("select lui_f_get_value('" + literal(app.code) + "','" + literal(taskAttr.Get_Element("form_code")) + "','" + literal(taskAttr.Get_Element("config_code")) + "','FORMAT','" + literal(parCode) + "');");
                        // A missing format is stored as an empty string, not null.
                        frmt = LuiString.NVL(frmt, "");
                        pel.addProperty("FORMAT", frmt);
                        ColInfo ci = new ColInfo();
                        ci.LuiDATATYPE = dt;
                        ci.LuiFORMAT = frmt;
                        pel.colinfo=ci;
                    }
                }
            }
            finally {
                if (lc!=null)
                    app.metaConnPool.SetFree(lc);
            }
            //соединение
            if (LuiString.is_not_null(taskAttr.Get_Element("db_url"))){
                LuiCollection_2 connCol=new LuiCollection_2("");
                connCol.Add_Element("DBConnect",frm.code);
                connCol.Add_Element("NAME",frm.code+"(AsyncTask)");
                connCol.Add_Element("MODE",taskAttr.Get_Element("db_mode"));
                connCol.Add_Element("USERNAME",taskAttr.Get_Element("db_username"));
                connCol.Add_Element("PASSWORD","{DECR:"+taskAttr.Get_Element("db_password")+"}");
                connCol.Add_Element("URL",taskAttr.Get_Element("db_url"));
                connCol.Add_Element("SCHEMA",taskAttr.Get_Element("db_schema"));
                LuiAppProp p=app.addProperty("Connection", connCol.toString());
                app.parser.execute(app.getProperty("Connection"), p);
            }
            //расчет таймингов
            String fstatus="'WAIT'";
            String fnexttime="lui_f_get_next_task_start(frequency,run_day,run_time,last_start)";
            // PAUSE computes the next start from the current clock instead of last_start.
            if (taskAttr.Get_Element("frequency").equals("PAUSE"))
                fnexttime="lui_f_get_next_task_start(frequency,run_day,run_time,clock_timestamp()::lui_d_datetime)";
            // A ONCE task is disabled after this run and gets no next start.
            if (taskAttr.Get_Element("frequency").equals("ONCE")){
                fstatus="'DISABLE'";
                fnexttime="null";
            }
            //сессия
            String fprop="";
            String termMode="";
            String termBy="";
            // The session opened under started_by supplies the id used for the session updates and
            // the final connection below.
            LuiSession luiSes=new LuiSession(app,taskAttr.Get_Element("started_by"));
            LuiTask t=new LuiTask(frm);
            lc=null;
            // Starts at 1 so that if the wait or the update throws (the exception is dropped) the
            // task still runs; only an update that matches no PREPARE row returns 0 and skips the
            // run, while the final status update still happens.
            int prepcnt=1;
            try {
                lc = app.metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
                //ожидаем запуска задачи в установленное время
                lc.getSelectResult("select pg_sleep_until(to_timestamp('"+literal(taskAttr.Get_Element("next_start"))+"','yyyy-mm-dd hh24:mi:ss'))");
                // The status='PREPARE' guard makes this succeed only on the row the dispatcher
                // claimed.
                prepcnt=lc.executeDML("update lui_t_task set status='RUN',last_start=current_timestamp where app_code='"+literal(app.code)+"' and code='"+literal(frm.code)+"' and status='PREPARE'");
            }
            catch (SQLException e) {
            }
            finally {
                if (lc != null)
                    app.metaConnPool.SetFree(lc);
            }
            //запуск задачи
            String errorMsg="";
            // Without braces the if governs the whole try with both handlers.
            if (prepcnt>0)
                try {
                    t.procQueryRows(frm.code + ".Form.TASK_PRG_BEGIN", frm.code + ".Form.TASK_QUERY", frm.code + ".Form.TASK_PRG_ROW", frm.code + ".Form.TASK_PRG_ROW_EX", frm.code + ".Form.TASK_PRG_END", "Y", frm.code+".Form.HEADER", frm.code+".Form.TASK_BAR_PCT_TEXT", frm.code+".Form.TASK_BAR_WRK_TEXT");
                }
                catch (LuiException lex) {
                    // A failed run disables the task, clears its next start and records the
                    // message on the form. fprop becomes a nested lui_f_collection call that adds
                    // TASK_COMPLETE_CAUSE=ERROR and TASK_ERROR_TEXT to the session's properties.
                    fstatus="'DISABLE'";
                    fnexttime="null";
                    // Quotes are doubled because the text is spliced into fprop; a non-empty
                    // errorMsg later triggers the on-error action.
                    errorMsg=lex.getMessage().replace("'","''");
                    frm.setProperty("TASK_ERROR_TEXT",errorMsg);
                    frm.setProperty("TASK_ERROR_CODE",lex.getCode());
                    fprop="lui_f_collection(lui_f_collection(session_property,'TASK_COMPLETE_CAUSE','ERROR'),'TASK_ERROR_TEXT','"+errorMsg+"')";
                }
                catch (SQLException lex) {
                    fstatus="'DISABLE'";
                    fnexttime="null";
                    errorMsg=lex.getMessage().replace("'","''");
                    frm.setProperty("TASK_ERROR_TEXT",errorMsg);
                    // For SQL failures the SQL state serves as the error code.
                    frm.setProperty("TASK_ERROR_CODE",lex.getSQLState());
                    fprop="lui_f_collection(lui_f_collection(session_property,'TASK_COMPLETE_CAUSE','ERROR'),'TASK_ERROR_TEXT','"+errorMsg+"')";
                }
            //обновляем расчет таймингов и статус
            lc=null;
            try {
                // This connection is tagged with the task's own session id and started_by, unlike
                // the earlier ones, which used the application's.
                lc = MetaConnPool.GetFree(NLS.currentLang.locale, NLS.currentLang.code, app.code, luiSes.id, taskAttr.Get_Element("started_by"));
                LuiCollection_2 termCol=lc.getSelectFirstRowValMap("select terminate_mode,terminated_by from lui_v_task where app_code='"+literal(taskAttr.Get_Element("app_code"))+"' and code='"+literal(taskAttr.Get_Element("code"))+"'");
                if (termCol!=null){
                    termMode=termCol.Get_Element("terminate_mode");
                    termBy=termCol.Get_Element("terminated_by");
                }
                // A termination request replaces fprop, including an ERROR cause set above. BREAK
                // sets WAIT but keeps the current fnexttime, so after a failed run next_start
                // still becomes null. ABORT and STOP disable the row, and any other mode changes
                // only fprop.
                if (LuiString.is_not_null(termMode)) {
                    fprop = "lui_f_collection(session_property,'TASK_COMPLETE_CAUSE','" + literal(termMode) + "')";
                    switch (termMode) {
                        case ("BREAK"): {
                            fstatus = "'WAIT'";
                            break;
                        }
                        case ("ABORT"):
                        case ("STOP"): {
                            fstatus = "'DISABLE'";
                            fnexttime = "null";
                            break;
                        }
                    }
                }
                lc.executeDML("update lui_v_task set status="+fstatus+",next_start="+fnexttime+" where app_code='"+ literal(taskAttr.Get_Element("app_code"))+"' and code='"+literal(taskAttr.Get_Element("code"))+"'");
                // The session rows are updated only when a cause or a terminator was found.
                if (LuiString.is_not_null(fprop))
                    lc.executeDML("update lui_t_session set session_property="+fprop+" where id="+luiSes.id.toString());
                if (LuiString.is_not_null(termBy))
                    lc.executeDML("update lui_t_session set terminated_by='"+literal(termBy)+"' where id="+luiSes.id.toString());
                // Runs only after a failed run that has an action configured; it is logged first,
                // and its own failure is ignored, so the status written above stands.
                if (LuiString.is_not_null(errorMsg)){
                    String action=frm.getProperty("TASK_PRG_EXCEPTION");
                    if (LuiString.is_not_null(action))
                        try{
                            app.log.addRecord("TASK_ACTION_EXCEPTION",app.NLS.NLS("RUS:Выполнение действия при завершении по ошибке;ENG:Action on completion by error;"),action,frm.code);
                            app.parser.execute(action,frm.properties.get("TASK_PRG_EXCEPTION"));
                        }
                        catch (Exception lex) {};
                }
            }
            finally {
                if (lc!=null)
                    MetaConnPool.SetFree(lc);
            }
            // The session is ended and the application closed; when something above threw, the
            // handler below does both.
            luiSes.endSession(true);
            // Forms are cleared before the application is closed, the same as in the handler
            // below.
            app.forms.clear();
            app.close();
        }
        catch (LuiException | SQLException lex) {
            System.out.println("Error:" + lex.getLocalizedMessage());
            System.out.flush();
            if (app != null) {
                app.forms.clear();
                app.close();
            }
        };
    }
}
