/*
 * Contract of a pool that hands out LuiDbConn objects per caller context and takes them back;
 * setShutdown stops new hand-outs and DisconnectAll closes connections.
 */
package LuiDbInterface;

import java.sql.SQLException;

/** Pool of database connections of one URL, user, schema and commit mode. */
public interface LuiDbConnPool {
    /** A free connection with the caller's context applied, or null after setShutdown. */
    LuiDbConn GetFree(String locale, String langCode, String appCode, String sessionId, String user) throws SQLException;
    /** Returns the connection to the pool; null and repeated release are ignored. */
    void SetFree(LuiDbConn c) throws SQLException;
    /**
     * Closes free and handed-out connections alike.
     */
    void DisconnectAll() throws SQLException;
    void setShutdown();
    boolean getAutoCommit();
    String getURL();
    String getUser();
    String getSchema();
    String getPoolInfo();
    void appCntIncrement();
    void appCntDEcrement();
    int getAppCnt();
}
