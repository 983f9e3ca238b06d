/*
 * Turns message codes into localized messages: write looks the code up in lui_t_message, fills the
 * <pN> placeholders, stores or prints the result, and throws LuiException for severity E. sqlError
 * picks a code for a SQLException, first from application interceptors, then from a code embedded
 * in a PostgreSQL error, and otherwise uses LUI-00034. Stored messages stay in msgArray until
 * msgs2commands sends them to the client, or to an error form, and empties the list. The
 * constructor fixes whether write uses one connection or borrows one from a pool on each call.
 * setApplication enables session data, logging and localized titles.
 */
package CalroZo;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;
import LuiDbInterface.LuiDbConnPool;

import GalveRex.GalveRex_2;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;

import selveren.LuiAppProp;
import selveren.LuiApplication;
import selveren.LuiClCommand;
import selveren.LuiClCommandGroup;
import selveren.LuiClCommandWriter;

/**
* Класс, предназначенный для работы с исключительными ситуациями и сообщениями
*
*  В качестве сообщений используются записи из таблицы lui_t_message, в которой есть поля  (app_code,code,message_text,help_text,severety):<br/>
* - app_code - код приложения<br/>
* - code     - код сообщения LUI-00000 or <ApplicationCode>-XXXXX<br/>
* - message_text - текст сообщения<br/>
* - help_text - подсказка<br/>
* - severety - критерий важности сообщения: E-Fatal Error, W-Warrning, I-Information<br/>
*
*/
public class LuiMsgWriter
{    /**
    * Массив сообщений
    */
    public ArrayList<LuiMsg> msgArray;
    /**
    *  Пулл подключений к БД
    */
    private LuiDbConnPool connPool;
    /**
    * Активное подключение к БД
    */
    private LuiDbConn conn;
    /**
    * Класс импортирующий локализацию
    */
    private GalveRex_2 nls;
    /**
    * Код приложения
    */
    private String AppCode;    
    /**
    * Запрос поиска сообщения
    */
    private static final String STMT="select message_text,help_text,severety from lui_t_message where app_code='<app_code>' and code='<code>'";
    private static final int SD=2;
    /**
     * The last message built by write; each call overwrites it.
     */
    private LuiMsg m;
    /**
     * Set only by the five-argument constructor; when non-null, write prints non-E messages to
     * outStream and does not store them.
     */
    private PrintStream errStream;
    private PrintStream outStream;
    private LuiApplication app;

    
    /**
     * Pool mode: each write borrows a connection tagged with the current language, app code,
     * session id and user, and returns it afterwards.
     */
    public LuiMsgWriter(LuiDbConnPool pConnPool, GalveRex_2 pNLS, String pAppCode)
    {   connPool=pConnPool;
        conn=null;
        msgArray=new ArrayList<>();
        nls=pNLS;
        AppCode=pAppCode;
    }
    
    /**
     * Fixed-connection mode: write reuses pConn and never hands it back to a pool; with no streams
     * set, every message goes to msgArray.
     */
    public LuiMsgWriter(LuiDbConn pConn, GalveRex_2 pNLS, String pAppCode)
    {   conn=pConn;
        connPool=null;
        msgArray=new ArrayList<>();
        nls=pNLS;
        AppCode=pAppCode;
    }
    
   /**
    * Same as the fixed-connection constructor, except that with pSerr set, write prints non-E
    * messages to pSout and stores no message at all.
    */
   public LuiMsgWriter(LuiDbConn pConn, GalveRex_2 pNLS, String pAppCode, PrintStream pSerr, PrintStream pSout)
    {   conn=pConn;
        connPool=null;
        msgArray=new ArrayList<>();
        nls=pNLS;
        AppCode=pAppCode;
        errStream=pSerr;
        outStream=pSout;
    }
    
   /**
    * Without an application, sqlError skips interceptors and embedded codes, write skips session
    * data and logging, and msgs2commands uses fixed English titles.
    */
   public void setApplication(LuiApplication pApp)
   {
       app=pApp;
   }
   
