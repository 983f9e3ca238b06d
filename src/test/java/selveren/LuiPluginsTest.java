/*
 * Drives the parser and plug-ins of one LUI application opened through a real socket client of an
 * in-process LuiTestServer. open runs once before all tests: it sends an Open event, then takes
 * the application of the first seance and that application's form. Every test then changes this
 * same app and frm in place, so state such as the WELCOME value, the PT_ properties and the table
 * pt_t carries over from test to test. compute feeds a text to the parser in the context of the
 * form's FormID entry. stop closes the client before the server.
 */
package selveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CalroZo.LuiException;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The stand-in plug-ins (stubs/plugins) through the parser of application LUI opened by the server. */
class LuiPluginsTest {
	/**
	 * These are set once by open and shared by every test, so a change made through frm or app
	 * stays for the tests that run after it.
	 */
	static LuiTestServer server;
	static LuiTestServer.Client client;
	static LuiApplication app;
	static LuiAppForm frm;

	@BeforeAll
	static void open() throws Exception {
		server = new LuiTestServer();
		client = server.client();
		client.send("<E N=\"Open\"><P N=\"AppCode\">LUI</P><P N=\"Lang\">ENG</P></E>");
		// At this point the only seance is the one created by the Open above, so the first seance
		// is this client's. Its application is ready because send waits for the Command reply.
		app = server.srv.getSeances().iterator().next().getApplication();
		frm = app.getForm();
	}

	@AfterAll
	static void stop() throws Exception {
		client.close();
		server.close();
	}

	/**
	 * Expands every {...} reference in pText, passing the form's FormID entry as the context in
	 * which references such as F:WELCOME resolve.
	 */
	static String compute(String pText) throws Exception {
		return app.parser.compute(pText, frm.properties.get("FormID"));
	}

	@Test
	void jsComputesRunsProgramsAndSetsFieldsThroughTheAppEngine() throws Exception {
		assertSame(app.JSengine, app.commandWriter.JSengine);
		// A JS reference renders the value of its expression: 1+1 and 0.5*4 both render as 2, and
		// an assignment yields the empty string, giving 2|2|.
		assertEquals("2|2|", compute("{JS:1+1}|{JS:0.5*4}|{JS:var x=1}"));
		// execute runs several commands separated by a blank line. The SQL step runs first, then
		// the JS step sets PT_RAN through the App object.
		app.parser.execute("SQL:select 1\n\nJS:App.setProperty('PT_RAN','y')", frm.properties.get("FormID"));
		assertEquals("y", app.getProperty("PT_RAN"));
		// Assigning to a name that equals an element code sets that element's value, here WELCOME.
		app.parser.execute("JS:WELCOME=\"it's\"", frm.properties.get("FormID"));
		assertEquals("it's", frm.elements.get("WELCOME").getValue());
		// {F:WELCOME} is substituted before the JS runs. The value it's contains a single quote,
		// yet both the single-quoted and the double-quoted literal produce it's, so the inserted
		// value keeps each JS literal valid.
		assertEquals("it's|it's", compute("{JS:'{F:WELCOME}'+\"|\"+\"{F:WELCOME}\"}"));
		assertThrows(LuiException.class, () -> compute("{JS:no such thing}"));
		// A failing SQL command run from inside JS surfaces with the same code LUI-00034 that a
		// direct SQL division by zero gives.
		assertEquals("LUI-00034", assertThrows(LuiException.class, () -> app.parser.execute("JS:App.parser.execute('SQL:select 1/0',null)", frm.properties.get("FormID"))).getCode());
	}

