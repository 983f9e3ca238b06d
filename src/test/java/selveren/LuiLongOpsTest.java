/*
 * Tests progress bars, synchronous and asynchronous tasks and interval timers on the example
 * application, and supplies the helpers that LuiIntegrationTest imports. One LuiTestServer is
 * started before all tests and closed after them. Ex opens EXAMPLE on it, finds the new
 * LuiApplication by comparing the server's seance set before and after, and gives it a session of
 * user lui. Progress tests check rows, then use run to answer every progress step until the bar
 * closes, and read results from the replies and through sql. Dispatcher tests edit lui.lui_t_task
 * directly and poll until the task's session has ended.
 */
package selveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CalroZo.LuiException;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Long operations on the example application: progress bar, synchronous and asynchronous tasks, timer actions. */
class LuiLongOpsTest {
	/**
	 * Shared by every test in the class. The task tests also reach its taskDisp to build
	 * applications without a client.
	 */
	static LuiTestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new LuiTestServer("300");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/** A client that has opened EXAMPLE with the Open Params pParams and a session of user lui; form is the FormID of its first form. */
	static class Ex implements AutoCloseable {
		final LuiTestServer.Client c;
		final LuiApplication app;
		final String opened;
		String form;

		/**
		 * The seance set is copied under its own lock before connecting and scanned again after
		 * Open. The one seance that was not there before gives this client's application. If none
		 * appears, app stays null; if several appear, the last one scanned is kept.
		 */
		Ex(LuiTestServer pServer, String pParams) throws Exception {
			Set<LuiSeance> before;
			synchronized (pServer.srv.mSeances) {
				before = new HashSet<>(pServer.srv.mSeances);
			}
			c = pServer.client();
			// The URL sent here is the base that the application's TmpDirURL is later checked
			// against.
			opened = c.send("<E N=\"Open\"><P N=\"Params\">APPCODE:EXAMPLE;LANG:ENG;" + pParams + "</P><P N=\"URL\">http://web.example/lui/</P></E>");
			form = find(opened, "<C N=\"Form\">\\s*<P N=\"FormID\">(\\w+)<");
			LuiApplication a = null;
			synchronized (pServer.srv.mSeances) {
				for (LuiSeance s : pServer.srv.mSeances) if (!before.contains(s)) a = s.getApplication();
			}
			app = a;
			// The session object is not kept here; tests reach it afterwards through
			// app.luiSession.
			new LuiSession(app, "lui");
		}

		/** Sends event pName with FormID and the pairs of parameter name, value. */
		String send(String pName, String... pPars) throws Exception {
			// Every event is addressed to the current form, so reassigning form redirects all
			// later sends.
			return c.send(LuiTestServer.event(pName, form, pPars));
		}

		/** Sends pName and answers each progress step with ProgressContinue, the step pCancelAt (1 the first) with ProgressCancel: all documents. */
		String run(int pCancelAt, String pName, String... pPars) throws Exception {
			StringBuilder all = new StringBuilder();
			String d = send(pName, pPars);
			for (int i = 1; d.contains(">ProgressContinue<"); i++) {
				all.append(d);
				d = c.send("<E N=\"Progress" + (i == pCancelAt ? "Cancel" : "Continue") + "\"><P N=\"ProcessID\">" + app.luiSession.id + "</P></E>");
			}
			return all.append(d).toString();
		}

		/**
		 * Makes row pRow current on column NAME with its context string, then sets its check mark
		 * to pCheck, Y or N.
		 */
		void check(String pRow, String pContext, String pCheck) throws Exception {
			send("GotoCell", "RowNum", pRow, "Column", "NAME", "Context", pContext);
			send("CheckRow", "IsCheck", pCheck);
		}

		@Override
		public void close() throws Exception {
			c.close();
		}
	}

	/**
	 * Returns group 1 of the first match. When nothing matches, the test fails with the pattern
	 * and the whole document in the message.
	 */
	static String find(String pDoc, String pRegex) {
		Matcher m = Pattern.compile(pRegex).matcher(pDoc);
		assertTrue(m.find(), pRegex + " in\n" + pDoc);
		return m.group(1);
	}

	/**
	 * Collects every value of parameter pPar in document order, each followed by a comma. Steps 0,
	 * 50 and 100 give 0,50,100, and a document without pPar gives an empty string.
	 */
	static String all(String pDoc, String pPar) {
		StringBuilder r = new StringBuilder();
		for (Matcher m = Pattern.compile("<P N=\"" + pPar + "\">([^<]*)<").matcher(pDoc); m.find(); ) r.append(m.group(1)).append(',');
		return r.toString();
	}

