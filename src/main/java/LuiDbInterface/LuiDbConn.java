/*
 * The database operations the program uses through a pooled connection: text-valued query helpers,
 * DML, lock-free execution, buffered cursors, savepoints and vendor SQL builders. Each query
 * helper updates getRowCount, and a cursor id is valid only on the connection that opened it until
 * CursorClose.
 */
package LuiDbInterface;

import LuiCollection.LuiCollection_2;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A pooled database connection. Values are text, SQL NULL is null. The query helpers return null
 * when the query yields no row. Row maps are keyed by the column labels as the DBMS returns them.
 */
public interface LuiDbConn {
    /** First column of the first row; getRowCount tells "no row" from a NULL value. */
    String getSelectResult(String sql) throws SQLException;
    /** Same, reading at most n rows. */
    String getSelectResult(String sql, int n) throws SQLException;
    /** Rows produced by the last query of this connection. */
    int getRowCount();
    /**
     * Values of the first row in select order.
     */
    ArrayList<String> getSelectFirstRowValList(String sql) throws SQLException;
    /**
     * The first row keyed by column label.
     */
    LuiCollection_2 getSelectFirstRowValMap(String sql) throws SQLException;
    ArrayList<ArrayList<String>> getSelectAllRowsValList(String sql) throws SQLException;
    ArrayList<LuiCollection_2> getSelectAllRowsValMap(String sql) throws SQLException;
    /** Column 1 as key, column 2 as value, in row order. */
    LuiCollection_2 getSelectAllRowsTwoColsValMap(String sql) throws SQLException;
    /**
     * Rows changed, 0 for a statement that returns rows instead of a count.
     */
    int executeDML(String sql) throws SQLException;
    /** Runs sql without waiting on locks: ["success", count], or [other, message] on a lock conflict. */
    ArrayList<String> executeIfNoLocks(String sql) throws SQLException;
    /** Row-lock statements for the row of mainQuery that keyCols (alias, value, tableAlias) select. */
    ArrayList<String> select4update(String mainQuery, ArrayList<ColInfo> keyCols) throws SQLException;
    /** Opens a cursor that stays open on this connection; its id is above 0. */
    Integer CursorOpen(String sql) throws SQLException;
    /**
     * Moves to the next row, false once past the last; call it once before the first CursorGetRow.
     */
    boolean CursorNextRow(Integer c) throws SQLException;
    /** The current row, without advancing. */
    ArrayList<String> CursorGetRow(Integer c) throws SQLException;
    int CursorGetCols(Integer c) throws SQLException;
    ArrayList<ColInfo> CursorGetColsInfo(Integer c) throws SQLException;
    /**
     * False for null or an id that is not open.
     */
    boolean CursorisOpen(Integer c) throws SQLException;
    void CursorClose(Integer c) throws SQLException;
    void savepoint(String name) throws SQLException;
    /** False when the savepoint does not exist. */
    boolean rollbackToSavepoint(String name) throws SQLException;
    void rollback() throws SQLException;
    String getDBvendor();
    /** Select-list expression of an offset column, null when paging uses an offset clause. */
    String getOffsetColumn(String alias) throws SQLException;
    /**
     * Returns query with paging added that skips skipRows rows.
     */
    String setOffsetClause(String query, String offsetAlias, String hint, int skipRows) throws SQLException;
    String getColumnSQLClause(String column, String luiDataType, String dfltLuiType, String format) throws SQLException;
    /** SQL listing tables as SCHEMA, TABLE_NAME, TABLE_TYPE, COMMENTS. */
    String getQuery4Table() throws SQLException;
    /** SQL listing the columns of table as NAME, DATA_TYPE, CMNT, PK, NULLABLE. */
    String getQuery4Column(String table) throws SQLException;
    void setLocale(String locale) throws SQLException;
    void setSessionInfo(String info) throws SQLException;
    /**
     * The underlying JDBC connection, used for commit and close.
     */
    Connection getConnection() throws SQLException;
}
