/*
 * Drives the example application end to end through a test client and through the LuiApplication
 * object that Ex finds on the server. Each test checks the XML documents that come back and the
 * state left in the application, the file system and the database. Most tests open EX_TOOLS
 * through tools, send form events, then read properties, forms or SQL results directly. Ex, find
 * and sql come from LuiLongOpsTest, so these tests share its Open parameters, its web URL and its
 * session of user lui.
 */
package selveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static selveren.LuiLongOpsTest.find;
import static selveren.LuiLongOpsTest.sql;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;

import org.junit.jupiter.api.Test;

/** Integration on the example application: HOST, URL and APPLICATION, user connections, files, add-ons, editor helpers, audit log. */
class LuiIntegrationTest extends LuiServerTest {
	/**
	 * Opens EXAMPLE with EX_TOOLS as the initial form, so Ex.form is that form's FormID. pParams
	 * is appended after it: tools("EditAppCode:EXAMPLE;") sends
	 * INITIAL_FORM:EX_TOOLS;EditAppCode:EXAMPLE;.
	 */
	static LuiLongOpsTest.Ex tools(String pParams) throws Exception {
		return new LuiLongOpsTest.Ex(server, "INITIAL_FORM:EX_TOOLS;" + pParams);
	}

	@Test
	void hostRunsTheCommandInItsWorkingDirectoryWithoutASessionAndTheFormShowsItsResult() throws Exception {
		try (var c = server.client()) {
			// A bare client is used instead of Ex, so no LuiSession is created. The FormID is cut
			// out of the Open reply with the same pattern Ex uses.
			String f = find(c.send("<E N=\"Open\"><P N=\"Params\">APPCODE:EXAMPLE;LANG:ENG;INITIAL_FORM:EX_TOOLS;</P></E>"), "<C N=\"Form\">\\s*<P N=\"FormID\">(\\w+)<");
			String d = c.send(LuiTestServer.event("ButtonPressed", f, "Code", "ECHO"));
			// The echoed text must start with the absolute path of target/appfiles/EXAMPLE, which
			// is how the test sees the command's working directory. ECHO_CODE must show exit code
			// 0.
			assertTrue(LuiSessionTest.field(d, "ECHO_RESULT").contains("<P N=\"Show\">" + Path.of("target/appfiles/EXAMPLE").toAbsolutePath() + "‡hello</P>")
					&& LuiSessionTest.field(d, "ECHO_CODE").contains("<P N=\"Show\">0</P>"), d);
		}
	}

	@Test
	void hostEndsACommandThatWritesMoreThanThePipeHolds() throws Exception {
		try (LuiLongOpsTest.Ex g = tools("")) {
			// A first HOST call with WORD:hello runs EX_ECHO normally before its command text is
			// replaced by one that floods both streams.
			g.app.HOST("EX_ECHO", "WORD:hello;");
			// The shell writes 200000 bytes to standard output, then 200000 to standard error, and
			// only then writes big to out.txt. It reaches that last step only if both streams keep
			// being drained.
			g.app.forms.get("EX_ECHO.DEFAULT").setProperty("COMMAND_TEXT", "sh -c \"head -c 200000 /dev/zero; head -c 200000 /dev/zero >&2; echo big > out.txt\"");
			// The preemptive 20-second limit turns a hang into a failure. The expected return
			// value is the text the command left in out.txt.
			assertEquals("big", assertTimeoutPreemptively(Duration.ofSeconds(20), () -> g.app.HOST("EX_ECHO", "")));
			assertEquals("0", g.app.getProperty("LastHostResultCode"));
		}
	}

	@Test
	void urlActionsSendTheAddressAndAnApplicationActionOpensTheNamedApplication() throws Exception {
		try (LuiLongOpsTest.Ex g = tools("")) {
			String u = g.send("ButtonPressed", "Code", "SITE");
			// The URL command must carry the address, a _blank target and a numeric count
			// parameter. Only the shape of count is checked.
			assertTrue(u.matches("(?s).*<C N=\"URL\">\\s*<P N=\"Address\">https://example.org/items</P>\\s*<P N=\"Target\">_blank</P>\\s*<P N=\"Params\">count:\\d+;</P>.*"), u);
			// The LUI button answers with an Open event; its Params are cut out and replayed as a
			// real Open on the same client.
			String params = find(g.send("ButtonPressed", "Code", "LUI"), "<P N=\"EventCode\">Open</P>\\s*<P N=\"Params\">([^<]*)<");
			assertEquals("APPCODE:LUI;Lang:RUS;", params);
			String o = g.c.send("<E N=\"Open\"><P N=\"Params\">" + params + "</P></E>");
			assertTrue(o.contains("<P N=\"Title\">Сервер LUI</P>"), o);
		}
	}