	static String sql(String pQuery) throws Exception {
		return LuiBlankTest.sql(pQuery);
	}

	/**
	 * Context string of row 4, in the same form as LuiGridTest.ROW2 and ROW3, sent with GotoCell.
	 */
	static final String ROW4 = "ID:4;NAME:Date;QTY:8;PRICE:3.10;SOLD:;NOTE:;";

	@Test
	void progressRunsTheActionOnEachCheckedRowAndContinueGoesOn() throws Exception {
		try (Ex g = new Ex(server, "")) {
			g.send("Requery");
			g.check("2", LuiGridTest.ROW2, "Y");
			g.check("3", LuiGridTest.ROW3, "Y");
			// The price sum of the checked rows is read first so that the change can be measured.
			String sum = "select sum(price) from example.item where id in (2, 3)", before = sql(sum);
			String d = g.run(0, "ButtonPressed", "Code", "MARK");
			// Two rows give three reports, at 0, 50 and 100 percent.
			assertEquals("0,50,100,", all(d, "Percent"));
			assertTrue(d.contains("<C N=\"ProgressClose\">"), d);
			// Each marked row adds 1 to the sum, so two rows add 2.
			assertEquals(new BigDecimal(before).add(BigDecimal.valueOf(2)).toString(), sql(sum));
		}
	}

	@Test
	void progressCancelStopsTheWorkAndClosesTheBar() throws Exception {
		try (Ex g = new Ex(server, "")) {
			g.send("Requery");
			g.check("2", LuiGridTest.ROW2, "Y");
			g.check("3", LuiGridTest.ROW3, "Y");
			g.check("4", ROW4, "Y");
			String sum = "select sum(price) from example.item where id in (2, 3, 4)", before = sql(sum);
			// Step 1 is continued and step 2 cancelled, so only the first of the three checked
			// rows is processed.
			String d = g.run(2, "ButtonPressed", "Code", "MARK");
			assertTrue(d.contains("<C N=\"ProgressClose\">") && !d.contains("Fail"), d);
			// Only one row was marked, so the sum rises by exactly 1, and afterwards the form has
			// no CurrentAction left.
			assertEquals(new BigDecimal(before).add(BigDecimal.ONE).toString(), sql(sum));
			assertEquals(null, g.app.forms.get(g.form).getVal("CurrentAction"));
		}
	}

	@Test
	void underInversionTheProgressCountsEveryRowButTheUncheckedOnes() throws Exception {
		try (Ex g = new Ex(server, "")) {
			g.send("Requery");
			// CheckAll followed by unchecking row 2 leaves all rows but one selected, so the
			// expected count n is the table size minus 1.
			g.send("CheckAll");
			g.check("2", LuiGridTest.ROW2, "N");
			int n = Integer.parseInt(sql("select count(*) from example.item")) - 1;
			String d = g.run(0, "ButtonPressed", "Code", "MARK");
			// The last PercentText must read n/n, and the last Percent must be 100.
			assertTrue(all(d, "PercentText").endsWith(n + "/" + n + ",") && all(d, "Percent").endsWith(",100,"), d);
		}
	}

	@Test
	void aTaskActionRunsBeforeRowAndAfterProgramsThroughTheSyncTaskFormWithTheProgressBar() throws Exception {
		try (Ex g = new Ex(server, "")) {
			String d = g.run(0, "ButtonPressed", "Code", "RESTOCK");
			// Only items 5 and 8 must end with a restock note and the quantities shown. Ordering
			// string_agg by id makes the comparison independent of update order.
			assertEquals("5:102:restock done,8:101:restock done", sql("select string_agg(id||':'||qty||':'||note, ',' order by id) from example.item where note like 'restock%'"));
			// The WorkText steps must come in this order: before program, row count, row
			// processing, after program.
			assertEquals("Action before,Count rows,Processing,Action after,", all(d, "WorkText"));
			assertTrue(d.contains("<C N=\"ProgressClose\">") && d.contains("<P N=\"Show\">EX_RESTOCK</P>"), d);
			// The synchronous task form EX_TASK_RUN stays among the application's forms, and its
			// P_CONFIGCODE must read DEFAULT.
			LuiAppForm run = g.app.forms.values().stream().filter(f -> f.code.equals("EX_TASK_RUN")).findFirst().get();
			assertEquals("DEFAULT", run.elements.get("P_CONFIGCODE").getProperty("Value"));
		}
	}

