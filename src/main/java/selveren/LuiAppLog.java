/*
 * Writes session events into lui_t_session_log through a connection borrowed from
 * app.metaConnPool. A record is written only when a session exists and either DEBUG_MODE is "Y" or
 * the event type is ERROR. The form label comes from pFrmID or the FormID variable and is replaced
 * by the form's code; a configuration other than DEFAULT is appended to it. A form whose Logging
 * variable is "N" suppresses the record.
 */
package selveren;

import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;

import java.sql.SQLException;

public class LuiAppLog {
  LuiApplication app;

//----------------------------------------------------------------------------------------------------------------------------------------------
  public LuiAppLog(LuiApplication pApp) {
    app = pApp;
  }

//----------------------------------------------------------------------------------------------------------------------------------------------
  public void addRecord(String pEventType, String pEventText, String pEventProperty, String pFrmID) throws LuiException {
    if(app.luiSession==null) return;
    // The DEBUG_MODE property must exist; get() on a missing key returns null before currentValue
    // is read.
    if ("Y".equals(app.properties.get("DEBUG_MODE").currentValue) || "ERROR".equals(pEventType)) {
      String form = LuiString.NVL(pFrmID,app.getVal("FormID"));
      if (LuiString.is_not_null(form)) {
        if (app.forms.containsKey(form)) {
          LuiAppForm frm = app.forms.get(form);
          try{
            if ("N".equals(frm.getVal("Logging"))) return;
            form = frm.getCode();
            if(LuiString.is_null(form)) form=LuiString.NVL(pFrmID,app.getVal("FormID"));
            // For example, form code "F1" with configuration "C2" gives the label "F1(C2)".
            if(!"DEFAULT".equals(frm.getConfigCode())) form=form+"("+frm.getConfigCode()+")";
          } catch (Exception e) {}
        }
      }
  
      LuiDbConn lc = null;
      try {
        lc = app.metaConnPool.GetFree(app.NLS.currentLang.locale,app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
        if (lc != null) {
          // The ID comes from the sequence lui_q_session_log and the time from clock_timestamp();
          // every text value has its single quotes doubled. pEventText and pEventProperty must be
          // non-null because replace is called on them.
          String stmt = "insert into lui_t_session_log(ID,SESSION_ID,EVENT_TYPE,EVENT_DATETIME,EVENT_TEXT,EVENT_PROPERTY,form) values (nextval('lui_q_session_log')," + app.luiSession.id + ",'" + String.valueOf(pEventType).replace("'", "''") + "',clock_timestamp(),'" + pEventText.replace("'", "''") + "','" + pEventProperty.replace("'", "''") + "','" + form.replace("'", "''") + "')";
          lc.executeDML(stmt);
        }
      } catch (SQLException ex) {ex.toString();
      } finally {
        // The borrowed connection goes back to the pool whether or not the insert succeeded.
        if (lc != null) {
          try {
            app.metaConnPool.SetFree(lc);
          } catch (SQLException e) {}
        }
      }
    }
  }
}
