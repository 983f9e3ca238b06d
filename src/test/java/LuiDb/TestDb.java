/*
 * Reads the test database URL, user and password from system properties, falling back to a local
 * PostgreSQL database, and builds LuiDbConnectPool instances on them for a chosen schema and
 * auto-commit mode.
 */
package LuiDb;

/** Connection parameters of the test database: system properties lui.test.url, lui.test.user, lui.test.password. */
public final class TestDb {
    public static final String URL = System.getProperty("lui.test.url", "jdbc:postgresql://localhost:5432/lui");
    public static final String USER = System.getProperty("lui.test.user", "lui");
    public static final String PASSWORD = System.getProperty("lui.test.password", "lui");

    private TestDb() {
    }

    public static LuiDbConnectPool pool(String schema, boolean autoCommit) {
        return new LuiDbConnectPool(URL, USER, PASSWORD, schema, autoCommit, false, "LUI test");
    }
}