	@Test
	void aTaskReadsTheLinesOfAFile() throws Exception {
		try (Ex g = new Ex(server, "")) {
			Path f = Path.of(g.app.getProperty("AppFilePath"), "items.csv");
			// With the file removed, the import must fail without logging the client off.
			Files.deleteIfExists(f);
			String d = g.run(0, "ButtonPressed", "Code", "IMPORT");
			assertTrue(d.contains("<P N=\"Type\">Fail</P>") && !d.contains("LogOff"), d);
			// Two CSV lines give two progress steps and two new items, 13 and 14.
			Files.writeString(f, "13,Orange,7,1.10\n14,Papaya,9,3.30\n");
			d = g.run(0, "ButtonPressed", "Code", "IMPORT");
			assertTrue(d.contains("<P N=\"PercentText\">2/2</P>") && d.contains("<C N=\"ProgressClose\">"), d);
			assertEquals("13:Orange:7,14:Papaya:9", sql("select string_agg(id||':'||name||':'||qty, ',' order by id) from example.item where id>12"));
		}
	}

	@Test
	void withoutASessionTheProgressAndTaskActionsAreOfferedDisabledAndDoNotRun() throws Exception {
		try (var c = server.client()) {
			// Opens with separate AppCode and Lang parameters and creates no LuiSession, so the
			// actions are tried without a session.
			String f = find(c.send("<E N=\"Open\"><P N=\"AppCode\">EXAMPLE</P><P N=\"Lang\">ENG</P></E>"), "<C N=\"Form\">\\s*<P N=\"FormID\">(\\w+)<");
			c.send(LuiTestServer.event("Requery", f));
			String m = c.send(LuiTestServer.event("CellRMB", f, "Row", "3", "Column", "QTY", "Context", LuiGridTest.ROW3));
			// Each long action must appear in the cell menu with Enable N, and pressing it anyway
			// must not return an error.
			for (String a : new String[] {"MARK", "RESTOCK", "IMPORT"}) {
				assertTrue(m.matches("(?s).*<P N=\"Code\">" + a + "</P>\\s*<P N=\"Group\">\\w+</P>\\s*<P N=\"Enable\">N</P>.*"), m);
				String d = c.send(LuiTestServer.event("ButtonPressed", f, "Code", a));
				assertFalse(d.contains("Error"), d);
			}
		}
	}

	@Test
	void theDispatcherRunsADueTaskAndSetsItsNextStart() throws Exception {
		// Counted before the run: every unsold item is one task row, so n is both the total and
		// the final current count.
		String n = sql("select count(*) from example.item where sold is null");
		try (var c = LuiTestServer.connect(); var st = c.createStatement()) {
			// The dispatcher's polls fail while the task table is away, and it goes on when the table is back.
			st.execute("alter table lui.lui_t_task rename to lui_t_task_away");
			Thread.sleep(1000);
			st.execute("alter table lui.lui_t_task_away rename to lui_t_task");
			st.execute("update lui.lui_t_task set status='WAIT' where code='EX_SOLD'");
		}
		// Joins with bars the status, whether next_start is in the future at 02:00, the session
		// properties and whether the session has ended.
		String s = "select status||'|'||(next_start>localtimestamp and next_start::time='02:00')||'|'||session_property||'|'||(end_datetime is not null) "
				+ "from lui.lui_t_task t join lui.lui_t_session s on s.id=t.last_session_id where t.code='EX_SOLD'";
		String r = null;
		// Polls every 100 ms, at most 100 times, until the last field reads true, meaning the
		// task's session has an end time.
		for (int i = 0; i < 100 && (r == null || !r.endsWith("|true")); i++, Thread.sleep(100)) r = sql(s);
		// After a normal run, the task must be back to WAIT with its next start in the future, and
		// all n rows must have been counted and processed.
		assertTrue(r.startsWith("WAIT|true|") && r.contains("TASK_ROWS_TOTAL:" + n + ";TASK_ROWS_CURRENT:" + n + ";") && r.contains("TASK_COMPLETE_CAUSE:NORMAL;"), r);
		// Every item must be sold afterwards.
		assertEquals("0", sql("select count(*) from example.item where sold is null"));
	}

