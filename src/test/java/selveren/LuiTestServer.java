/*
 * Builds a fresh test environment. loadSchema drops schema lui and recreates it from the sql/
 * files. The constructor then starts LuiSrv on that database with the plug-ins under
 * target/plugins, starts a session dispatcher over its seances, and listens on a free local port.
 * Client connects to that port and trades one event line for one Command document, and event
 * builds such lines. URL, USER and PASSWORD can be overridden through system properties.
 */
package selveren;

import LuiDb.LuiDbConnectPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Test server: schema lui of database lui made anew from the sql/ files, and LuiSrv listening on a free port in-process
 * as Starter runs it.
 */
public class LuiTestServer implements AutoCloseable {
	public static final String URL = System.getProperty("lui.test.url", "jdbc:postgresql://localhost:5432/lui"),
		USER = System.getProperty("lui.test.user", "lui"), PASSWORD = System.getProperty("lui.test.password", "lui"), SCHEMA = "lui";
	static final String[] SQL_FILES = {"lui_schema.sql", "lui_base.sql", "example.sql"};

	public final LuiSrv srv;
	public final int port;

	public LuiTestServer() throws Exception {
		this("0");
	}

	/** The server with its async task dispatcher polling every pTaskDispatcherTimeOut ms ("0": none). */
	public LuiTestServer(String pTaskDispatcherTimeOut) throws Exception {
		loadSchema();
		// Application files go to target/appfiles; the path handed to the server ends with a
		// separator.
		File files = new File("target/appfiles");
		files.mkdirs();
		srv = new LuiSrv(new LuiDbConnectPool(URL, USER, PASSWORD, SCHEMA, true, false, "LUI MetaData Access"), "LUI", "target/plugins",
			Map.of("APP_FILES_PATH", files.getAbsolutePath() + File.separator, "LUI_SCHEMA", SCHEMA, "LUI_OWNER", USER), pTaskDispatcherTimeOut, "test");
		// The dispatcher watches the server's seance map. It pushes session errors to clients
		// without any request from them.
		new LuiSessionDispatcher(srv.mSeances, srv).start();
		port = freePort();
		srv.startTCPListener(null, port);
	}

	/** Drops schema lui and runs the files of SQL_FILES in their order. */
	public static void loadSchema() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			// cascade removes every object in the schema, so each load starts from an empty schema
			// and runs the files in array order.
			st.execute("drop schema if exists " + SCHEMA + " cascade");
			for (String f : SQL_FILES) st.execute(Files.readString(Path.of("sql", f)));
		}
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL, USER, PASSWORD);
	}

	public static int freePort() throws Exception {
		// Port 0 lets the system choose a free port. The socket is closed at once and only its
		// number is kept.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** An event line pName with FormID pForm (none when null) and the pairs of parameter name, value; a Context with ':' as a collection. */
	public static String event(String pName, String pForm, String... pPars) {
		// pPars must hold name and value pairs. A null pForm leaves the FormID parameter out.
		StringBuilder s = new StringBuilder("<E N=\"" + pName + "\">" + (pForm == null ? "" : "<P N=\"FormID\">" + pForm + "</P>"));
		for (int i = 0; i < pPars.length; i += 2)
			if (pPars[i].equals("Context") && pPars[i + 1].contains(":")) s.append("<P N=\"Context\" T=\"Collection\">").append(pPars[i + 1].replaceAll("([\\w-]+):([^;]*);", "<X>$1</X><V>$2</V>")).append("</P>");
			else s.append("<P N=\"").append(pPars[i]).append("\">").append(pPars[i + 1]).append("</P>");
		return s.append("</E>").toString();
	}

	public Client client() throws Exception {
		return new Client(new Socket("localhost", port));
	}

	@Override
	public void close() {
		srv.shutdown();
	}

	/** A client connection: one event line out, one Command document back. */
	public static class Client implements AutoCloseable {
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;

		Client(Socket pSocket) throws Exception {
			socket = pSocket;
			// A 30 s read timeout makes a missing reply fail the test instead of hanging it.
			socket.setSoTimeout(30000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Auto-flush on println sends each event line at once.
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		}

		public String send(String pEventLine) throws Exception {
			out.println(pEventLine);
			StringBuilder doc = new StringBuilder();
			// Skips blank lines before the document and stops at a closing </Command> or a
			// self-closed <Command .../>. If the server closes first, it returns what it read,
			// which may be empty.
			for (String l; (l = in.readLine()) != null; ) {
				if (doc.length() == 0 && l.isBlank()) continue;
				doc.append(l).append('\n');
				if (l.contains("</Command>") || l.matches(".*<Command[^>]*/>")) break;
			}
			return doc.toString();
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}
}
