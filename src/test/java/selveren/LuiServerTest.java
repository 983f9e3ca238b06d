/*
 * Base for test classes that share one LuiTestServer, started once before and shut down once after
 * all tests of the subclass. exampleForm finds a form by its FormID among the seances that run the
 * EXAMPLE application.
 */
package selveren;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** A test class whose tests share one LuiTestServer. */
abstract class LuiServerTest {
	static LuiTestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new LuiTestServer();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/** The form pFormID of an EXAMPLE application that a seance of the server runs (null when none). */
	static LuiAppForm exampleForm(String pFormID) {
		for (LuiSeance s : server.srv.getSeances())
			if (s.getApplication() != null && s.getApplication().forms.containsKey(pFormID) && s.getApplication().code.equals("EXAMPLE")) return s.getApplication().forms.get(pFormID);
		return null;
	}
}