	@Test
	void tasksEndByTheirFrequencyTheirErrorsAndTheStopsAsked() throws Exception {
		try (var c = LuiTestServer.connect(); var st = c.createStatement()) {
			// Copies EX_SOLD's row four times and changes only code, frequency, main query and row
			// action. The copies are a single run, a row action that divides by zero, and two
			// 100-row loops. Those loops sleep 0.05 s per row, about five seconds in all, which
			// leaves time to stop them.
			st.execute("insert into lui.lui_t_task (app_code, code, status, frequency, run_time, next_start, started_by, main_query, action_for_row, db_url, "
					+ "db_mode, db_username, db_password, db_schema) select app_code, x, 'WAIT', f, run_time, localtimestamp, started_by, q, r, db_url, db_mode, "
					+ "db_username, db_password, db_schema from lui.lui_t_task, (values ('EX_ONCE', 'ONCE', 'select 1 n', 'SQL:select 1'), "
					+ "('EX_FAIL', 'DAILY', 'select 1 n', 'SQL:select 1/0'), ('EX_ABORT', 'DAILY', 'select generate_series(1, 100) n', 'SQL:select pg_sleep(0.05)'), "
					+ "('EX_BREAK', 'DAILY', 'select generate_series(1, 100) n', 'SQL:select pg_sleep(0.05)')) v(x, f, q, r) where code='EX_SOLD'");
		}
		// Waits, at most 100 times 50 ms, until both long tasks report RUN.
		for (int i = 0; i < 100 && !"RUN|RUN".equals(sql("select string_agg(status, '|') from lui.lui_t_task where code in ('EX_ABORT', 'EX_BREAK')")); i++) Thread.sleep(50);
		// Each stop call must return 1; ABORT and BREAK are the two kinds of stop compared below.
		assertEquals("1|1", sql("select lui.lui_r_stop_async_task('EXAMPLE', 'EX_ABORT', 'ABORT', 'tester')||'|'||lui.lui_r_stop_async_task('EXAMPLE', 'EX_BREAK', 'BREAK', 'tester')"));
		// Only finished sessions are read, ordered by code, so the entries come as EX_ABORT,
		// EX_BREAK, EX_FAIL, EX_ONCE.
		String s = "select string_agg(t.code||'|'||status||'|'||(next_start is not null)||'|'||session_property||'|'||coalesce(s.terminated_by, ''), '~' order by t.code) "
				+ "from lui.lui_t_task t join lui.lui_t_session s on s.id=t.last_session_id and end_datetime is not null where t.code in ('EX_ONCE', 'EX_FAIL', 'EX_ABORT', 'EX_BREAK')";
		String r = "";
		// An empty result, or the text null, splits into one element, so polling goes on until all
		// four sessions have ended or about ten seconds pass.
		for (int i = 0; i < 100 && r.split("~").length < 4; i++, Thread.sleep(100)) r = String.valueOf(sql(s));
		String[] t = r.split("~");
		// ABORT disables the task and clears next_start, while BREAK leaves it waiting with a next
		// start. Both record tester as the one who ended the session.
		assertTrue(t[0].startsWith("EX_ABORT|DISABLE|false|") && t[0].endsWith("TASK_COMPLETE_CAUSE:ABORT;|tester"), r);
		assertTrue(t[1].startsWith("EX_BREAK|WAIT|true|") && t[1].endsWith("TASK_COMPLETE_CAUSE:BREAK;|tester"), r);
		// The tasks share the dispatcher's message writer, so the error text is formatted by whichever task application it last served.
		assertTrue(t[2].startsWith("EX_FAIL|DISABLE|false|") && t[2].contains("TASK_COMPLETE_CAUSE:ERROR;TASK_ERROR_TEXT:") && t[2].contains("division by zero"), r);
		// The once-only task is disabled after a normal end and has no terminated_by.
		assertTrue(t[3].startsWith("EX_ONCE|DISABLE|false|") && t[3].endsWith("TASK_COMPLETE_CAUSE:NORMAL;|"), r);
	}

