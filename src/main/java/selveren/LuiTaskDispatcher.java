/*
 * Polls lui_t_task on its own thread. Each time TaskDispatcherTimeOut ms pass, it drops entries
 * whose threads have ended and claims due WAIT rows for this server or any server, one at a time,
 * earliest first. A claim flips the row to PREPARE only when the row is not locked, and each
 * claimed row gets a daemon LuiTaskAsync thread, recorded in asyncTasks under "app_code.code". On
 * interrupt it asks the database to stop every recorded task, waits until all their threads have
 * ended and returns its connection to the pool. The thread field must be set before run starts,
 * since it is the wait monitor.
 */
package selveren;

import LuiCollection.LuiCollection_2;

import LuiDbInterface.LuiDbConn;
import LuiDbInterface.LuiDbConnPool;

import CalroZo.LuiMsgWriter;

import GalveRex.GalveRex_2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class LuiTaskDispatcher implements Runnable {
    int TaskDispatcherTimeOut;
    LuiDbConnPool metaconnpool;
    String LuiSrvName;
    public HashMap<String,LuiTaskAsync> asyncTasks;
    /**
     * Taken in the constructor and held for the dispatcher's lifetime; it is returned to the pool
     * only on the interrupt path.
     */
    public LuiDbConn lc=null;
    ArrayList<String> al;
    public Thread thread;
    GalveRex_2 NLS;
    LuiMsgWriter MsgWriter;
    LuiCrip crip;
    LuiDbConnPoolArray connPoolArray;
    HashMap<String,Class> stdPluginClasses;
    HashMap<String,String> stdPluginIsInter;
    HashMap<String,LuiAppForm> formTemplates;
    LuiCollection_2 commonForms;
    LuiDataConverter LuiDatConv;
    String AppFilePath;

    public LuiTaskDispatcher(LuiDbConnPool pMetaconnpool, GalveRex_2 pNLS, LuiCrip pCrip, LuiDbConnPoolArray pConnPoolArray, HashMap<String,Class> PstdPluginClasses, HashMap<String,String> PstdPluginIsInter, String pLuiSrvName, int pTaskDispatcherTimeOut, LuiCollection_2 pCommonForms,HashMap<String,LuiAppForm> pFormTemplates,String pAppFilePath, LuiDataConverter pLuiDatConv) throws SQLException {
        asyncTasks=new HashMap<String, LuiTaskAsync>();
        LuiDatConv=pLuiDatConv;
        NLS=pNLS;
        crip=pCrip;
        LuiSrvName=pLuiSrvName;
        metaconnpool=pMetaconnpool;
        connPoolArray=pConnPoolArray;
        // One message writer made here is shared by every task this dispatcher starts.
        MsgWriter=new LuiMsgWriter(metaconnpool,NLS,"LUI");
        stdPluginClasses=PstdPluginClasses;
        stdPluginIsInter=PstdPluginIsInter;
        lc=metaconnpool.GetFree(pNLS.currentLang.locale,pNLS.currentLang.code," Async tasks dispatcher",null,null);
        TaskDispatcherTimeOut=pTaskDispatcherTimeOut;
        commonForms=pCommonForms;
        formTemplates=pFormTemplates;
        AppFilePath=pAppFilePath;
    }

    private static String literal(String s){
        return String.valueOf(s).replace("'","''");
    }

    public void run(){
        boolean b=true;
        try {
            while (true) {
                // Waiting on the thread object makes the timeout the poll interval; a notify on
                // the same object wakes it early, and an interrupt ends the loop through
                // InterruptedException.
                synchronized (thread) {
                    thread.wait(TaskDispatcherTimeOut);
                }
                clearNotRunTask();
                b=true;
                // Keeps picking tasks until a pass finds no due row. A database error is reported
                // and the next poll goes on.
                try {
                    // b stays true whenever a row is found, even if the claim fails, so a row that
                    // is due but locked is queried again at once until it is claimed or leaves
                    // WAIT.
                    while (b) {
                        b=false;
                        //находим первую подходящую
                        LuiCollection_2 appTask=lc.getSelectFirstRowValMap(
                                "select * from lui_t_task "+
                                        "where status='WAIT' "+
                                        "and next_start<=current_timestamp + interval '" + String.valueOf(TaskDispatcherTimeOut) + " millisecond' " +
                                        "and (lui_server_only4='"+literal(LuiSrvName)+"' or lui_server_only4 is null) " +
                                        "order by next_start " +
                                        "limit 1"
                        );
                        if (appTask!=null) {
                            b=true;
                            //пытаемся получить эксклюзивную блокировку
                            al = lc.executeIfNoLocks("update lui_t_task " +
                                    "set status='PREPARE'," +
                                    "next_start=null," +
                                    "last_start=null," +
                                    "last_session_id=null," +
                                    "lui_server='"+ literal(LuiSrvName) + "' " +
                                    "where status='WAIT' and " +
                                    "app_code='" + literal(appTask.Get_Element("app_code")) + "' and " +
                                    "code='" + literal(appTask.Get_Element("code")) + "' and (" +
                                    "lui_server_only4='" + literal(LuiSrvName) + "' or " +
                                    "lui_server_only4 is null" +
                                    ")"
                            );
                            // A thread starts only when the result reads "success" and then "1".
                            if (al!=null)
                            if (al.get(0).equals("success"))
                            if (al.get(1).equals("1")) {
                                //строим поток
                                LuiTaskAsync ta = new LuiTaskAsync(appTask, NLS, metaconnpool, MsgWriter, crip, connPoolArray, stdPluginClasses, stdPluginIsInter, LuiSrvName, commonForms,formTemplates,AppFilePath,LuiDatConv);
                                ta.thread = new Thread(ta);
                                ta.thread.setDaemon(true);
                                ta.thread.setName("LUI async task dispatcher");
                                String k = appTask.Get_Element("app_code") + "." + appTask.Get_Element("code");
                                // The entry is stored before the thread starts, so clearNotRunTask
                                // never sees a task missing from the map.
                                asyncTasks.put(k, ta);
                                ta.thread.start();
                            }
                        }
                    }
                } catch (SQLException ex) {
                    System.out.println("Error:" + ex.getLocalizedMessage());
                    System.out.flush();
                }
            }
        }
        catch (InterruptedException ex) {
            clearNotRunTask();
            if (lc != null) {
                try {
                    for (String tk : asyncTasks.keySet()) {
                        LuiTaskAsync tas = asyncTasks.get(tk);
                        // Each recorded task is asked to stop with the BREAK and STOP arguments
                        // before the dispatcher waits for the threads.
                        String stmt="select lui_r_stop_async_task('" + literal(tas.app.code) + "','" + literal(tas.frm.code) + "','BREAK','STOP')";
                        System.out.println(stmt);
                        lc.getSelectResult(stmt);
                        System.out.println("Success");
                        System.out.flush();
                    }
                    // Spins without pausing until every task thread has ended and been removed.
                    do {
                        clearNotRunTask();
                    }while (asyncTasks.size()!=0);
                } catch (SQLException ex1) {
                    System.out.println("Error:" + ex1.getLocalizedMessage());
                    System.out.flush();
                }
                catch (Exception ex1) {
                    System.out.println("Error:" + ex1.getLocalizedMessage());
                    System.out.flush();
                }
                finally {
                    try {
                        metaconnpool.SetFree(lc);
                    } catch (SQLException ex1) {
                        System.out.println("Error:" + ex1.getLocalizedMessage());
                        System.out.flush();
                    }
                }
            }
        }
    }

    /**
     * Removes one entry with an ended thread per pass and restarts the scan, since removing while
     * iterating keySet would throw ConcurrentModificationException; the break right after remove
     * avoids it, and the loop ends after a full pass removes nothing.
     */
    public void clearNotRunTask(){
        if (asyncTasks!=null) {
            boolean b=true;
            while (b) {
                b=false;
                for (String tk : asyncTasks.keySet()) {
                    if (!asyncTasks.get(tk).thread.isAlive()) {
                        asyncTasks.remove(tk);
                        b=true;
                        break;
                    }
                }
            }
        }
    }
}
