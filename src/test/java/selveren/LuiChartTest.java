/*
 * Exercises the chart form EX_CHART: a client opens EXAMPLE straight onto it through the Params of
 * Open, clicks chart data and presses buttons. Each reply's Chart command is reduced by chart() to
 * its optional command plus the dataset source for comparison. Clicking a bar drills from months
 * to the items of that month, and BACK and the refresh button rebuild the month level. The last
 * test calls the data-group helpers of LuiAppForm directly and checks the SQL they generate.
 */
package selveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LuiDbInterface.LuiDbConn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The chart jobs on the CHART form EX_CHART of the example application (sql/example.sql), opened through Open Params. */
class LuiChartTest extends LuiServerTest {
	/**
	 * The month-level dataset: month, then two measures per row; the row with a null month comes
	 * last.
	 */
	static final String MONTHS = "[[\"2024-01\",35,25],[\"2024-02\",7,35],[\"2024-03\",42,80],[\"2024-04\",1,5],[\"2024-05\",46,33],[\"2024-06\",9,14],[null,26,39]]";

	/** A client that has opened EXAMPLE on EX_CHART; form is its FormID. */
	static class Chart implements AutoCloseable {
		final LuiTestServer.Client c;
		final String form, opened;

		Chart() throws Exception {
			c = server.client();
			// INITIAL_FORM in Params makes the application open on EX_CHART, whose form of Type
			// Chart is then looked up in the reply.
			opened = c.send("<E N=\"Open\"><P N=\"Params\">AppCode:EXAMPLE;Lang:ENG;INITIAL_FORM:EX_CHART;</P></E>");
			Matcher m = Pattern.compile("<C N=\"Form\">\\s*<P N=\"FormID\">(\\w+)</P>\\s*<P N=\"Type\">Chart").matcher(opened);
			assertTrue(m.find(), opened);
			form = m.group(1);
		}

		String send(String pName, String pPar, String pValue) throws Exception {
			String doc = c.send("<E N=\"" + pName + "\"><P N=\"FormID\">" + form + "</P><P N=\"" + pPar + "\">" + pValue + "</P></E>");
			// Any reply containing Fail stops the test, with the reply as message.
			assertFalse(doc.contains("Fail"), doc);
			return doc;
		}

		String click(String pData) throws Exception {
			// componentType, seriesName and dataIndex stay fixed; the tests vary only data, the
			// clicked values.
			return send("ChartClick", "Parameters", "{\"componentType\":\"series\",\"seriesName\":\"series0\",\"dataIndex\":2,\"data\":" + pData + "}");
		}

		LuiAppForm frm() {
			return exampleForm(form);
		}

		@Override
		public void close() throws Exception {
			c.close();
		}
	}

	/** The dataset source of the Data of the Chart command of pDoc, with its Command ("" when none). */
	static String chart(String pDoc) {
		// The option JSON must match exactly; group 1 is an optional Command and group 2 the
		// source array, so a drill reply yields setOption[[...]] and a fresh chart the bare
		// source.
		Matcher m = Pattern.compile("<C N=\"Chart\">\\s*<P N=\"FormID\">\\w+</P>\\s*(?:<P N=\"Command\">(\\w+)</P>\\s*)?<P N=\"Data\">\\{\"legend\":\\{\\},"
			+ "\"xAxis\":\\{\"type\":\"category\"\\},\"yAxis\":\\{\\},\"series\":\\[\\{\"type\":\"bar\"\\},\\{\"type\":\"line\"\\}\\],\"dataset\":\\{\"source\":(.*)\\}\\}</P>").matcher(pDoc);
		assertTrue(m.find(), pDoc);
		return (m.group(1) == null ? "" : m.group(1)) + m.group(2);
	}

