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
}