   /**
    * Always ends by calling write, so it returns normally only when the chosen message is not
    * severity E; otherwise the LuiException from write propagates.
    */
   public void sqlError(LuiDbConn plc, SQLException ex, LuiAppProp prop, String stmt) throws LuiException, SQLException
   {    String msg = ex.getLocalizedMessage();
        if (app!=null && app.luiSession!=null)
        {   if (app.getProperty("DEBUG_MODE").equals("N") && app.interceptor4sql_error!=null && app.interceptor4sql_error.size()>0 )
            {   for (String key:app.interceptor4sql_error.keySet())
                {   if (LuiString.like(msg,app.interceptor4sql_error.Get_Element(key)))
                    {   write(key,msg);
                        return;
                    }
                }
            }
            // A PostgreSQL error with SQLState 22000 may carry a message code. The text from
            // LUI_MESSAGE_CODE up to the ‡ character is parsed as a collection whose
            // LUI_MESSAGE_CODE, p1..p10 entries become the code and ten parameters, with missing
            // ones passed through NVL.
            if( "PG".equals(plc.getDBvendor()) && ex.getSQLState().equals("22000"))
            {   int i=msg.indexOf("LUI_MESSAGE_CODE");
                if (i>=0)
                {   int j=msg.indexOf("‡");
                    LuiCollection_2 msgCollection=new LuiCollection_2(msg.substring(i,j));
                    String msgCode = msgCollection.Get_Element("LUI_MESSAGE_CODE");
                    if (LuiString.is_not_null(msgCode))
                    {   String p1=LuiString.NVL(msgCollection.Get_Element("p1"));
                        String p2=LuiString.NVL(msgCollection.Get_Element("p2"));
                        String p3=LuiString.NVL(msgCollection.Get_Element("p3"));
                        String p4=LuiString.NVL(msgCollection.Get_Element("p4"));
                        String p5=LuiString.NVL(msgCollection.Get_Element("p5"));
                        String p6=LuiString.NVL(msgCollection.Get_Element("p6"));
                        String p7=LuiString.NVL(msgCollection.Get_Element("p7"));
                        String p8=LuiString.NVL(msgCollection.Get_Element("p8"));
                        String p9=LuiString.NVL(msgCollection.Get_Element("p9"));
                        String p10=LuiString.NVL(msgCollection.Get_Element("p10"));
                        write(msgCode,p1,p2,p3,p4,p5,p6,p7,p8,p9,p10);
                        return;
                    }
                }
            }
            // Fallback: LUI-00034 with the state, driver text and statement as <p1>, and the
            // property genesis, or an empty string, as <p2>.
            if (prop==null)
                write("LUI-00034", "State:" + ex.getSQLState() + "\n" + ex.getLocalizedMessage() + " (" + stmt + ") ", "");
            else
                write("LUI-00034", "State:" + ex.getSQLState() + "\n" + ex.getLocalizedMessage() + " (" + stmt + ") ", prop.getGenesis4msg());
        }
        else
        {   if (prop==null)
                write("LUI-00034", "State:" + ex.getSQLState() + "\n" + ex.getLocalizedMessage() + " (" + stmt + ") ", "");
            else
                write("LUI-00034", "State:" + ex.getSQLState() + "\n" + ex.getLocalizedMessage() + " (" + stmt + ") ", prop.getGenesis4msg());
        }
   
   }
   
   /**
    * Добавить в массив новую запись
    * @param pCode код сообщения
    * @param pParams параметры подставляемые на места встничения конструкции <pN>
    * @throws LuiException исключение
    */

