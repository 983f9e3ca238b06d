/*
 * Wraps one JDBC connection to PostgreSQL and returns results as strings, lists and
 * LuiCollection_2 maps. Every read goes through query, which buffers the whole result in a Cur,
 * records its size for getRowCount and, inside a transaction, guards the statement with a
 * savepoint so a failure leaves the transaction usable. A cursor is such a buffer kept in a map
 * under an increasing id, so reading it needs no open statement. The remaining methods give
 * PostgreSQL SQL for paging, metadata and row locks.
 */
package LuiDb;

import LuiCollection.LuiCollection_2;
import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import org.postgresql.core.BaseConnection;
import org.postgresql.core.TransactionState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * PostgreSQL connection of LuiDbConnectPool. Query results are read whole, so a cursor is its
 * rows and columns kept on the connection and survives commits between client events.
 */
public class LuiDbConnect implements LuiDbConn {
    /**
     * A buffered result: rows in result order, one column info per column, and pos, the current
     * row index, which is -1 before the first CursorNextRow.
     */
    private static class Cur {
        final ArrayList<ArrayList<String>> rows = new ArrayList<>();
        final ArrayList<ColInfo> cols = new ArrayList<>();
        int pos = -1;
    }

    private final Connection cn;
    /**
     * Open cursors by id; lastCursor is only ever incremented, so an id is never handed out twice
     * by this object.
     */
    private final HashMap<Integer, Cur> cursors = new HashMap<>();
    private int lastCursor = 0;
    /**
     * Rows read by the most recent query call; executeDML and executeIfNoLocks leave it unchanged.
     */
    private int rowCount = 0;

    LuiDbConnect(Connection pConn) {
        cn = pConn;
    }

