/*
 * Runs the server's start program in a separate JVM, using the current java command, class path
 * and config file, and checks its exit code and startup output. Each test reloads the schema first
 * because the database is shared with other test classes. The test that drops a table reloads the
 * schema again in finally.
 */
package selveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LuiStartTest {

	static Process starter(String... pArgs) throws Exception {
		// Falls back to java on the path when the current command is unknown. The extra arguments
		// follow --config so that they can override the file.
		List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"), "-cp",
			System.getProperty("java.class.path"), "ru.vellabex.tlc.lui.Starter", "--config", "SelveRen.cfg"));
		cmd.addAll(List.of(pArgs));
		// Error output is merged into standard output so that one reader sees every startup line.
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	@Test
	void aSchemaLackingAMetadataTableEndsTheStartWithCode22() throws Exception {
		LuiTestServer.loadSchema();
		try (Connection c = LuiTestServer.connect()) {
			// Without lui_t_plugin the start must stop with exit code 22.
			c.createStatement().execute("drop table lui.lui_t_plugin");
		}
		try {
			Process p = starter("--listen", String.valueOf(LuiTestServer.freePort()));
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(22, p.exitValue());
		} finally {
			LuiTestServer.loadSchema();
		}
	}

	@Test
	void theFullSchemaStartsTheServerWithTheCommandLineOverridingTheFile() throws Exception {
		LuiTestServer.loadSchema();
		String port = String.valueOf(LuiTestServer.freePort());
		Path pid = Path.of("target", "lui-test.pid");
		Process p = starter("--debug", "--listen", port, "--pidfile", pid.toString());
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			StringBuilder out = new StringBuilder();
			String l;
			while ((l = r.readLine()) != null && !l.startsWith("Listening on ")) out.append(l).append('\n');
			// The line shows null as the host and the port from --listen. The debug output before
			// it echoes the listen option and the loading of the JS plug-in.
			assertEquals("Listening on null:" + port, l, out.toString());
			assertTrue(out.toString().contains(" \"listen\":\"" + port + "\"") && out.toString().contains("\tPlugin: JS: LuiStdPlugins.JSPlugin OK"), out.toString());
			// The pid file written by the process holds its process id.
			assertEquals(p.pid() + "", Files.readString(pid).trim());
		} finally {
			p.destroy();
			p.waitFor(30, TimeUnit.SECONDS);
		}
	}
}