	@Test
	void anActionAsksItsQuestionAndRunsItsJsProgramOnYes() throws Exception {
		// Adds an ACTION element named Act to frm. Its QUESTION makes a press ask first, and
		// PROC_INITIALLY holds the JS to run on Yes.
		LuiAppElement a = frm.addElement("PT_ACT", "ACTION", null, "Act", "Form");
		a.addProperty("QUESTION", "Run it?");
		a.addProperty("PROMPT", "Go ");
		// {Property:PROMPT} reads the PROMPT of the action element itself, so a Yes answer stores
		// Go yes.
		a.addProperty("PROC_INITIALLY", "JS:App.setProperty('PT_ANSWERED','{Property:PROMPT}'+'yes')");
		String press = "<E N=\"ButtonPressed\"><P N=\"FormID\">" + frm.getFormID() + "</P><P N=\"Code\">PT_ACT</P></E>";
		String ask = client.send(press);
		assertTrue(ask.contains("<P N=\"Type\">Question</P>") && ask.contains("<P N=\"Text\">Run it?</P>")
				&& ask.contains("<P N=\"Variants\">Y:Yes;N:No;</P>"), ask);
		// Answering N must leave the program unrun, so PT_ANSWERED reads as the empty string.
		client.send("<E N=\"Answer\"><P N=\"Value\">N</P></E>");
		assertEquals("", app.getProperty("PT_ANSWERED"));
		// The question is asked on each press, so the button is pressed again before answering Y.
		client.send(press);
		client.send("<E N=\"Answer\"><P N=\"Value\">Y</P></E>");
		assertEquals("Go yes", app.getProperty("PT_ANSWERED"));
	}

	@Test
	void aPluginOfTheApplicationFromLuiTPluginRunsInItsApplication() throws Exception {
		// Registers the NLS plug-in class from the jar under target/plugins as code EX_NLS for the
		// EXAMPLE application only. The finally block deletes the row so later tests do not see
		// it.
		LuiSessionTest.sql("insert into lui.lui_t_plugin (app_code, code, filename, classname, is_interactive) values ('EXAMPLE', 'EX_NLS', 'target/plugins/LuiStdPlugins.jar', 'LuiStdPlugins.NLSPlugin', 'N')");
		try (LuiTestServer.Client c = server.client()) {
			c.send("<E N=\"Open\"><P N=\"AppCode\">EXAMPLE</P><P N=\"Lang\">ENG</P></E>");
			// Several seances exist by now, some of them without an application, so the one
			// running EXAMPLE is picked by its code rather than by position.
			LuiApplication ex = server.srv.getSeances().stream().map(LuiSeance::getApplication).filter(a -> a != null && a.code.equals("EXAMPLE")).findFirst().get();
			// The plug-in code EX_NLS serves as the reference prefix; with ENG as the language it
			// picks Yes.
			assertEquals("Yes", ex.parser.compute("{EX_NLS:RUS:Да;ENG:Yes;}", ex.getForm().properties.get("FormID")));
		} finally {
			LuiSessionTest.sql("delete from lui.lui_t_plugin where code='EX_NLS'");
		}
	}

	@Test
	void propertyReadersAreRecomputedWhenTheirSourceChanges() throws Exception {
		frm.addProperty("PT_A", "x");
		// {Property:X} and {P:X} read the same property; PT_B is computed from PT_A.
		frm.addProperty("PT_B", "{Property:PT_A}/{P:PT_A}");
		assertEquals("x/x", frm.getProperty("PT_B"));
		// Changing the source must change the dependent value at the next read instead of keeping
		// the x computed before.
		frm.setProperty("PT_A", "y");
		assertEquals("y/y", frm.getProperty("PT_B"));
		LuiAppElement el = frm.elements.get("WELCOME");
		// Reads three other scopes: the form property PT_A, the CAPTION of element WELCOME, and
		// the application value Var FormID.
		el.addProperty("PT_C", "{FormProperty:PT_A}|{ElementProperty:WELCOME.CAPTION}|{ApplicationProperty:Var FormID}");
		assertEquals("y|Welcome|" + frm.getFormID(), el.getProperty("PT_C"));
		el.addProperty("PT_SRC", "1");
		// A RENOVATION property drives the element's value. findDependency registers PT_SRC as its
		// source and sets is_depends; only after that does setting PT_SRC to 2 reach the element
		// value.
		LuiAppProp ren = el.addProperty("RENOVATION", "{Property:PT_SRC}");
		app.parser.findDependency(ren.getNonCompValue(), ren);
		assertTrue(ren.is_depends);
		el.setProperty("PT_SRC", "2");
		assertEquals("2", el.getValue());
	}

