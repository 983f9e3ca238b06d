/*
 * Describes one application database connection and its lifecycle. connect registers or obtains a
 * pool through app.poolArray.addPool and takes a connection tagged with the current language's
 * locale and code, the session id and the user. It then adds itself to app.backList, so a later
 * back() removes its entry from app.userDbConnections and disconnects. The first character of mode
 * chooses the pool flag: 'C' passes true and returns the connection to the pool at once.
 */
package selveren;

import LuiDbInterface.LuiDbConn;
import LuiDbInterface.LuiDbConnPool;

import CalroZo.LuiException;

import java.sql.SQLException;

public class LuiAppConn implements LuiAppBreakable {
  public String name;
  public String mode;
  public String username;
  String password;
  public String dbURL;
  public String schema;
  public LuiDbConn currentConnection;
  public LuiDbConnPool connPool = null;
  public String code;
  LuiApplication app;
//----------------------------------------------------------------------------------------------------------------------------------------------
  public LuiAppConn(LuiApplication pApp,String pCode, String pName, String pMode, String pUsername, String pPassword, String pDbURL, String pSchema) {
    app = pApp;
    name = pName;
    mode = pMode;
    username = pUsername;
    password = pPassword;
    dbURL = pDbURL;
    schema = pSchema;
    code = pCode;
  }
  
  public char getSessionMode() { 
    // mode must be non-empty, because charAt(0) throws on an empty string.
    return mode.charAt(0);
   }

//----------------------------------------------------------------------------------------------------------------------------------------------
  public void connect() throws SQLException, LuiException {
    if (getSessionMode() == 'C') {
      connPool = app.poolArray.addPool(dbURL, username, password, schema, true, false,name);
    } else {
      connPool = app.poolArray.addPool(dbURL, username, password, schema, false, false,name);
    }
    if (connPool == null) {
      app.msgWriter.write("LUI-000036", dbURL);
    }

    currentConnection = connPool.GetFree(app.NLS.currentLang.locale,app.NLS.currentLang.code, app.code, app.getLuiSessionID(),app.getAppUser());
    
    if (getSessionMode() == 'C') {
      // In 'C' mode the connection goes back to the pool straight away, so currentConnection still
      // refers to a connection the pool has already released.
      connPool.SetFree(currentConnection);
    }
    app.backList.add(this);
  }

//----------------------------------------------------------------------------------------------------------------------------------------------
  public void disconnect() {
     try {
        // Locking on the pool keeps the decrement and the count check together for every
        // disconnect that shares this pool.
        synchronized(connPool){
           if (connPool.getAutoCommit()){
              connPool.appCntDEcrement();
              // An auto-commit pool is shared, so only the caller that brings its count to zero
              // disconnects it and removes it; other pools are always torn down.
              if (connPool.getAppCnt()>0) return;
           }//if (connPool.getAutoCommit())
           connPool.DisconnectAll();
           app.poolArray.removePool(connPool);
        }
    } catch (SQLException e) {}
  }

//----------------------------------------------------------------------------------------------------------------------------------------------
  @Override
  public void back() {
    // The entry is removed by this connection's code before the pool is released.
    if (app.userDbConnections.containsKey(code)) app.userDbConnections.remove(code);
    disconnect();
  }

//----------------------------------------------------------------------------------------------------------------------------------------------
  public String getPWDC() {
    // The stored password is exposed only after it has passed through app.crypter.encrypt.
    return app.crypter.encrypt(password);
  }
}