	@Test
	void aTaskWhoseStatusCannotBeWrittenStillEndsItsSession() throws Exception {
		try (var c = LuiTestServer.connect(); var st = c.createStatement()) {
			// The trigger rejects only the update that would set EX_KEPT to DISABLE, so that final
			// status write fails.
			st.execute("create function lui.ex_no_disable() returns trigger language plpgsql as $$begin raise exception 'no disable'; end$$");
			st.execute("create trigger ex_no_disable before update on lui.lui_t_task for each row when (new.code='EX_KEPT' and new.status='DISABLE') execute function lui.ex_no_disable()");
			// EX_KEPT has no query, program or frequency, only a start that is due now.
			st.execute("insert into lui.lui_t_task (app_code, code, status, next_start, started_by) values ('EXAMPLE', 'EX_KEPT', 'WAIT', localtimestamp, 'lui')");
		}
		String s = "select (end_datetime is not null)::text from lui.lui_t_task t join lui.lui_t_session s on s.id=t.last_session_id where t.code='EX_KEPT'", r = null;
		// Polls at most 100 times 100 ms for an end time on the task's last session.
		for (int i = 0; i < 100 && !"true".equals(r); i++, Thread.sleep(100)) r = sql(s);
		assertEquals("true", r);
	}

	/** A task on a TASK form EX_SOLD (its progress reads that task row) with the pairs of property name, value, in an application without a client as LuiTaskAsync makes it. */
	static LuiTask task(String... pProps) throws Exception {
		LuiTaskDispatcher d = server.srv.taskDisp;
		// Every argument comes from the dispatcher or is null, apart from a fresh LuiProcTimer, so
		// this application has no client.
		LuiApplication a = new LuiApplication(null, "EXAMPLE", d.NLS.currentLang.code, d.metaconnpool, d.MsgWriter, d.connPoolArray, d.NLS, d.formTemplates, null,
			d.stdPluginClasses, d.stdPluginIsInter, null, new LuiProcTimer(), d.commonForms, null, d.crip, null, null, d.LuiSrvName, d.AppFilePath, d.LuiDatConv, null);
		LuiAppForm f = new LuiAppForm(a, "EX_SOLD", "TASK");
		a.forms.put(f.code, f);
		// Properties are read as name, value pairs; an odd count fails at pProps[i + 1].
		for (int i = 0; i < pProps.length; i += 2) f.addProperty(pProps[i], pProps[i + 1]);
		// The session's id is later used to read its session_property row.
		new LuiSession(a, "lui");
		return new LuiTask(f);
	}

	@Test
	void aTaskWithoutQueryOrPercentTextRunsItsBeforeAndAfterProgramsAndCompletes() throws Exception {
		// B and A are JS programs that set values of the same names, so YY proves that both ran.
		LuiTask t = task("B", "JS:App.setVal('B','Y')", "A", "JS:App.setVal('A','Y')");
		// Properties are passed as paths of form code, Form and property name; every other
		// argument is empty apart from a Y.
		t.procQueryRows("EX_SOLD.Form.B", "", "", "", "EX_SOLD.Form.A", "Y", "", "", "");
		assertEquals("YY", t.app.getVal("B") + t.app.getVal("A"));
		assertTrue(sql("select session_property from lui.lui_t_session where id=" + t.app.luiSession.id).contains("TASK_COMPLETE_CAUSE:NORMAL;"));
		// Each test closes the application it built with task.
		t.app.close();
	}

	@Test
	void aRowErrorWithoutARowExceptionProgramEndsTheTaskWithThatError() throws Exception {
		// A one-line temporary CSV gives the row program exactly one row to fail on.
		Path f = Files.writeString(Files.createTempFile("lui", ".csv"), "1\n");
		LuiTask t = task("Q", "FILE:" + f + ";", "R", "JS:throw 'bad row'");
		// No row-exception property is set, so the thrown row error must surface as a LuiException
		// from procQueryRows.
		assertThrows(LuiException.class, () -> t.procQueryRows("", "EX_SOLD.Form.Q", "EX_SOLD.Form.R", "", "", "Y", "", "", ""));
		t.app.close();
	}

	@Test
	void aTimerActionRunsOnEachIntervalEvent() throws Exception {
		try (Ex g = new Ex(server, "INITIAL_FORM:EX_TOOLS;")) {
			// Opening EX_TOOLS must already schedule an Interval event every 1000 ms.
			assertTrue(g.opened.contains("<P N=\"EventCode\">Interval</P>") && g.opened.contains("<P N=\"MS\">1000</P>"), g.opened);
			g.send("Interval");
			String d = g.send("Interval");
			// Two Interval events give TICKS 2, and each reply schedules the next Interval.
			assertTrue(d.contains("<P N=\"EventCode\">Interval</P>") && LuiSessionTest.field(d, "TICKS").contains("<P N=\"Show\">2</P>"), d);
		}
	}
}
