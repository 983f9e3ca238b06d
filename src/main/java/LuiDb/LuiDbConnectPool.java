/*
 * Keeps idle LuiDbConnect objects on a stack and handed-out ones in a set, both guarded by the
 * pool's monitor. GetFree reuses the most recently freed open connection or opens a new one
 * outside the lock, applies the caller's context, then marks it busy; SetFree puts it back, or
 * closes it once shutdown is set. DisconnectAll closes every connection the pool holds.
 */
package LuiDb;

import LuiDbInterface.LuiDbConn;
import LuiDbInterface.LuiDbConnPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * PostgreSQL connection pool. Connections are opened on demand by GetFree, so connection errors
 * surface there. Each connection resolves unqualified names in the pool's schema first.
 */
public class LuiDbConnectPool implements LuiDbConnPool {
    private final String url, user, password, schema, poolInfo;
    private final boolean autoCommit, readOnly;
    private final ArrayList<LuiDbConnect> free = new ArrayList<>();
    private final HashSet<LuiDbConnect> busy = new HashSet<>();
    /**
     * Volatile because GetFree reads it without holding the lock.
     */
    private volatile boolean shutdown = false;
    private int appCnt = 0;

    public LuiDbConnectPool(String pUrl, String pUser, String pPassword, String pSchema, boolean pAutoCommit, boolean pReadOnly, String pPoolInfo) {
        url = pUrl;
        user = pUser;
        password = pPassword;
        schema = pSchema;
        autoCommit = pAutoCommit;
        readOnly = pReadOnly;
        poolInfo = pPoolInfo;
    }

    private LuiDbConnect open() throws SQLException {
        Connection cn = DriverManager.getConnection(url, user, password);
        LuiDbConnect c = new LuiDbConnect(cn);
        // Runs while the new connection is still in JDBC's default autocommit mode, so search_path
        // is final before the pool's commit mode applies; the schema goes first, quoted with
        // doubled '"'.
        if (schema != null && !schema.isEmpty()) c.setConfig("search_path", "\"" + schema.replace("\"", "\"\"") + "\",\"$user\", public");
        cn.setAutoCommit(autoCommit);
        cn.setReadOnly(readOnly);
        return c;
    }

    /** The context goes to the session settings lui.locale, lui.lang, lui.app, lui.session_id and lui.user. */
    public LuiDbConn GetFree(String pLocale, String pLangCode, String pAppCode, String pSessionId, String pUser) throws SQLException {
        if (shutdown) return null;
        LuiDbConnect c = null;
        synchronized (this) {
            // Closed connections are dropped from the stack while searching for a usable one.
            while (c == null && !free.isEmpty()) {
                c = free.remove(free.size() - 1);
                if (c.getConnection().isClosed()) c = null;
            }
        }
        // Opened outside the lock so a slow connect does not block other threads; login errors are
        // thrown from here.
        if (c == null) c = open();
        try {
            c.setConfig("lui.locale", pLocale, "lui.lang", pLangCode, "lui.app", pAppCode, "lui.session_id", pSessionId, "lui.user", pUser);
        } catch (SQLException e) {
            // A connection whose context cannot be set is closed and kept in neither list.
            c.getConnection().close();
            throw e;
        }
        synchronized (this) {
            busy.add(c);
        }
        return c;
    }

    public void SetFree(LuiDbConn c) throws SQLException {
        synchronized (this) {
            // Only connections in busy are accepted, so null, a second release or a foreign object
            // is ignored.
            if (!busy.remove(c)) return;
            if (!shutdown) {
                free.add((LuiDbConnect) c);
                return;
            }
        }
        // Closed outside the lock, after it has already left busy.
        c.getConnection().close();
    }

    public void DisconnectAll() throws SQLException {
        ArrayList<LuiDbConnect> all;
        synchronized (this) {
            all = new ArrayList<>(free);
            all.addAll(busy);
            free.clear();
            busy.clear();
        }
        // Busy connections are closed too, so objects still held by callers stop working.
        for (LuiDbConnect c : all) c.getConnection().close();
    }

    public void setShutdown() {
        shutdown = true;
    }

    public boolean getAutoCommit() {
        return autoCommit;
    }

    public String getURL() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getSchema() {
        return schema;
    }

    public String getPoolInfo() {
        return poolInfo;
    }

    public synchronized void appCntIncrement() {
        appCnt++;
    }

    public synchronized void appCntDEcrement() {
        appCnt--;
    }

    public synchronized int getAppCnt() {
        return appCnt;
    }
}