	@Test
	void openingTheChartSendsItsToolbarButtonsAndTheDataOfItsGeneratorAsJSON() throws Exception {
		try (Chart g = new Chart()) {
			String o = g.opened;
			assertTrue(o.contains("<P N=\"ToolBarButtons\">:;save:Save the chart;refresh:Build the chart anew;</P>") && o.contains("<P N=\"Code\">BACK</P>\n            <P N=\"Label\">Back</P>"), o);
			// The toolbar buttons must reach the client before the chart itself.
			assertTrue(o.indexOf("ToolBarButtons") < o.indexOf("<C N=\"Chart\">"), o);
			assertEquals(MONTHS, chart(o));
			assertEquals("RUN", g.frm().getProperty("ChartStatus"));
			// the two PARAMs of the chart go by their seq
			LuiAppForm f = g.frm();
			f.elSortedList.clear();
			assertEquals("LEVEL$", f.findLeastThen(f.elements.get("MONTH$")).getCode());
		}
	}

	@Test
	void chartClickSetsTheClickPropertiesAndRunsTheActiveChartClickActions() throws Exception {
		try (Chart g = new Chart()) {
			// Clicking the third month drills to level 2: the chart gets setOption with the items
			// sold that month, and LEVEL$ and MONTH$ record the level and the clicked month.
			assertEquals("setOption[[\"Fig\",12,27],[\"Grape\",30,53]]", chart(g.click("[\"2024-03\",42,80]")));
			assertEquals("2|2024-03", g.frm().elements.get("LEVEL$").getValue() + "|" + g.frm().elements.get("MONTH$").getValue());
			// on level 2 DRILL is not active: the click is only recorded
			assertFalse(g.click("[\"Fig\",12,null]").contains("Chart"));
			LuiAppForm f = g.frm();
			// Each click value is split into dimensions; the null third value is recorded as nUlL.
			assertEquals("series|series0|2|[\"Fig\",12,null]|Fig|12|nUlL", String.join("|", f.getProperty("ClickComponentType"), f.getProperty("ClickSeriesName"),
				f.getProperty("ClickDataIndex"), f.getProperty("ClickDataValue"), f.getProperty("ClickDataValueDim0"), f.getProperty("ClickDataValueDim1"), f.getProperty("ClickDataValueDim2")));
		}
		// A fresh client clicks the row with no month and drills into the items that have none.
		try (Chart g = new Chart()) {
			assertEquals("setOption[[\"Date\",8,25],[\"Kiwi\",18,14]]", chart(g.click("[null,26,39]")));
		}
	}

	@Test
	void afterRefreshClearsTheChartAndSendsItAgain() throws Exception {
		try (Chart g = new Chart()) {
			g.click("[\"2024-03\",42,80]");
			String r = g.send("ButtonPressed", "Code", "BACK");
			// BACK from level 2 first clears the chart, then reloads the form and sends the month
			// level again with setOption.
			assertTrue(r.contains("<W N=\"ChartClear\">\n        <C N=\"Chart\">\n            <P N=\"FormID\">" + g.form + "</P>\n            <P N=\"Command\">clear</P>"), r);
			assertTrue(r.indexOf("ChartClear") < r.indexOf("ReloadForm"), r);
			assertEquals("setOption" + MONTHS, chart(r));
		}
	}

	@Test
	void saveChartAndChartDestroyFromScripts() throws Exception {
		try (Chart g = new Chart()) {
			// The save button asks the client to save the chart with the form's title as file
			// name.
			String s = g.send("ToolBarButton", "Name", "save");
			assertTrue(s.contains("<W N=\"SaveChart\">\n        <C N=\"SaveChart\">\n            <P N=\"FormID\">" + g.form + "</P>\n            <P N=\"FileName\">Items by month</P>"), s);
			// refresh sends clear and dispose in that order, and the changes that follow rebuild
			// the chart.
			String d = g.send("ToolBarButton", "Name", "refresh");
			assertTrue(d.matches("(?s).*<W N=\"ChartDestroy\">\\s*<C N=\"Chart\">\\s*<P N=\"FormID\">\\w+</P>\\s*<P N=\"Command\">clear</P>\\s*</C>"
				+ "\\s*<C N=\"Chart\">\\s*<P N=\"FormID\">\\w+</P>\\s*<P N=\"Command\">dispose</P>.*"), d);
			// ChartStatus is gone, so the chart that the changes send is created anew (no Command)
			assertEquals(MONTHS, chart(d.substring(d.indexOf("Changes"))));
		}
	}

