/*
 * Runs the EXAMPLE application over socket clients of the shared server and checks log-on, rights,
 * the session lifecycle, language choice, messages between clients, error reporting, in-process
 * embedding and the end of the starter process. Ex wraps one client and tracks the FormID of the
 * form it opened last, so send addresses each event there; open pulls that id out of a reply. sql
 * runs a statement on its own database connection, reading or changing the session tables without
 * going through the server. SESSION selects the newest open session, which right after a log-on is
 * that client's.
 */
package selveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CalroZo.LuiException;

import LuiDb.LuiDbConnectPool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Log-on, rights, session expiry, log-off, language, messages between clients, errors, embedding and shutdown (EXAMPLE). */
class LuiSessionTest extends LuiServerTest {
	/** A client of EXAMPLE: form is the FormID of the last form opened. */
	static class Ex implements AutoCloseable {
		/**
		 * c is the connection and first is the FormID of the form Open returned, kept so a test
		 * can go back to it. doc is the last reply.
		 */
		final LuiTestServer.Client c;
		final String first;
		String form, doc;

		/** Opens EXAMPLE with Params APPCODE:EXAMPLE;pParams and the parameters pOpen (ClientID, MsgPort). */
		Ex(String pParams, String pOpen) throws Exception {
			c = server.client();
			// The reply to Open must contain a Form command; the pattern \w+ accepts any form
			// type.
			open("\\w+", doc = c.send("<E N=\"Open\"><P N=\"Params\">APPCODE:EXAMPLE;" + pParams + "</P>" + pOpen + "</E>"));
			first = form;
		}

		/** Opens EX_LOGON and logs on; form is EX_ITEMS then. */
		static Ex logOn(String pUser, String pPassword, String pParams, String pOpen) throws Exception {
			Ex x = new Ex("INITIAL_FORM:EX_LOGON;" + pParams, pOpen);
			// NewValue events fill the log-on form. LOGON must open a List form, otherwise open
			// fails the test.
			x.send("NewValue", "Field", "USER_NAME", "Value", pUser);
			x.send("NewValue", "Field", "PASSWORD", "Value", pPassword);
			x.open("List", x.send("ButtonPressed", "Code", "LOGON"));
			return x;
		}

		String send(String pName, String... pPars) throws Exception {
			// Each event is addressed to the current form, and the reply replaces doc.
			return doc = c.send(LuiTestServer.event(pName, form, pPars));
		}

		void open(String pType, String pDoc) {
			// Finds the first Form command whose Type begins with pType and takes its FormID. When
			// there is none, the assertion shows the whole document.
			Matcher m = Pattern.compile("<C N=\"Form\">\\s*<P N=\"FormID\">(\\w+)</P>\\s*<P N=\"Type\">" + pType).matcher(pDoc);
			assertTrue(m.find(), pDoc);
			form = m.group(1);
		}

		/** Opens EX_ITEM on the row of Cherry of EX_ITEMS. */
		String edit() throws Exception {
			// Requery loads the rows. GotoCell then moves to row 3, which the context ID 3 and
			// NAME Cherry identify, and DefaultAction opens EX_ITEM as a Blanc form that becomes
			// the current form.
			send("Requery");
			c.send("<E N=\"GotoCell\"><P N=\"FormID\">" + form + "</P><P N=\"RowNum\">3</P><P N=\"Context\" T=\"Collection\"><X>ID</X><V>3</V><X>NAME</X><V>Cherry</V></P></E>");
			open("Blanc", send("DefaultAction"));
			return doc;
		}

		/** The next document the server writes without a request; null at the end of the connection. */
		String next() throws Exception {
			// Reads lines until one closes a Command, skipping blank lines before the document.
			// Lines are joined without separators because callers only check what the text
			// contains.
			StringBuilder d = new StringBuilder();
			for (String l; (l = c.in.readLine()) != null; ) {
				if (d.length() == 0 && l.isBlank()) continue;
				if (d.append(l).toString().contains("</Command>")) return d.toString();
			}
			return null;
		}

		@Override
		public void close() throws Exception {
			c.close();
		}
	}