    public void write(String pCode,String... pParams) throws LuiException
    {  int i=0;
       String schema;
       ArrayList<String> errTabRow=null;
       LuiDbConn con=null;
       schema=null;
       if (connPool!=null)  schema=connPool.getSchema(); 
       if (LuiString.is_not_null(schema)) schema=schema+".";
       // Caller location: stack element 0 is getStackTrace, 1 is write itself and 2 is the caller
       // of write, which is sqlError when reached from there.
       String aCalling="thread:\""+Thread.currentThread().getName()+"\" method:"+Thread.currentThread().getStackTrace()[2].getClassName()+"."+Thread.currentThread().getStackTrace()[2].getMethodName()+" line:"+Thread.currentThread().getStackTrace()[2].getLineNumber();

       if (conn==null)
       {  try
           {  String sesid="";
              String appusr="";
              if (app!=null && app.luiSession!=null)
              {  sesid=app.luiSession.id;
                 appusr=app.getAppUser();
              }
              // Session id and application user stay empty when there is no application session.
              con=connPool.GetFree(nls.currentLang.locale, nls.currentLang.code, AppCode, sesid, appusr);
              if (con==null) throw new SQLException("the pool is shut down");
           }
           catch (SQLException ex)
           {  errTabRow=new ArrayList<>();
              errTabRow.add("Can't connect for find message "+pCode+" in \"lui_t_messages\" table:"+ex.getLocalizedMessage());
              pCode=AppCode+"-00000";
              errTabRow.add("");
              errTabRow.add("E");
           }
       }
       else
       {  con=conn;
       }

       if (con!=null)
       {  try
          {  // кавычки экранируются, чтобы значения не меняли текст запроса
             String sqlAppCode=AppCode.replace("'", "''");
             String sqlCode=pCode.replace("'", "''");
             // The row holds message_text, help_text and severety in that order, matching indexes
             // 0, 1 and 2 used below.
             errTabRow=con.getSelectFirstRowValList(STMT.replace("<app_code>", sqlAppCode).replace("<code>", sqlCode));
             if (errTabRow==null)
             {
                 // A code missing for this application is looked up again under the shared LUI
                 // application code.
                 if (!(AppCode.equals("LUI")))
                 {  errTabRow=con.getSelectFirstRowValList(STMT.replace("<app_code>", "LUI").replace("<code>", sqlCode));
                 }
                 if (errTabRow==null)
                 {  errTabRow=new ArrayList<>();
                    errTabRow.add("Can't find message "+pCode+" in \"lui_t_messages\" table.");
                    // An unknown code becomes AppCode-00000 with severity E, so write throws for
                    // it; for example, AppCode APP with a missing code gives APP-00000.
                    pCode=AppCode+"-00000";
                    errTabRow.add("");
                    errTabRow.add("E");
                 }
             }
          }
          catch (SQLException ex)
          {  errTabRow=new ArrayList<>();
             errTabRow.add("Can't find message "+pCode+" in \"lui_t_messages\" table:"+ex.getLocalizedMessage());
             pCode=AppCode+"-00000";
             errTabRow.add("");
             errTabRow.add("E");
          }
       }
        // Text and help go through NLS to pick the current language variant, and null becomes
        // empty.
        String mt=LuiString.NVL(nls.NLS(errTabRow.get(0)),"");
        String mh=LuiString.NVL(nls.NLS(errTabRow.get(1)),"");
        // Parameter k replaces every <pk>. For example, with two parameters <p1> and <p2> are
        // filled and the next loop blanks <p3> through <p100>. A null parameter keeps its
        // placeholder, because blanking starts after the last parameter.
        if (pParams!=null)
        {   for(i=0;i<pParams.length;i++)
                if (pParams[i]!=null)
                {   mt=mt.replace("<p"+(i+1)+">",pParams[i].toString());
                    mh=mh.replace("<p"+(i+1)+">",pParams[i].toString());
                }
        }
        for(;i<100;i++)
        {   mt=mt.replace("<p"+(i+1)+">","");
            mh=mh.replace("<p"+(i+1)+">","");
        }
        m=new LuiMsg(pCode,mt,mh,errTabRow.get(2),aCalling);
        // With an error stream set, non-E messages go only to outStream and E messages are neither
        // printed nor stored before the throw.
        if (errStream!=null)
        {   if (!(m.severity.equals("E")))
                outStream.println("("+m.severity+")"+m.code+":"+m.messageText);
        }
        else
            this.msgArray.add(m);
        
        // Only a connection borrowed from the pool is handed back; a fixed connection stays open.
        if (connPool!=null & con!=null) 
            try {connPool.SetFree(con);  } catch (SQLException ex) {}

        // Logging needs an application with a session and a log; any severity letter other than E,
        // W and I, such as M, is not logged.
        if ( app!=null && app.luiSession!=null && app.log!=null)
        {   switch (m.severity) {
            case "E":
                app.log.addRecord("ERROR",m.code+"("+m.severity+"):"+m.messageText,aCalling,"");
                break;
            case "W":
                app.log.addRecord("WARNING",m.code+"("+m.severity+"):"+m.messageText,aCalling,"");
                break;
            case "I":
                app.log.addRecord("INFO",m.code+"("+m.severity+"):"+m.messageText,aCalling,"");
                break;
            }
        }
        // An E message is stored and logged before the exception is raised, so callers see both
        // the exception and the stored entry.
        if (m.severity.equals("E"))
        {   String mtxt=m.messageText;
            if (LuiString.is_not_null(m.helpText))
                mtxt=mtxt+"\n"+nls.NLS("RUS:Совет: ;ENG:Advise: ;")+m.helpText;
            throw new LuiException(m.code,m.messageText,m.helpText,m.severity,this.msgArray.size()-1,aCalling,app);
        }
    }

    /**
    * Удалить некоторый элемент из массив
    */
    public void Remove(int pI)
    {   this.msgArray.remove(pI);
    }
    