	@Test
	void dataGroupHelpersBuildTheGroupedQueriesFromTheDataGroupRows() throws Exception {
		try (Chart g = new Chart()) {
			LuiAppForm f = g.frm();
			LuiDbConn lc = f.application.userDbConnections.get("EX").currentConnection;
			// The form query becomes a subquery q$0 with the condition added outside it; three
			// items have more than twenty units.
			String q = f.getQueryWithoutOrder("\"QTY\">20");
			assertTrue(q.startsWith("select * from (select name \"NAME\"") && q.endsWith(")q$0 where \"QTY\">20"), q);
			assertEquals("3", lc.getSelectResult("select count(*) from (" + q + ")x"));
			// setColsInfo4Chart records the database type of each column as PostgreSQL names it.
			f.setColsInfo4Chart("Form", lc, q, null);
			assertEquals("int4|numeric", f.elements.get("QTY").getProperty("JDBCDataType") + "|" + f.elements.get("PRICE").getProperty("JDBCDataType"));
			assertEquals("\"NAME\",\"SOLD\",\"QTY\",\"PRICE\"", f.makeMainExpression4Chart(lc, "Form", null));
			assertEquals("\"QTY\",\"PRICE\" ", f.makeMainExpression4ChartDimension("MEASURES", lc));
			// level 3 groups by two columns (a 3D chart): GI1, GI2, then the aggregates, the numeric one through the TO_CHART function
			String s = f.getDataGroupSelectClause4Chart("1", "3");
			assertEquals("select to_char(\"SOLD\",'YYYY-MM') \"GI1\",\"NAME\" \"GI2\",sum(\"QTY\") \"SF1\",round(sum(\"QTY\"*\"PRICE\")) \"SF2\"", s);
			// The group condition keeps the given condition and adds an equality per grouping
			// column for the clicked values of levels 1 to 3.
			String w = f.getDataGroupCondition("1", "3", "2024-03", "Fig", "\"QTY\">1");
			assertEquals("\"QTY\">1 and to_char(\"SOLD\",'YYYY-MM')='2024-03' and \"NAME\"='Fig'", w);
			// a FROM_CHART conversion takes the chart value into its string literal, a name with an apostrophe too
			try (var c = LuiTestServer.connect(); var st = c.createStatement()) {
				// A FROM_CHART function for data group 1 wraps every compared value; the SQL
				// literal doubles its quotes, and the condition doubles the apostrophe of the
				// value.
				st.execute("insert into lui_t_dg_function (dg_id, gora, dbms_type, res_datatype, sql_expression) values (1, 'FROM_CHART', 'PG', 'text', 'trim(''{COLUMN}'')')");
				try {
					String a = f.getDataGroupCondition("1", "3", "2024-03", "O'Neil", "");
					assertEquals("to_char(\"SOLD\",'YYYY-MM')=trim('2024-03') and \"NAME\"=trim('O''Neil')", a);
					assertEquals("0", lc.getSelectResult("select count(*) from (" + f.getQueryWithoutOrder(a) + ")x"));
				} finally {
					// The function row is removed even when an assertion fails.
					st.execute("delete from lui_t_dg_function where gora='FROM_CHART'");
				}
			}
			// substring(8) drops the leading select * of the filtered query, so its from and where
			// follow the grouped select clause; the group by from lui_f_dg_get_clause4chart yields
			// one group for that month and item.
			assertEquals("[[\"2024-03\", \"Fig\", 12, 27]]", lc.getSelectResult("select json_agg(json_build_array(\"GI1\",\"GI2\",\"SF1\",\"SF2\")) from ("
				+ s + f.getQueryWithoutOrder(w).substring(8) + lc.getSelectResult("select lui_f_dg_get_clause4chart('group by',1,3)") + ")x"));
		}
	}
}