    /** Sets session settings given as name, value pairs (null as ""); commits them when no transaction was open. */
    void setConfig(String... nv) throws SQLException {
        // The state is read before the select because that select itself starts a transaction when
        // autocommit is off; only a session that was idle is committed, so settings made inside a
        // caller's open transaction stay part of it and are undone by its rollback.
        boolean idle = cn.unwrap(BaseConnection.class).getTransactionState() == TransactionState.IDLE;
        String sql = "select 1";
        // One statement with a set_config per pair, e.g. two pairs give "select
        // 1,set_config(?,?,false),set_config(?,?,false)"; false makes each setting last for the
        // session, not just the transaction.
        for (int i = 0; i < nv.length; i += 2) sql += ",set_config(?,?,false)";
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            // Parameters are bound in order, so nv is expected to alternate name, value with an
            // even length.
            for (int i = 0; i < nv.length; i++) ps.setString(i + 1, nv[i] == null ? "" : nv[i]);
            ps.execute();
        }
        if (idle && !cn.getAutoCommit()) cn.commit();
    }

    // Runs sql reading at most max rows (0: all), with the column info of the result.
    private Cur query(String sql, int max) throws SQLException {
        Cur q = new Cur();
        // In a transaction a savepoint keeps it usable after a failed query (as a failed statement does in other DBMS).
        Savepoint sp = cn.getAutoCommit() ? null : cn.setSavepoint();
        try (Statement st = cn.createStatement()) {
            // Zero means no limit in JDBC and a positive max drops later rows, so
            // getSelectResult(sql, 1) reads one row and rowCount counts only the rows read.
            st.setMaxRows(max);
            if (st.execute(sql)) {
                ResultSet rs = st.getResultSet();
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                for (int i = 1; i <= n; i++) {
                    ColInfo ci = new ColInfo();
                    ci.alias = md.getColumnLabel(i);
                    ci.columnType = md.getColumnType(i);
                    ci.columnTypeName = md.getColumnTypeName(i);
                    q.cols.add(ci);
                }
                while (rs.next()) {
                    ArrayList<String> row = new ArrayList<>(n);
                    // getString gives null for SQL NULL, so NULL and '' stay distinct.
                    for (int i = 1; i <= n; i++) row.add(rs.getString(i));
                    q.rows.add(row);
                }
            }
            // On success the savepoint is released; on failure rolling back to it undoes just this
            // statement, without which PostgreSQL would reject every later statement until a full
            // rollback.
            if (sp != null) cn.releaseSavepoint(sp);
        } catch (SQLException e) {
            if (sp != null) cn.rollback(sp);
            throw e;
        }
        // Set only after a successful read, so a failing query keeps the previous count.
        rowCount = q.rows.size();
        return q;
    }

    private static LuiCollection_2 toMap(Cur q, ArrayList<String> row) {
        LuiCollection_2 m = new LuiCollection_2("");
        // Keys are the column labels in select order; when two columns share a label, the later
        // value replaces the earlier one at its first position.
        for (int i = 0; i < row.size(); i++) m.put(q.cols.get(i).alias, row.get(i));
        return m;
    }

    public String getSelectResult(String sql) throws SQLException {
        return getSelectResult(sql, 0);
    }

    public String getSelectResult(String sql, int n) throws SQLException {
        Cur q = query(sql, n);
        // Null both for no row and for a NULL first value; getRowCount tells them apart.
        return q.rows.isEmpty() ? null : q.rows.get(0).get(0);
    }

    public int getRowCount() {
        return rowCount;
    }

    public ArrayList<String> getSelectFirstRowValList(String sql) throws SQLException {
        Cur q = query(sql, 1);
        return q.rows.isEmpty() ? null : q.rows.get(0);
    }

    public LuiCollection_2 getSelectFirstRowValMap(String sql) throws SQLException {
        Cur q = query(sql, 1);
        return q.rows.isEmpty() ? null : toMap(q, q.rows.get(0));
    }

    public ArrayList<ArrayList<String>> getSelectAllRowsValList(String sql) throws SQLException {
        Cur q = query(sql, 0);
        return q.rows.isEmpty() ? null : q.rows;
    }

    public ArrayList<LuiCollection_2> getSelectAllRowsValMap(String sql) throws SQLException {
        Cur q = query(sql, 0);
        if (q.rows.isEmpty()) return null;
        ArrayList<LuiCollection_2> r = new ArrayList<>();
        for (ArrayList<String> row : q.rows) r.add(toMap(q, row));
        return r;
    }

    public LuiCollection_2 getSelectAllRowsTwoColsValMap(String sql) throws SQLException {
        Cur q = query(sql, 0);
        if (q.rows.isEmpty()) return null;
        LuiCollection_2 r = new LuiCollection_2("");
        // Needs at least two columns; a repeated first-column value keeps its first position with
        // the last row's value.
        for (ArrayList<String> row : q.rows) r.put(row.get(0), row.get(1));
        return r;
    }

    public int executeDML(String sql) throws SQLException {
        try (Statement st = cn.createStatement()) {
            st.execute(sql);
            // getUpdateCount is -1 when the statement returned rows, so a select run here reports
            // 0.
            return Math.max(st.getUpdateCount(), 0);
        }
    }

    public ArrayList<String> executeIfNoLocks(String sql) throws SQLException {
        ArrayList<String> r = new ArrayList<>();
        // In a transaction a savepoint keeps it usable after a failed statement.
        Savepoint sp = cn.getAutoCommit() ? null : cn.setSavepoint();
        try (Statement st = cn.createStatement()) {
            // With lock_timeout at 100 ms, a statement that would wait longer for a lock fails
            // with SQLSTATE 55P03, which the catch below turns into ["locked", message].
            st.execute("set lock_timeout = 100");
            try {
                int n = 0;
                // A query's rows are counted by reading them all, otherwise the update count is
                // used; the one-row statement from select4update gives ["success", "1"].
                if (st.execute(sql)) {
                    ResultSet rs = st.getResultSet();
                    while (rs.next()) n++;
                } else n = st.getUpdateCount();
                if (sp != null) cn.releaseSavepoint(sp);
                r.add("success");
                r.add(String.valueOf(n));
            } catch (SQLException e) {
                if (sp != null) cn.rollback(sp);
                // Any other error still rolls back to the savepoint and then reaches the caller as
                // an exception rather than a result pair.
                if (!"55P03".equals(e.getSQLState())) throw e;  // lock_not_available
                r.add("locked");
                r.add(e.getMessage());
            } finally {
                // In finally so lock_timeout returns to its session default whether the statement
                // succeeded, hit a lock or failed.
                st.execute("reset lock_timeout");
            }
        }
        return r;
    }

    public ArrayList<String> select4update(String mainQuery, ArrayList<ColInfo> keyCols) throws SQLException {
        // The key row is filtered on the query's columns; key columns given as Table.Column lock
        // only those tables, otherwise every table of the query is locked.
        String where = "", of = "";
        // Each key column adds q$lock."alias" followed by its value text as given, which carries
        // its own operator: alias ID with value ='1' gives q$lock."ID" ='1', and further columns
        // join with " and ". A '"' in the alias is doubled.
        for (ColInfo ci : keyCols) {
            where += (where.isEmpty() ? "" : " and ") + "q$lock.\"" + ci.alias.replace("\"", "\"\"") + "\" " + ci.value;
            // Wrapping both the list and the alias in commas matches whole names only, so aliases
            // t, t, u give "t,u".
            if (ci.tableAlias != null && !ci.tableAlias.isEmpty() && !(","+of+",").contains(","+ci.tableAlias+","))
                of += (of.isEmpty() ? "" : ",") + ci.tableAlias;
        }
        ArrayList<String> r = new ArrayList<>();
        // nowait makes PostgreSQL raise 55P03 at once when a wanted row is locked; without table
        // aliases the lock is on the outer select over q$lock, otherwise "for update of" sits
        // inside the subquery.
        if (of.isEmpty()) r.add("select 1 from (\n" + mainQuery + "\n) q$lock where " + where + " for update nowait");
        else r.add("select 1 from (\n" + mainQuery + "\nfor update of " + of + " nowait) q$lock where " + where);
        return r;
    }

    public Integer CursorOpen(String sql) throws SQLException {
        Cur q = query(sql, 0);
        // Pre-increment, so the first id is 1 and ids are always above 0.
        cursors.put(++lastCursor, q);
        return lastCursor;
    }

    private Cur cur(Integer c) throws SQLException {
        Cur q = cursors.get(c);
        if (q == null) throw new SQLException("Cursor " + c + " is not open");
        return q;
    }

    public boolean CursorNextRow(Integer c) throws SQLException {
        Cur q = cur(c);
        // pos stops one past the last row: with 3 rows, calls give pos 0, 1, 2 and true, then 3
        // and false on every later call, and CursorGetRow returns null.
        if (q.pos < q.rows.size()) q.pos++;
        return q.pos < q.rows.size();
    }

    public ArrayList<String> CursorGetRow(Integer c) throws SQLException {
        Cur q = cur(c);
        return q.pos >= 0 && q.pos < q.rows.size() ? q.rows.get(q.pos) : null;
    }

    public int CursorGetCols(Integer c) throws SQLException {
        return cur(c).cols.size();
    }

    public ArrayList<ColInfo> CursorGetColsInfo(Integer c) throws SQLException {
        // Returns the cursor's own list, not a copy.
        return cur(c).cols;
    }

    public boolean CursorisOpen(Integer c) {
        return c != null && cursors.containsKey(c);
    }

    public void CursorClose(Integer c) {
        cursors.remove(c);
    }

    public void savepoint(String name) throws SQLException {
        try (Statement st = cn.createStatement()) {
            // The name is inserted as given, so any quoting is the caller's, e.g. "\"FRM1\"".
            st.execute("savepoint " + name);
        }
    }

    public boolean rollbackToSavepoint(String name) throws SQLException {
        try (Statement st = cn.createStatement()) {
            st.execute("rollback to savepoint " + name);
            return true;
        } catch (SQLException e) {
            // Only a missing savepoint maps to false; every other error is rethrown.
            if ("3B001".equals(e.getSQLState())) return false;  // invalid_savepoint_specification
            throw e;
        }
    }

    public void rollback() throws SQLException {
        cn.rollback();
    }

    public String getDBvendor() {
        return "PG";
    }

    public String getOffsetColumn(String alias) {
        // Null tells callers to page with setOffsetClause.
        return null;
    }

    public String setOffsetClause(String query, String offsetAlias, String hint, int skipRows) {
        // Appends to the end of the query, e.g. skipRows 2 gives "... offset 2".
        return query + " offset " + skipRows;
    }

    public String getColumnSQLClause(String column, String luiDataType, String dfltLuiType, String format) {
        return column;
    }

    public String getQuery4Table() {
        // Tables without a comment get '' instead of NULL; system schemas are excluded.
        return "select table_schema \"SCHEMA\", table_name \"TABLE_NAME\", table_type \"TABLE_TYPE\",\n"
             + " coalesce(obj_description(format('%I.%I', table_schema, table_name)::regclass, 'pg_class'), '') \"COMMENTS\"\n"
             + "from information_schema.tables where table_schema not in ('pg_catalog', 'information_schema') order by 1, 2";
    }

    public String getQuery4Column(String table) {
        return "select a.attname \"NAME\", t.typname \"DATA_TYPE\", coalesce(col_description(a.attrelid, a.attnum), '') \"CMNT\",\n"
             + " case when exists (select 1 from pg_index i where i.indrelid = a.attrelid and i.indisprimary and a.attnum = any(i.indkey)) then 'Y' else 'N' end \"PK\",\n"
             + " case when a.attnotnull then 'N' else 'Y' end \"NULLABLE\"\n"
             + "from pg_attribute a join pg_type t on t.oid = a.atttypid\n"
             + "where a.attrelid = to_regclass('" + table.replace("'", "''") + "') and a.attnum > 0 and not a.attisdropped order by a.attnum";
    }

    public void setLocale(String locale) throws SQLException {
        // Goes through setConfig, so it is committed only when no transaction was open.
        setConfig("lui.locale", locale);
    }

    public void setSessionInfo(String info) throws SQLException {
        setConfig("application_name", info);
    }

    public Connection getConnection() {
        return cn;
    }
}