    /**
    * Убрать все сообщения из массив сообщений.
    */

    public void ClearMsgArray()
    {   if (this.msgArray!=null)
            this.msgArray.clear();
    }

    /**
    * Убрать сообщения, добавленные после первых pFrom.
    */

    public void ClearMsgArray(int pFrom)
    {   if (this.msgArray!=null)
            this.msgArray.subList(pFrom,this.msgArray.size()).clear();
    }

    /**
    * Передать все сообщения клиенту в виде команд и очистить массив сообщений.
    */

    public void msgs2commands(LuiClCommandWriter commandWriter)
    {   LuiClCommandGroup XMLcg;
        LuiClCommand XMLcmd;

        // In an asynchronous task, messages are dropped instead of being sent to the client.
        if (app!=null && app.properties.containsKey("AsyncTask"))
        {  ClearMsgArray();
           return;
        }
            
        for (int i=0;i<this.msgArray.size();i++)
        {   LuiMsg m=this.msgArray.get(i);
            
            if (app!=null)
            {   String errfrmCode=null;
                int n=this.msgArray.size();
                try
                {   errfrmCode=app.getProperty("ERROR_MESSAGE_FORM");
                    String FormID=LuiString.NVL(app.getVal("FormID"),"");
                    String FormCode="";
                    if (app.forms.containsKey(FormID))
                        FormCode=LuiString.NVL(app.forms.get(FormID).getProperty("MetadataCode"),"");
                    // If ERROR_MESSAGE_FORM names a form other than the current one, this
                    // message's fields go to that form as parameters and the loop stops. The final
                    // ClearMsgArray then discards the remaining messages, so only the first one
                    // reaches that form.
                    if (LuiString.is_not_null(errfrmCode))
                    {   if (!(errfrmCode.equals(FormCode)))
                        {   LuiCollection_2 parcol = new LuiCollection_2("");
                            parcol.Add_Element("CONFIG","DEFAULT");
                            parcol.Add_Element("MSG_SEVERETY",m.severity);
                            parcol.Add_Element("MSG_CODE",m.code);
                            parcol.Add_Element("MSG_TEXT",m.messageText);
                            parcol.Add_Element("MSG_HELPTEXT",m.helpText);
                            parcol.Add_Element("MSG_CALLING",m.calling);
                            app.executeForm(errfrmCode, parcol.toString(), app.getVal("FormID"), null);
                            break;
                        }
                        // Inside the error form itself, the message is sent as a plain command
                        // instead.
                        errfrmCode="";
                    }
                } catch (LuiException|SQLException e) {ClearMsgArray(n);}
            }

            // Each message becomes a Message command in its own MSG group.
            XMLcg=commandWriter.addGroup("MSG");
            XMLcmd = XMLcg.addCommand("Message");
            String title="";
            if (app!=null)
            {   switch (m.severity) {
                case "E":
                    title=app.NLS.NLS("RUS:Ошибка ;ENG:Error ;");
                    break;
                case "W":
                case "M":
                    title=app.NLS.NLS("RUS:Сообщение ;ENG:Message ;");
                    break;
                case "I":
                    title=app.NLS.NLS("RUS:Информация ;ENG:Information ;");
                    break;
                }
            }
            else
                switch (m.severity) {
                    case "E":
                        title="Error ";
                        break;
                    case "M":
                    case "W":
                        title="Message ";
                        break;
                    case "I":
                        title="Information ";
                        break;
                }
            title=title+m.code;           

            if (m.severity.equals("E")) { XMLcmd.addParameter("Type", "Fail"); XMLcmd.addParameter("Title",title);}
            if (m.severity.equals("M")||m.severity.equals("W")) { XMLcmd.addParameter("Type", "Error"); XMLcmd.addParameter("Title",title);}
            if (m.severity.equals("I")) { XMLcmd.addParameter("Type", "Info"); XMLcmd.addParameter("Title",title);}
            XMLcmd.addParameter("Text",m.messageText);
            XMLcmd.addParameter("Notes",m.toString());
        }
        // Every path through the loop ends here, so msgArray is always empty after msgs2commands.
        ClearMsgArray();
    }
    
    /**
     * Affects later write calls: how looked-up text is localized and the language passed to pooled
     * connections.
     */
    public void setNLS(GalveRex_2 pNLS)
    {   nls=pNLS;
    }
    
    public void setAppCode(String pAppCode)
    {   AppCode=pAppCode;
    }

}