	@Test
	void userConnectionsByPrefixAndFormConnectionInModesCAndP() throws Exception {
		try (LuiLongOpsTest.Ex g = tools("")) {
			// Encrypting the test password with the application's own crypter gives the value that
			// both dbPassword and the EX user connection's PWDC must hold.
			String pwd = g.app.crypter.encrypt(LuiTestServer.PASSWORD);
			assertEquals("lui|" + LuiTestServer.URL + "|" + pwd + "|" + pwd, g.app.getProperty("dbUser") + "|" + g.app.getProperty("dbURL") + "|"
					+ g.app.getProperty("dbPassword") + "|" + g.app.userDbConnections.get("EX").getPWDC());
			// Both expressions read application_name, one through connection EXP and one through
			// EX. They are joined by a bar and computed against this form's FormID.
			String r = g.app.parser.compute("{SQL:(EXP)select current_setting('application_name')}|{SQL:(EX)select current_setting('application_name')}",
					g.app.forms.get(g.form).properties.get("FormID"));
			// The EXP side must carry LUI;EXAMPLE;ENG;lui, the session id and the session's name.
			// The EX side must not start with LUI;.
			assertTrue(r.startsWith("LUI;EXAMPLE;ENG;lui;" + g.app.luiSession.id + ";Example session|") && !r.contains("|LUI;"), r);
		}
	}

