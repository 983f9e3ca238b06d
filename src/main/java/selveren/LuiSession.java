/*
 * Keeps a user's work session as a row in lui_t_session and links it to the application, using
 * connections borrowed from app.metaConnPool. The constructor loads SQL-error interceptors, takes
 * the id from sequence lui_q_session and the start time from the database clock, and inserts the
 * row. It then publishes SessionID, AppUser and app.luiSession, tags user connections in mode 'P',
 * and makes sure a LUI$ service connection exists. endSession, setUserNam and setSessionProp
 * return at once while app.luiSession is null. Each of them ignores SQL errors and hands its
 * connection back in finally.
 */
package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LuiSession
{
   public  String id;
   public  String start_datetime;
   public  String end_datetime;
   public  String session_property;   
   public LuiApplication app;

   // doubles single quotes for use inside an SQL string literal
   private static String sqlQuote(String s)
   {
      // A null input stays null; otherwise a'b becomes a''b.
      return s == null ? null : s.replace("'", "''");
   }

   public LuiSession(LuiApplication pApp, String pUser)
   throws LuiException,SQLException
   {
      app = pApp;
      
      // Cleared first, so that if no connection is obtained or the query fails, no entries from an
      // earlier session remain.
      if(app.interceptor4sql_error!=null)
         app.interceptor4sql_error.clear();
      
      String stmt = "";
      // Borrowed with an empty session id and user, because neither exists until this constructor
      // finishes.
      LuiDbConn lc = app.metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, "", "");
      if(lc != null) 
      {
         try
         {
            // Holds either the quoted task code or the word null, and is reused for the task
            // update further down.
            String async_task = "null";
                   if(app.properties.containsKey("AsyncTask"))
                     async_task = "'"+app.getProperty("AsyncTask")+"'";
                   
            // Maps message code to interceptor text, keeping only rows whose interceptor value
            // sorts above a blank.
            stmt = "select code,interceptor4sql_error from lui_t_message where app_code='" + app.code + "' and interceptor4sql_error>' ' order by code";   
            app.interceptor4sql_error = lc.getSelectAllRowsTwoColsValMap(stmt);
            
            stmt = "select nextval('lui_q_session')";
            id =  lc.getSelectResult(stmt);

            stmt = "select clock_timestamp()";
            // The start time comes from the database clock as text and is cast to lui_d_datetime
            // in the insert.
            start_datetime = lc.getSelectResult(stmt);

            // The initial session_property is "DEBUG_MODE:<value>;". setSessionProp later parses
            // this text and extends it.
            String sp = "DEBUG_MODE:"+app.getProperty("DEBUG_MODE")+ ";";
            
            stmt = "INSERT INTO lui_t_session"
                 + "(id, app_code, start_datetime, end_datetime, user_name, session_property,client_hostname,lui_server,task_code)"
                 + "VALUES (?,?,?::lui_d_datetime,null,?,?,?,?,?);";
            try (PreparedStatement ps = lc.getConnection().prepareStatement(stmt))
            {
               ps.setLong(1, Long.parseLong(id));
               ps.setString(2, app.code);
               ps.setString(3, start_datetime);
               ps.setString(4, pUser);
               ps.setString(5, sp);
               ps.setString(6, app.getProperty("ClientHostName"));
               ps.setString(7, app.LuiSrvName);
               ps.setString(8, app.properties.containsKey("AsyncTask") ? app.getProperty("AsyncTask") : null);
               ps.executeUpdate();
            }
            
            
            // Records this session on the async task row, so the task points at the session that
            // ran it.
            if(!async_task.equals("null"))
                   lc.executeDML("update lui_v_task set last_session_id="+String.valueOf(id)+" where app_code='"+app.code+"' and code="+async_task);
            
            
            // These are reached only after a successful insert; a failure leaves app.luiSession
            // unset, which disables the other methods.
            app.addProperty("SessionID", id);
            app.addProperty("AppUser", pUser);
            app.luiSession = this;
            app.progressBar = new LuiProgressBar(app);
        } 
        catch (SQLException ex)
        {
            // SQL failures are reported as LUI-00053 together with the failing statement and are
            // not rethrown.
            app.msgWriter.write("LUI-00053",ex.getMessage(),stmt);
        }
        finally
        {
            app.metaConnPool.SetFree(lc);
        }
      }  
      // For every connection in session mode 'P', sets session info of the form
      // LUI;app;lang;user;id;connection, with nulls shown as empty, for example
      // LUI;A1;en;u1;42;MAIN.
      for(String cc : app.userDbConnections.keySet())
      {
          LuiAppConn ac = app.userDbConnections.get(cc);
          if(ac.getSessionMode() ==  'P')
          {
              String info = "";
              
              info = "LUI;" + LuiString.NVL(app.code, "")+";"+LuiString.NVL(app.NLS.currentLang.code, "")+";"+
                               LuiString.NVL(app.getAppUser(), "")+";"+LuiString.NVL(id, "")+";"+LuiString.NVL(ac.name, "");
              
              ac.currentConnection.setSessionInfo(info);
          } 
      }  
      if(!app.userDbConnections.containsKey("LUI$") )
      { 
        // The service connection reuses the metadata pool and is added only when the LUI$ key is
        // absent.
        LuiAppConn srvc = new LuiAppConn(app,"LUI$","LUI service connection","COMMON",app.metaConnPool.getUser(),"***","","lui");
        srvc.connPool = app.metaConnPool;
        app.userDbConnections.put("LUI$",srvc);
      }
   }
   
   // pCloseAppDBConnect==true - при завершении сеанса закрывать пользовательские соединения
   public void endSession(boolean pCloseAppDBConnect)
   {
       if(app.luiSession == null)
       {  
          return;
       }
       
       String stmt = "";
       LuiDbConn lc = null;
       try
       {
           // If no connection can be borrowed, the method returns and app.luiSession stays set.
           lc = app.metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());      
       }
       catch(Exception ex)
       {
           return;
       }

       if(lc != null) 
       {
         try
         {
            // In debug mode or for an async task the row is kept and stamped with the end time;
            // otherwise it is deleted.
            if("Y".equals(app.properties.get("DEBUG_MODE").currentValue) || app.properties.containsKey("AsyncTask"))
            {  
                stmt = "select clock_timestamp()";
                end_datetime = lc.getSelectResult(stmt);

               stmt =  "update lui_t_session set end_datetime='" + end_datetime + "'::lui_d_datetime where id=" + id;
               lc.executeDML(stmt);
            }
            else    
               {
               stmt = "delete from lui_t_session where id=" + id;
               lc.executeDML(stmt);
               }
            
            if(app.properties.containsKey("SessionID"))   
                app.properties.remove("SessionID");
         } 
         catch (SQLException ex)
         {
         }
         finally
         {
             // Runs in finally, so user connections are closed even after an SQL error. LUI$ is
             // not disconnected because it uses the metadata pool, but it is still removed from
             // the map.
             if(pCloseAppDBConnect)
             {    
                for(String c : app.userDbConnections.keySet())
                   {
                    if(!"LUI$".equals(c))
                      app.userDbConnections.get(c).disconnect();
                   }
                   app.userDbConnections.clear();
              }
             
               if(lc!=null)
               try
               {
                  app.metaConnPool.SetFree(lc);
               }
               catch(Exception ex)
               {
                   
               }  
         }
         
       }
         
       // Cleared whether or not the row update succeeded.
       app.luiSession = null;
   }

   /////////////////////////////////////////////////////////////////////
   public void  setUserNam(String pUserName)
   {
       if(app.luiSession == null)
       {  
          return;
       }
       
       String stmt = "";
       LuiDbConn lc = null;
       try
       {
           lc = app.metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());      
       }
       catch(Exception ex)
       {
           return;
       }

       if(lc != null) 
       {
         try
         {
            // Only user_name changes; the name is quote-doubled before it is concatenated.
            stmt = "update lui_t_session set user_name='" + sqlQuote(pUserName) + "' where id=" + id;
            lc.executeDML(stmt);
         } 
         catch (SQLException ex)
         {
          
         }
         finally
         {
            if(lc!=null)
            try
            {
               app.metaConnPool.SetFree(lc);
            }
            catch(Exception ex)
            {   
            }  
         }
       }
   }   

   /////////////////////////////////////////////////////////////////////
   public void  setSessionProp(String pProp,String pVal)
   {
       if(app.luiSession == null)
       {  
          return;
       }
       
       String stmt = "";
       LuiDbConn lc = null;
       try
       {
           lc = app.metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());      
       }
       catch(Exception ex)
       {
           return;
       }

       if(lc != null) 
       {
         try
         {
            // Reads the stored property text, parses it into a collection, adds pProp and writes
            // back the collection's string form.
            String curprops = lc.getSelectResult("select session_property from lui_t_session where id=" + id);

            LuiCollection_2 curpropscol = new LuiCollection_2 (LuiString.NVL(curprops,"")); 
            curpropscol.Add_Element(pProp, pVal);
            
            stmt = "update lui_t_session set session_property='" + sqlQuote(curpropscol.toString()) + "' where id=" + id;
            lc.executeDML(stmt);
         } 
         catch (SQLException ex)
         {
          
         }
         finally
         {
            if(lc!=null)
            try
            {
               app.metaConnPool.SetFree(lc);
            }   
            catch(Exception ex)
            {   
            }  
         }
       }
   }   
   
   
}
