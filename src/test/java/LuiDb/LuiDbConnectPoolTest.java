/*
 * Runs LuiDbConnect and LuiDbConnectPool against a live PostgreSQL database reached through
 * TestDb, in a schema created for the run and dropped at the end. Two pools share the schema: ac
 * for work that commits per statement, tx for connections whose transactions the tests commit or
 * roll back, which lets one connection hold locks another then meets. Each test frees its
 * connections in finally and rolls back tx work, so t keeps its three rows across tests.
 */
package LuiDb;

import static org.junit.jupiter.api.Assertions.*;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LuiDbConnectPoolTest {
    static final String S = "lui_db_test";
    static LuiDbConnectPool ac, tx;

    static LuiDbConn get(LuiDbConnectPool p) throws SQLException {
        // Null context values are stored as "" by setConfig.
        return p.GetFree(null, null, null, null, null);
    }

    @BeforeAll
    static void setUp() throws SQLException {
        ac = TestDb.pool(S, true);
        tx = TestDb.pool(S, false);
        LuiDbConn c = get(ac);
        c.executeDML("drop schema if exists " + S + " cascade");
        c.executeDML("create schema " + S);
        c.executeDML("create table " + S + ".t(id int primary key, name text, note text)");
        // Unqualified t resolves because each connection's search_path starts with S; note holds
        // NULL, '' and 'x' so tests can tell NULL from empty.
        c.executeDML("insert into t values (1,'a',null),(2,'b',''),(3,'c','x')");
        ac.SetFree(c);
    }

    @AfterAll
    static void tearDown() throws SQLException {
        get(ac).executeDML("drop schema " + S + " cascade");
        ac.DisconnectAll();
        tx.DisconnectAll();
    }

    @Test
    void queriesGiveNullForNoRowAndRowsByLabel() throws SQLException {
        LuiDbConn c = get(ac);
        try {
            assertNull(c.getSelectResult("select name from t where id=0"));
            // No row gives count 0, while the next query returns null with count 1 because note is
            // NULL.
            assertEquals(0, c.getRowCount());
            assertNull(c.getSelectResult("select note from t where id=1"));
            assertEquals(1, c.getRowCount());
            assertEquals("", c.getSelectResult("select note from t where id=2"));
            // Only one row is read, so order by id desc yields c.
            assertEquals("c", c.getSelectResult("select name from t order by id desc", 1));
            String none = "select * from t where id=0";
            assertNull(c.getSelectFirstRowValList(none));
            assertNull(c.getSelectFirstRowValMap(none));
            assertNull(c.getSelectAllRowsValList(none));
            assertNull(c.getSelectAllRowsValMap(none));
            assertNull(c.getSelectAllRowsTwoColsValMap(none));
            assertEquals(Arrays.asList("1", "a", null), c.getSelectFirstRowValList("select * from t order by id"));
            // PostgreSQL folds the unquoted label to lowercase, the quoted NAME keeps its case.
            assertEquals("[id, NAME]", c.getSelectFirstRowValMap("select id, name \"NAME\" from t").keySet().toString());
            assertNull(c.getSelectAllRowsValList("select * from t order by id").get(0).get(2));
            assertEquals("c", c.getSelectAllRowsValMap("select * from t order by id").get(2).get("name"));
            assertEquals("a:1;b:2;c:3;", c.getSelectAllRowsTwoColsValMap("select name, id from t order by id").toString());
            // Both rows count as updated even though no value changes.
            assertEquals(2, c.executeDML("update t set note=note where id<3"));
        } finally {
            ac.SetFree(c);
        }
    }

    @Test
    void cursorPagesAcrossCommitsUntilClosed() throws SQLException {
        LuiDbConn c = get(tx);
        try {
            Integer k = c.CursorOpen("select id \"ID\", name from t order by id");
            assertTrue(k > 0 && c.CursorisOpen(k));
            assertFalse(c.CursorisOpen(0));
            assertEquals(2, c.CursorGetCols(k));
            ColInfo ci = c.CursorGetColsInfo(k).get(0);
            assertEquals("ID", ci.alias);
            assertEquals("int4", ci.columnTypeName);
            assertEquals(Types.INTEGER, ci.columnType);
            assertTrue(c.CursorNextRow(k));
            // Committing mid-scan does not affect the cursor because its rows were read at open.
            c.getConnection().commit();
            assertEquals("1", c.CursorGetRow(k).get(0));
            // Reading twice returns the same row; only CursorNextRow advances.
            assertEquals("1", c.CursorGetRow(k).get(0));
            assertTrue(c.CursorNextRow(k) && c.CursorNextRow(k));
            assertEquals("c", c.CursorGetRow(k).get(1));
            // After the third row the cursor reports the end.
            assertFalse(c.CursorNextRow(k));
            c.CursorClose(k);
            assertFalse(c.CursorisOpen(k));
            // offset 2 skips ids 1 and 2, so the first row is 3.
            Integer p = c.CursorOpen(c.setOffsetClause("select id from t order by id", "off$set", null, 2));
            assertTrue(c.CursorNextRow(p));
            assertEquals("3", c.CursorGetRow(p).get(0));
        } finally {
            tx.SetFree(c);
        }
    }

    @Test
    void executeIfNoLocksReportsRowLockedByAnotherConnection() throws SQLException {
        LuiDbConn holder = get(tx), c = get(ac), t2 = get(tx);
        try {
            String timeout = c.getSelectResult("show lock_timeout");
            // holder's uncommitted update keeps id 1 locked until its rollback in finally.
            holder.executeDML("update t set note='held' where id=1");
            ColInfo k = new ColInfo();
            k.alias = "ID";
            // The value carries its own operator, as select4update expects.
            k.value = "='1'";
            ArrayList<ColInfo> key = new ArrayList<>(List.of(k));
            String mq = "select t.id \"ID\", t.name \"NAME\" from t";
            // Without a table alias the whole subquery is locked nowait, which fails at once on id
            // 1.
            ArrayList<String> r = c.executeIfNoLocks(c.select4update(mq, key).get(0));
            assertNotEquals("success", r.get(0));
            assertTrue(r.get(1).contains("lock"), r.get(1));
            k.value = "='2'";
            k.tableAlias = "t";
            // Row 2 is not locked and the table alias puts "for update of t" inside the subquery,
            // so one row is read.
            assertEquals(List.of("success", "1"), c.executeIfNoLocks(c.select4update(mq, key).get(0)));
            // A plain update waits at most the 100 ms timeout and is reported as locked.
            assertNotEquals("success", c.executeIfNoLocks("update t set name=name where id=1").get(0));
            // lock_timeout is back to its earlier value after the locked attempts.
            assertEquals(timeout, c.getSelectResult("show lock_timeout"));
            assertNotEquals("success", t2.executeIfNoLocks("update t set name=name where id=1").get(0));
            // The savepoint rollback left t2's transaction usable, and holder's change is not
            // visible to it.
            assertEquals("a", t2.getSelectResult("select name from t where id=1"));
        } finally {
            holder.rollback();
            t2.rollback();
            tx.SetFree(holder);
            tx.SetFree(t2);
            ac.SetFree(c);
        }
    }

    @Test
    void rollsBackToSavepointOrWhole() throws SQLException {
        LuiDbConn c = get(tx);
        try {
            c.executeDML("insert into t values (10,'x',null)");
            // The quotes are part of the name because savepoint passes it as given.
            c.savepoint("\"FRM1\"");
            c.executeDML("insert into t values (11,'y',null)");
            assertTrue(c.rollbackToSavepoint("\"FRM1\""));
            // Only row 10, inserted before the savepoint, remains.
            assertEquals("1", c.getSelectResult("select count(*) from t where id>=10"));
            // An unknown savepoint gives false rather than an exception.
            assertFalse(c.rollbackToSavepoint("\"FRM2\""));
            c.rollback();
            // The full rollback also removes row 10.
            assertEquals("0", c.getSelectResult("select count(*) from t where id>=10"));
        } finally {
            c.rollback();
            tx.SetFree(c);
        }
    }

    @Test
    void getFreeAppliesContextThatOutlivesRollback() throws SQLException {
        LuiDbConn c = tx.GetFree("ru_RU", "RUS", "APP", "42", null);
        try {
            // The null user reads as ""; current_setting with true returns NULL for a missing
            // setting instead of failing.
            assertEquals(List.of("ru_RU", "RUS", "APP", "42", ""), c.getSelectFirstRowValList("select current_setting('lui.locale', true),"
                + " current_setting('lui.lang', true), current_setting('lui.app', true), current_setting('lui.session_id', true), current_setting('lui.user', true)"));
            c.rollback();
            // The context survives rollback because GetFree committed it on an idle connection.
            assertEquals("RUS", c.getSelectResult("select current_setting('lui.lang', true)"));
            assertEquals(S, c.getSelectResult("select current_schema()"));
        } finally {
            tx.SetFree(c);
        }
    }

    @Test
    void secondSetFreeIsIgnoredAndShutdownStopsGetFree() throws SQLException {
        LuiDbConnectPool p = TestDb.pool(S, true);
        LuiDbConn a = get(p);
        p.SetFree(a);
        // The repeated and null SetFree calls are ignored, so a is on the free stack once and b2
        // has to be a new connection.
        p.SetFree(a);
        p.SetFree(null);
        LuiDbConn b1 = get(p), b2 = get(p);
        assertNotSame(b1, b2);
        p.setShutdown();
        // After setShutdown, GetFree returns null.
        assertNull(get(p));
        p.DisconnectAll();
        // DisconnectAll closed both connections although they were never freed.
        assertTrue(b1.getConnection().isClosed() && b2.getConnection().isClosed());
    }

    @Test
    void wrongPasswordFailsFromGetFree() {
        LuiDbConnectPool p = new LuiDbConnectPool(TestDb.URL, TestDb.USER, "wrong", S, true, false, "LUI test");
        // Connections open on demand, so the bad password shows up as SQLSTATE 28P01 from GetFree.
        assertEquals("28P01", assertThrows(SQLException.class, () -> get(p)).getSQLState());
    }
}