	/**
	 * Opens a new connection for each call and returns the first column of the first row. It
	 * returns null when the statement yields no result set or no row.
	 */
	static String sql(String pQuery) throws Exception {
		try (var c = LuiTestServer.connect(); var st = c.createStatement()) {
			if (!st.execute(pQuery)) return null;
			var rs = st.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static String field(String pDoc, String pCode) {
		// DOTALL with the lazy .*? captures the Field or Button command for pCode up to its first
		// </C>. The empty string means the element was not sent at all, as with a button that
		// rights hide.
		Matcher m = Pattern.compile("<C N=\"(Field|Button)\">\\s*<P N=\"Code\">" + pCode + "</P>.*?</C>", Pattern.DOTALL).matcher(pDoc);
		return m.find() ? m.group() : "";
	}

	/**
	 * ClientID and MsgPort tell the server where to push messages for this client; pPort must
	 * already be listening.
	 */
	static String msgPort(String pClientID, ServerSocket pPort) {
		return "<P N=\"ClientID\">" + pClientID + "</P><P N=\"MsgPort\">" + pPort.getLocalPort() + "</P>";
	}

	static final String SESSION = "select id from lui.lui_t_session where end_datetime is null order by id desc limit 1";

	@Test
	void logOnOpensTheUsersConnectionAndSessionAndItsRightsDisableTheDeniedElements() throws Exception {
		// The host name contains a quote, which checks that it is stored intact in the session
		// row.
		try (Ex x = new Ex("INITIAL_FORM:EX_LOGON;", "<P N=\"HostName\">o'host</P>")) {
			x.send("NewValue", "Field", "USER_NAME", "Value", "ex_clerk");
			x.send("NewValue", "Field", "PASSWORD", "Value", "wrong");
			// A wrong password yields LUI-00009, and the log-on form stays current.
			assertTrue(x.send("ButtonPressed", "Code", "LOGON").contains("<P N=\"Title\">Error LUI-00009</P>"), x.doc);
			x.send("NewValue", "Field", "PASSWORD", "Value", "clerk");
			x.open("List", x.send("ButtonPressed", "Code", "LOGON"));
			assertEquals("ex_clerk|o'host", sql("select user_name || '|' || client_hostname from lui.lui_t_session where id=(" + SESSION + ")"));
			x.send("Requery");
			String m = x.send("CellRMB", "Row", "3", "Column", "QTY", "Context", LuiGridTest.ROW3);
			// The right-click menu for ex_clerk offers EDIT but none of the actions its rights
			// deny.
			assertTrue(m.contains("<P N=\"Code\">EDIT</P>") && !m.matches("(?s).*<P N=\"Code\">(QTY_ADD|ADD|DELETE|EDIT_LOCKED|MARK|RESTOCK|IMPORT)</P>.*"), m);
			String e = x.edit();
			// For the clerk, SAVE is not sent at all, CANCEL stays active and NAME is read-only.
			// The lui user gets an active SAVE and an editable NAME.
			assertEquals("", field(e, "SAVE"));
			assertTrue(field(e, "CANCEL").contains("<P N=\"State\">Active</P>") && field(e, "NAME").contains("<P N=\"ReadOnly\">Y</P>"), e);
		}
		try (Ex x = Ex.logOn("lui", "lui", "", "")) {
			String e = x.edit();
			assertTrue(field(e, "SAVE").contains("<P N=\"State\">Active</P>") && field(e, "NAME").contains("<P N=\"ReadOnly\">N</P>"), e);
		}
	}

	@Test
	void anEndedSessionGetsLui00042AtTheNextEventOrFromTheDispatcherAndItsConnectionCloses() throws Exception {
		try (Ex x = Ex.logOn("ex_manager", "manager", "", "")) {
			// Ending the session in the database makes the next event answer LUI-00042 exactly
			// once. The server then closes the connection, so next reads the end of the stream.
			sql("update lui.lui_t_session set end_datetime=now() where id=(" + SESSION + ")");
			String d = x.send("Requery");
			assertEquals(1, d.split("LUI-00042", -1).length - 1, d);
			assertNull(x.next());
		}
		try (Ex x = Ex.logOn("ex_manager", "manager", "", "")) {
			// Deleting the row is noticed without any event from the client: the error is pushed
			// unasked.
			sql("delete from lui.lui_t_session where id=(" + SESSION + ")");
			assertTrue(x.next().contains("<P N=\"Title\">Error LUI-00042</P>"));
			assertNull(x.next());
		}
	}

	@Test
	void closingTheLastFormLogsOffAndADisconnectEndsTheSession() throws Exception {
		try (Ex x = Ex.logOn("ex_manager", "manager", "DEBUG_MODE:Y;", "")) {
			String id = sql(SESSION);
			// The first EscapeBar closes EX_ITEMS. Escaping the remaining first form closes the
			// last form, which replies LogOff, ends the connection and sets end_datetime.
			x.send("EscapeBar");
			x.form = x.first;
			assertTrue(x.send("EscapeBar").contains("<C N=\"LogOff\"/>"), x.doc);
			assertNull(x.next());
			assertEquals("t", sql("select end_datetime is not null from lui.lui_t_session where id=" + id));
		}
		Ex x = Ex.logOn("ex_manager", "manager", "", "");
		String id = sql(SESSION);
		// Half-closing the socket acts as a disconnect, and the server closes its side. The
		// session row is then deleted, which is polled for up to 100 tries of 100 ms because it
		// happens later.
		x.c.socket.shutdownOutput();
		assertNull(x.next());
		x.close();
		for (int i = 0; i < 100 && sql("select id from lui.lui_t_session where id=" + id) != null; i++) Thread.sleep(100);
		assertNull(sql("select id from lui.lui_t_session where id=" + id));
	}

	@Test
	void theApplicationClosesWhenOneOfItsFormsFailsToClose() throws Exception {
		try (Ex x = new Ex("LANG:ENG;INITIAL_FORM:EX_TOOLS;", "")) {
			LuiAppForm f = exampleForm(x.form);
			// Removing the Value property of QUERY makes that form fail to close. close must still
			// finish within 20 s and leave no forms.
			f.elements.get("QUERY").properties.remove("Value");
			assertTimeoutPreemptively(Duration.ofSeconds(20), f.application::close);
			assertTrue(f.application.forms.isEmpty());
		}
	}

	@Test
	void theLanguageComesFromLangUserLangOrParamsAndTheSystemMenuSwitchesIt() throws Exception {
		try (var c = server.client()) {
			// Lang RUS gives Russian titles, and UserLang ru-RU gives the locale ru.
			assertTrue(c.send("<E N=\"Open\"><P N=\"AppCode\">EXAMPLE</P><P N=\"Lang\">RUS</P></E>").contains("<P N=\"Title\">Товары</P>"));
		}
		try (var c = server.client()) {
			assertTrue(c.send("<E N=\"Open\"><P N=\"AppCode\">EXAMPLE</P><P N=\"UserLang\">ru-RU</P></E>").contains("<P N=\"Locale\">ru</P>"));
		}
		try (Ex x = new Ex("LANG:RUS;INITIAL_FORM:EX_LOGON;", "")) {
			// With LANG:RUS the texts are Russian, except a prompt that stays Welcome. Choosing a
			// language from the system menu redraws the form in English.
			for (String s : new String[] {"<P N=\"Title\">Вход</P>", "<P N=\"Prompt\">Пользователь</P>", "<P N=\"Show\">Пример приложения</P>", "<P N=\"Prompt\">Welcome</P>"})
				assertTrue(x.doc.contains(s), s + " in\n" + x.doc);
			x.send("ChoiceMenuItem", "Type", "System", "Code", "SYSMENU$CHOOSELANGUAGE");
			for (String s : new String[] {"<P N=\"Title\">Log on</P>", "<P N=\"Prompt\">User</P>", "<P N=\"Show\">Example application</P>"})
				assertTrue(x.doc.contains(s), s + " in\n" + x.doc);
		}
	}

	@Test
	void nlsGivesTheEmptyEntryOfTheLanguageWhenItsParentsHaveNoneOrAreNotLoaded() throws Exception {
		// The test uses a pool of its own so that the NLS object can be built on a bare
		// connection, and the finally block drops all of that pool's connections.
		LuiDbConnectPool p = new LuiDbConnectPool(LuiTestServer.URL, LuiTestServer.USER, LuiTestServer.PASSWORD, "lui", true, false, "LUI MetaData Access");
		try {
			GalveRex.GalveRex_2 nls = new GalveRex.GalveRex_2(p.GetFree("ru_RU", "RUS", "EXAMPLE", null, null), "EXAMPLE");
			nls.setCurrentLang("RUS");
			// RUS:; gives the empty string. After the parent UKR, which is not loaded, is set, the
			// empty RUS entry still wins over the ENG entry Items.
			assertEquals("", nls.NLS("RUS:;"));
			nls.langList.get("RUS").parentLangCode = "UKR";
			assertEquals("", nls.NLS("RUS:;ENG:Items;"));
		} finally {
			p.DisconnectAll();
		}
	}

	@Test
	void sendMsg2SessionDeliversTheTextToTheMsgPortOfTheOtherClient() throws Exception {
		// The resources open in order. b logs on and announces port pb, the server connects there
		// and that connection is accepted as mb, and a then opens EX_MESSAGE with its own port pa.
		try (ServerSocket pb = new ServerSocket(0); ServerSocket pa = new ServerSocket(0);
				Ex b = Ex.logOn("ex_manager", "manager", "", msgPort("c-B", pb));
				Socket mb = pb.accept();
				Ex a = new Ex("INITIAL_FORM:EX_MESSAGE;", msgPort("c-A", pa))) {
			BufferedReader r = new BufferedReader(new InputStreamReader(mb.getInputStream(), StandardCharsets.UTF_8));
			// On connecting, the server first writes the client id followed by an empty line.
			assertEquals("c-B|", r.readLine() + "|" + r.readLine());
			// Sends to the newest open session, b's, a message of kind W; it arrives on b's
			// message port as a Command titled Message LUI-00102.
			a.send("NewValue", "Field", "SESSION_ID", "Value", sql(SESSION));
			a.send("NewValue", "Field", "KIND", "Value", "W");
			a.send("NewValue", "Field", "TEXT", "Value", "Stock is low");
			a.send("ButtonPressed", "Code", "SEND");
			StringBuilder d = new StringBuilder();
			for (String l; !(l = r.readLine()).contains("</Command>"); ) d.append(l);
			assertTrue(d.toString().contains("<P N=\"Title\">Message LUI-00102</P>") && d.toString().contains("<P N=\"Text\">Stock is low</P>"), d.toString());
			// Once b disconnects, the server closes the message connection. Only blank lines may
			// come before the end, and the 30 s timeout fails the test if the connection is never
			// closed.
			mb.setSoTimeout(30000);
			b.close();
			for (String l; (l = r.readLine()) != null; ) assertTrue(l.isBlank(), l);
		}
		// A MsgPort on which nothing listens makes the server answer Open with message LUI-00104.
		try (Ex x = new Ex("", "<P N=\"ClientID\">c-C</P><P N=\"MsgPort\">" + LuiTestServer.freePort() + "</P>")) {
			assertTrue(x.doc.contains("<P N=\"Title\">Message LUI-00104</P>"), x.doc);
		}
	}

	@Test
	void errorsWhileHandlingAnEventComeBackAsMessages() throws Exception {
		try (Ex x = Ex.logOn("lui", "lui", "", "")) {
			String items = x.form;
			x.edit();
			// With IsCheckFormat Y the price goes through format checking. A negative price fails
			// SAVE with the application's own text.
			x.send("NewValue", "Field", "PRICE", "Value", "-1", "IsCheckFormat", "Y");
			assertTrue(x.send("ButtonPressed", "Code", "SAVE").contains("<P N=\"Text\">Price of Cherry can not be negative</P>"), x.doc);
			x.send("NewValue", "Field", "PRICE", "Value", "1", "IsCheckFormat", "Y");
			// A quantity of 100000 fails SAVE with application error EX-00004.
			x.send("NewValue", "Field", "QTY", "Value", "100000", "IsCheckFormat", "Y");
			assertTrue(x.send("ButtonPressed", "Code", "SAVE").contains("<P N=\"Title\">Error EX-00004</P>"), x.doc);
			// Closing a window that does not exist throws inside the server. The exception comes
			// back as a Java Error message naming LuiAppWindow.close(), and the connection stays
			// usable.
			String ev = "<E N=\"CloseWindow\"><P N=\"WindowID\">WIN99</P></E>";
			String d = x.c.send(ev);
			assertTrue(d.contains("<P N=\"Title\">Java Error</P>") && d.contains("LuiAppWindow.close()"), d);
			ev = "<E N=\"ButtonPressed\"><P N=\"FormID\">" + x.form + "</P><P N=\"Code\">SAVE</P></E>";
			// Two SAVE events in one Events batch give a single EX-00004 in the reply.
			d = x.c.send("<Events>" + ev + ev + "</Events>");
			assertEquals(1, d.split("Error EX-00004", -1).length - 1, d);
			// Renaming the preference table makes SetUserProperty fail, which is reported as SQL
			// Error. The finally block renames the table back for later tests.
			sql("alter table lui.lui_t_user_pref rename to lui_t_user_pref_x");
			try {
				x.form = items;
				assertTrue(x.send("SetUserProperty", "Property", "WinWidth", "Value", "800").contains("<P N=\"Title\">SQL Error</P>"), x.doc);
			} finally {
				sql("alter table lui.lui_t_user_pref_x rename to lui_t_user_pref");
			}
		}
	}

	@Test
	void commandsTheTransformerCanNotWriteAreDroppedAndReportedAsLui00003() throws Exception {
		try (LuiLongOpsTest.Ex g = new LuiLongOpsTest.Ex(server, "")) {
			// The value contains an unpaired surrogate, which cannot be written. flush fails with
			// LUI-00003 and must still empty commandGroupList.
			g.app.commandWriter.addGroup("Bad").addCommand("Text").addScaPar("Value", "\uD800x");
			LuiException e = assertThrows(LuiException.class, g.app.commandWriter::flush);
			assertTrue(e.getCode().equals("LUI-00003") && g.app.commandWriter.commandGroupList.isEmpty(), e.getShortMessage());
		}
	}

	@Test
	void errorMessageFormShowsTheErrorWithItsParameters() throws Exception {
		// ERROR_MESSAGE_FORM makes an error open that form, with CODE and TEXT fields, instead of
		// a message. A form that does not exist, EX_NONE, leads to message LUI-00104 at Open.
		try (Ex x = new Ex("INITIAL_FORM:EX_LOGON;ERROR_MESSAGE_FORM:EX_ERROR;", "")) {
			x.send("NewValue", "Field", "USER_NAME", "Value", "nobody");
			x.send("NewValue", "Field", "PASSWORD", "Value", "wrong");
			String d = x.send("ButtonPressed", "Code", "LOGON");
			assertTrue(field(d, "CODE").contains("<P N=\"Show\">LUI-00009</P>") && field(d, "TEXT").contains("Wrong user name or password"), d);
		}
		try (Ex x = Ex.logOn("lui", "lui", "ERROR_MESSAGE_FORM:EX_ERROR;", "")) {
			x.edit();
			x.send("NewValue", "Field", "PRICE", "Value", "-1", "IsCheckFormat", "Y");
			String ev = LuiTestServer.event("ButtonPressed", x.form, "Code", "SAVE");
			String d = x.c.send("<Events>" + ev + ev + "</Events>");
			assertTrue(field(d, "TEXT").contains("Price of Cherry can not be negative"), d);
		}
		try (Ex x = new Ex("INITIAL_FORM:EX_LOGON;ERROR_MESSAGE_FORM:EX_NONE;", "")) {
			assertTrue(x.doc.contains("<P N=\"Title\">Message LUI-00104</P>"), x.doc);
		}
	}

	@Test
	void anotherProgramRunsTheServerInProcessThroughAPipeChannelAndShutsItDown() throws Exception {
		// Builds the server directly and links it by a pipe pair instead of a socket. The seance
		// gets one end, and the test writes events to and reads replies from the other.
		LuiSrv srv = new LuiSrv(new LuiDbConnectPool(LuiTestServer.URL, LuiTestServer.USER, LuiTestServer.PASSWORD, "lui", true, false, "LUI MetaData Access"), "target/plugins");
		PipeChannel client = new PipeChannel();
		LuiSeance s = srv.createSeance(new PipeChannel(client));
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// Any exception that ends the seance thread is captured and must still be null after
		// shutdown.
		s.thread.setUncaughtExceptionHandler((t, e) -> failure.set(e));
		client.writer().write("<E N=\"Open\"><P N=\"AppCode\">LUI</P><P N=\"Lang\">ENG</P></E>\n");
		client.writer().flush();
		StringBuilder d = new StringBuilder();
		for (String l; !(l = client.reader().readLine()).contains("</Command>"); ) d.append(l);
		assertTrue(d.toString().contains("<P N=\"Show\">The LUI server is running</P>") && srv.getSeances().contains(s), d.toString());
		// shutdown must end the seance thread within 10 s and leave no seances.
		srv.shutdown();
		s.thread.join(10000);
		assertFalse(s.thread.isAlive());
		assertTrue(srv.isShutdown() && srv.getSeances().isEmpty());
		assertNull(failure.get());
	}

	@Test
	void sigtermEndsTheStarterProcess() throws Exception {
		// Starts the starter on the database named by the last part of URL and on a free port.
		// Waiting for the Listening on line ensures the process is running before destroy.
		Process p = LuiStartTest.starter("--database", LuiTestServer.URL.replaceAll(".*/", ""), "--listen", "" + LuiTestServer.freePort());
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String l; (l = r.readLine()) != null && !l.startsWith("Listening on "); ) ;
		p.destroy();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		// destroy sends SIGTERM, and 143 is 128 plus signal number 15.
		assertEquals(143, p.exitValue());
	}
}