	@Test
	void theApplicationDirectoryIsMadeAtOpenAndTheTmpDirPerSession() throws Exception {
		Path dir = Path.of("target/appfiles/EXAMPLE");
		// Deleting in reverse walk order removes children before their parent, so each directory
		// is empty when its turn comes. Failed deletes are ignored.
		if (Files.exists(dir)) try (var w = Files.walk(dir)) {
			w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		// Opening the application must recreate the directory just removed.
		try (LuiLongOpsTest.Ex g = tools("")) {
			assertTrue(Files.isDirectory(dir));
			String sid = g.app.luiSession.id, tmp = g.app.getProperty("TmpDir");
			// TmpDir is the absolute application directory plus lui, the session id and a trailing
			// slash.
			assertEquals(dir.toAbsolutePath() + "/lui/" + sid + "/", tmp);
			assertTrue(new File(tmp).isDirectory());
			assertEquals("http://web.example/lui/appfiles/EXAMPLE/lui/" + sid + "/", g.app.getProperty("TmpDirURL"));
		}
	}

	@Test
	void anAddonGivesTheListAnActionThatOpensItsFormWithTheKeysOfTheCurrentRow() throws Exception {
		try (LuiLongOpsTest.Ex g = new LuiLongOpsTest.Ex(server, "")) {
			// The Open reply must already list the note action with its caption, and the form must
			// hold an element named ADDON$NOTES.
			assertTrue(g.opened.contains("note:Notes of the item;</P>") && g.app.forms.get(g.form).elements.containsKey("ADDON$NOTES"), g.opened);
			g.send("Requery");
			// Row 3 is made current with its full context string, so the add-on receives that
			// row's keys.
			g.send("GotoCell", "RowNum", "3", "Column", "NAME", "Context", LuiGridTest.ROW3);
			g.send("ChangeMode");
			String d = g.send("ToolBarButton", "Name", "note");
			// The opened Notes form must show the key list ["3"], the id of the current row.
			assertTrue(d.contains("<P N=\"Title\">Notes</P>") && d.contains("<P N=\"Show\">[\"3\"]</P>"), d);
		}
	}

	@Test
	void editorHelpersDescribeTablesColumnsAndForms() throws Exception {
		try (LuiLongOpsTest.Ex g = tools("EditAppCode:EXAMPLE;")) {
			LuiApplication a = g.app;
			LuiAppForm f = a.forms.get(g.form);
			assertTrue(a.getTablesFromDTDBC2JSON().contains("{\"SCHEMA\":\"example\",\"TABLE_NAME\":\"item\",\"TABLE_TYPE\":\"BASE TABLE\",\"COMMENTS\":\"\",\"CONN\":\"EX\"}"));
			// In select i.name from item i, "select " takes positions 0 to 6 and the alias i sits
			// at 7, so cursor 8 is just after that alias.
			g.send("NewValue", "Field", "QUERY", "Value", "select i.name from item i", "StartCursor", "8", "EndCursor", "8", "IsCheckFormat", "Y");
			// The alias under the cursor must resolve to the table item.
			assertEquals("item", a.getTableAndAliasFromQueryEditor(f.elements.get("QUERY").getValue(), "8"));
			String cols = a.getColumnsFromDTDBC2JSON4Field(g.form, "QUERY");
			assertTrue(cols.startsWith("[{\"NAME\":\"id\",\"DATA_TYPE\":\"int4\",\"CMNT\":\"\",\"PK\":\"Y\",\"NULLABLE\":\"N\",\"CONN\":\"EX\",\"LUI_DATA_TYPE\":"), cols);
			assertEquals(cols, a.getColumnsFromDTDBC2JSON("item"));
			// Adding a reference inserts Echo at the stored cursor, right after the alias, which
			// gives iEcho.name.
			f.addRef("QUERY", "ECHO", "PROMPT");
			assertEquals("select iEcho.name from item i", f.elements.get("QUERY").getValue());
			assertEquals("\"a\\\"b\"", a.str2JSON("a\"b"));
			assertSame(f.elements.get("QUERY").properties.get("CAPTION"), a.findProperty(g.form + ".QUERY.CAPTION"));
			// getName4Report and getFullPath are joined by a bar; the full path begins with a
			// newline.
			assertEquals(g.form + " - Blank EX_TOOLS Window " + f.getVal("WindowID") + "|\nBlank: Tools", f.getName4Report() + "|" + f.getFullPath());
			assertEquals("Y", a.getEffectiveRight("UI_ELEMENT", "EX_TOOLS.ECHO", "RUN"));
			// Switching AppUser to guest must turn the same RUN right from Y to N.
			a.setProperty("AppUser", "guest");
			assertEquals("N", a.getEffectiveRight("UI_ELEMENT", "EX_TOOLS.ECHO", "RUN"));
		}
		try (LuiLongOpsTest.Ex g = new LuiLongOpsTest.Ex(server, "")) {
			// After F7Bar, the pattern typed for NAME must be read back from QBE row 1, with row 2
			// left empty.
			g.send("F7Bar");
			g.send("NewValue", "Field", "NAME", "Value", "%an%", "IsCheckFormat", "Y");
			assertEquals("%an%|", g.app.forms.get(g.form).getQBEfromCell(1, "NAME") + "|" + g.app.forms.get(g.form).getQBEfromCell(2, "NAME"));
		}
	}

	@Test
	void inDebugModeTheSessionLogsQueriesActionsLoadsAndErrorsAndF1F5ShowHelpAndDump() throws Exception {
		try (LuiLongOpsTest.Ex g = new LuiLongOpsTest.Ex(server, "DEBUG_MODE:Y;")) {
			g.send("Requery");
			g.send("GotoCell", "RowNum", "3", "Column", "NAME", "Context", LuiGridTest.ROW3);
			// DefaultAction on row 3 opens the edit form. g.form is switched to its FormID so that
			// the next events go there.
			g.form = find(g.send("DefaultAction"), "<C N=\"Form\">\\s*<P N=\"FormID\">(\\w+)<");
			// Emptying NAME and then pressing SAVE is the step this test relies on for the ERROR
			// entry in the log.
			g.send("NewValue", "Field", "NAME", "Value", "", "IsCheckFormat", "Y");
			g.send("ButtonPressed", "Code", "SAVE");
			// Only this session's log rows are read, as a comma-joined list of distinct event
			// types.
			assertEquals("ACTION,ERROR,MAIN_QUERY,ON_LOAD", sql("select string_agg(distinct event_type, ',') from lui.lui_t_session_log where session_id=" + g.app.luiSession.id));
			String h = g.send("F1Bar");
			// F1 help must describe the path from the list row, through the Edit action, to the
			// Item blank.
			assertTrue(h.contains("<P N=\"Text\">List: Items, Id = 3;‡At row where Id = 3;‡Action: \"Edit\";‡Blank: Item</P>"), h);
			assertTrue(g.send("F5Bar").contains("Memory Dump EXAMPLE"));
		}
		try (LuiLongOpsTest.Ex g = new LuiLongOpsTest.Ex(server, "DumpKeyDisable:Y;")) {
			// With DumpKeyDisable:Y, F5 must no longer return a memory dump.
			assertFalse(g.send("F5Bar").contains("Memory Dump"));
		}
	}
}