	@Test
	void fieldsAndSqlKeepQuotesOfTheValue() throws Exception {
		frm.elements.get("WELCOME").setValue("O'Brien", false, "N", false);
		// F, Field and Column give the raw value, and Param:POSITION$ reads a parameter of the
		// form. F2SQL gives an SQL literal with the quote doubled. A reference to an unknown field
		// stays unexpanded as {F:NOPE}.
		assertEquals("O'Brien|O'Brien|O'Brien|WorkCenter|'O''Brien'|{F:NOPE}",
				compute("{F:WELCOME}|{Field:WELCOME}|{Column:WELCOME}|{Param:POSITION$}|{F2SQL:WELCOME}|{F:NOPE}"));
		// The hand-quoted '{F:WELCOME}' and F2SQL both return O'Brien, so a plain F reference
		// inside SQL text is escaped as well.
		assertEquals("O'Brien|O'Brien", compute("{SQL:select '{F:WELCOME}'}|{SQL:select {F2SQL:WELCOME}}"));
		// Two statements separated by a semicolon run in one SQL command. The table pt_t remains
		// for the rest of the class.
		app.parser.execute("SQL:create table pt_t(x text);insert into pt_t values ('a')", frm.properties.get("FormID"));
		// A query that returns no row yields the empty string.
		assertEquals("a|", compute("{SQL:select x from pt_t}|{SQL:select x from pt_t where false}"));
		LuiException ex = assertThrows(LuiException.class, () -> app.parser.execute("SQL:select 1/0", frm.properties.get("FormID")));
		assertEquals("LUI-00034", ex.getCode());
	}

	@Test
	void nlsDecrAndDbConnectOpenAUserConnection() throws Exception {
		// NLS picks the entry for the current language, ENG. A language given in parentheses
		// first, (RUS), selects that language instead.
		assertEquals("Yes|Да", compute("{NLS:RUS:Да;ENG:Yes;}|{NLS:(RUS)RUS:Да;ENG:Yes;}"));
		String pwd = app.crypter.encrypt(LuiTestServer.PASSWORD);
		// With decr off, DECR returns its argument unchanged. With decr on, it decrypts, as the
		// working connection below shows.
		app.decr = false;
		assertEquals(pwd, compute("{DECR:" + pwd + "}"));
		app.decr = true;
		// A DBConnect description named PT. Executing it through the property opens a connection
		// under that name, which {SQL:(PT)...} then uses, so current_user is the test user.
		LuiAppProp p = app.addProperty("PT_CONN", "DBConnect:PT;NAME:Test;MODE:C;USERNAME:" + LuiTestServer.USER + ";PASSWORD:{DECR:" + pwd
				+ "};URL:" + LuiTestServer.URL + ";SCHEMA:lui;");
		app.parser.execute(app.getProperty("PT_CONN"), p);
		assertEquals(LuiTestServer.USER, compute("{SQL:(PT)select current_user}"));
	}

	@Test
	void aGridFormCountsItsSelectedRowsAndTheSessionHasATmpDir() throws Exception {
		// A grid form built from LIST_TEMPLATE with configuration DEFAULT starts with no selected
		// rows.
		LuiAppForm grid = app.addForm(null, "LIST_TEMPLATE", null);
		grid.setProperty("ConfigCode", "DEFAULT");
		grid.load("LUI", "");
		assertEquals("0", grid.getProperty("CountSelected"));
		// Sets the application's FormID value back to frm's id and removes the grid, leaving the
		// shared app with frm as its form for later tests.
		app.setVal("FormID", frm.getFormID());
		app.removeForm(grid.getFormID());
		// Creating a session sets app.luiSession and the TmpDir property: an existing directory
		// whose path ends in LUI, the session id and a separator.
		new LuiSession(app, "LUI");
		String tmp = app.getProperty("TmpDir");
		assertTrue(tmp.endsWith(File.separator + "LUI" + File.separator + app.luiSession.id + File.separator) && new File(tmp).isDirectory(), tmp);
	}

	@Test
	void f1ShowsHelpAndF5TheMemoryDump() throws Exception {
		// F1 answers with a Help window titled LUI server. F5 answers with a memory dump that
		// lists frm by id followed by LUI_START: and contains no Fail.
		String help = client.send("<E N=\"F1Bar\"><P N=\"FormID\">" + frm.getFormID() + "</P></E>");
		assertTrue(help.contains("<W N=\"Help\">") && help.contains("<P N=\"Title\">LUI server</P>"), help);
		String dump = client.send("<E N=\"F5Bar\"><P N=\"FormID\">" + frm.getFormID() + "</P></E>");
		assertTrue(dump.contains("<P N=\"Title\">Memory Dump LUI</P>") && dump.contains(frm.getFormID() + " LUI_START: "), dump);
		assertFalse(dump.contains("Fail"), dump);
	}
}
