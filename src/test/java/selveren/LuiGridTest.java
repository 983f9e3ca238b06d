/*
 * Drives the EX_ITEMS list form through a test server client. Grid opens EXAMPLE, remembers the
 * FormID of the List form and the LuiSeance the server created for it, and sends events whose XML
 * replies are parsed by the col, cmd and count regex helpers. The server-side LuiAppForm reached
 * through that seance exposes selection, query and preference state. Tests that insert metadata or
 * change rows do so with sql() on separate connections and delete or restore it in finally blocks.
 */
package selveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LuiDbInterface.LuiDbConn;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The grid jobs on the LIST form EX_ITEMS of the example application (sql/example.sql). */
class LuiGridTest extends LuiServerTest {
	static Set<LuiSeance> seances() {
		// Copies under the lock of mSeances so the snapshot is not changed by the server while it
		// is taken.
		synchronized (server.srv.mSeances) {
			return new HashSet<>(server.srv.mSeances);
		}
	}

	/** A client that has opened EXAMPLE; form is the FormID of EX_ITEMS. */
	static class Grid implements AutoCloseable {
		final LuiTestServer.Client c;
		final String form, opened;
		LuiSeance seance;

		Grid() throws Exception {
			Set<LuiSeance> before = seances();
			c = server.client();
			opened = c.send("<E N=\"Open\"><P N=\"AppCode\">EXAMPLE</P><P N=\"Lang\">ENG</P></E>");
			Matcher m = Pattern.compile("<C N=\"Form\">\\s*<P N=\"FormID\">(\\w+)</P>\\s*<P N=\"Type\">List").matcher(opened);
			assertTrue(m.find(), opened);
			form = m.group(1);
			// The client's seance is the one present after Open but not before; if several appear,
			// the last one iterated is kept.
			for (LuiSeance s : seances()) if (!before.contains(s)) seance = s;
		}

		/** Sends event name with FormID and the pairs of parameter name, value. */
		String send(String pName, String... pPars) throws Exception {
			String doc = c.send(LuiTestServer.event(pName, form, pPars));
			assertFalse(doc.contains("Fail"), doc);
			return doc;
		}

		LuiAppForm frm() {
			// Looks the form up in the application of this client's seance, not through another
			// client.
			return seance.getApplication().forms.get(form);
		}

		@Override
		public void close() throws Exception {
			c.close();
		}
	}

	/** The values of column pCode in the order of the rows of pDoc. */
	static String col(String pDoc, String pCode) {
		StringBuilder r = new StringBuilder();
		// Matches Cell and TotalCell commands of column pCode; a cell without Show adds an empty
		// value, and every value is followed by a comma, as in 1,2,3,.
		Matcher m = Pattern.compile("<C N=\"(?:Total)?Cell\">\\s*<P N=\"Code\">" + pCode + "</P>\\s*(<P N=\"Show\">([^<]*)</P>)?").matcher(pDoc);
		while (m.find()) r.append(m.group(2) == null ? "" : m.group(2)).append(',');
		return r.toString();
	}

	/** The first command pName of pDoc for the element pCode. */
	static String cmd(String pDoc, String pName, String pCode) {
		// FormID may precede Code; Pattern.quote keeps codes with $ literal, and the lazy match
		// ends at the first closing C tag after the code.
		Matcher m = Pattern.compile("<C N=\"" + pName + "\">\\s*(<P N=\"FormID\">[^<]*</P>\\s*)?<P N=\"Code\">" + Pattern.quote(pCode) + "</P>.*?</C>", Pattern.DOTALL).matcher(pDoc);
		return m.find() ? m.group() : "";
	}

	static int count(String pDoc, String pText) {
		// Limit -1 keeps trailing empty parts, so an occurrence at the very end counts: splitting
		// a,b, on a comma yields three parts, hence two.
		return pDoc.split(Pattern.quote(pText), -1).length - 1;
	}

	static final String ROW2 = "ID:2;NAME:Banana;QTY:25;PRICE:0.50;SOLD:2024-01-12;NOTE:;", ROW3 = "ID:3;NAME:Cherry;QTY:5;PRICE:4.00;SOLD:2024-02-01;NOTE:red;";

	static void sql(String pStmt) throws Exception {
		// Each call uses its own connection; several statements may be joined with semicolons.
		try (var c = LuiTestServer.connect(); var st = c.createStatement()) {
			st.execute(pStmt);
		}
	}

	@Test
	void requeryAndFetchRowsReadTheExampleTableInPortionsSortedByTheSoldDate() throws Exception {
		try (Grid g = new Grid()) {
			for (String s : new String[] {"<P N=\"EventCode\">Requery</P>", "<P N=\"Title\">Items</P>", "<P N=\"Totals\">Y</P>", "<P N=\"Sort\">1</P>"})
				assertTrue(g.opened.contains(s), s + " in\n" + g.opened);
			String q = g.send("Requery");
			assertTrue(q.contains("<C N=\"ClearGrid\">") && q.contains("<P N=\"SelectionMode\">Multi</P>"), q);
			// Rows come five at a time in ascending sold date; the first portion holds IDs 1, 2,
			// 3, 5 and 6.
			assertEquals("1,2,3,5,6,", col(q, "ID"));
			assertEquals("2024-01-05,2024-01-12,2024-02-01,2024-02-20,2024-03-03,", col(q, "SOLD"));
			// The NAME cell carries NOTE as hint, exactly one row gets the low style, and no {F:
			// markup reaches the client.
			assertTrue(cmd(q, "Cell", "NAME").contains("<P N=\"Hint\">fresh</P>") && count(q, "<P N=\"Style\">low</P>") == 1 && !q.contains("{F:"), q);
			assertFalse(q.contains("IsLast"), q);
			assertEquals("7,8,10,11,12,", col(g.send("FetchRows"), "ID"));
			String last = g.send("FetchRows");
			// The third portion has the last two rows, which lack a sold date, marks IsLast and
			// asks for GetTotal; a further fetch returns nothing.
			assertEquals("4,9,", col(last, "ID"));
			assertTrue(last.contains("<P N=\"IsLast\">Y</P>") && last.contains("<P N=\"EventCode\">GetTotal</P>"), last);
			assertEquals("", col(g.send("FetchRows"), "ID"));
		}
	}

	@Test
	void gotoCellMovesTheCurrentRowShowsTheUndersideAndOpensPostEditCells() throws Exception {
		try (Grid g = new Grid()) {
			g.send("Requery");
			String m = g.send("GotoCell", "RowNum", "3", "Column", "NOTE", "Context", ROW3);
			// On row 3 the underside shows name, quantity and price, and NOTE opens for editing;
			// on row 2 no cell opens.
			assertTrue(m.contains("<P N=\"Content\">Cherry: 5 x 4.00</P>") && m.contains("<P N=\"Code\">NOTE</P>\n            <P N=\"Edit\">Y</P>"), m);
			LuiAppForm f = g.frm();
			// CurrentRow is the row number and getUK the unique key of that row as CODE:value;.
			assertEquals("3|ID:3;", f.getVal("CurrentRow") + "|" + f.getUK());
			m = g.send("GotoCell", "RowNum", "2", "Column", "NAME", "Context", ROW2);
			assertTrue(m.contains("<P N=\"Content\">Banana: 25 x 0.50</P>") && !m.contains("Edit"), m);
			assertEquals("2|ID:2;|NAME", f.getVal("CurrentRow") + "|" + f.getUK() + "|" + f.getVal("CurrentColumn"));
			g.send("GotoField", "Field", "QTY");
			assertEquals("QTY", f.getVal("CurrentField"));
		}
	}

	@Test
	void getTotalSendsATotalCellPerTotalColumn() throws Exception {
		try (Grid g = new Grid()) {
			g.send("Requery");
			String t = g.send("GetTotal");
			assertTrue(t.contains("<W N=\"ListTotal\">") && count(t, "<C N=\"TotalCell\">") == 2, t);
			assertEquals("12,|166,", col(t, "ID") + "|" + col(t, "QTY"));
		}
	}

	@Test
	void checkingRowsCountsAndListsTheSelection() throws Exception {
		try (Grid g = new Grid()) {
			g.send("Requery");
			LuiAppForm f = g.frm();
			g.send("GotoCell", "RowNum", "2", "Column", "NAME", "Context", ROW2);
			g.send("CheckRow", "IsCheck", "Y");
			g.send("GotoCell", "RowNum", "3", "Column", "NAME", "Context", ROW3);
			g.send("CheckRow", "IsCheck", "Y");
			// Checked rows are counted and listed by key as JSON; inverting two of twelve leaves
			// ten.
			assertEquals("2|[{\"ID\":\"2\"},{\"ID\":\"3\"}]", f.getProperty("CountSelected") + "|" + f.getProperty("RowsSelectedJSON"));
			g.send("InvertChecking");
			assertEquals("10", f.getProperty("CountSelected"));
			g.send("CheckAll");
			assertEquals("12", f.getProperty("CountSelected"));
			g.send("UnCheckAll");
			assertEquals("0", f.getProperty("CountSelected"));
			String m = g.send("ChangeMode");
			assertTrue(m.contains("<W N=\"ChangeMode\">") && m.contains("<P N=\"SelectionMode\">Single</P>"), m);
			// Switching to Single selection keeps the current row, ID 3, as the one selected.
			assertEquals("1|[{\"ID\":\"3\"}]", f.getProperty("CountSelected") + "|" + f.getProperty("RowsSelectedJSON"));
			assertTrue(g.send("ChangeMode").contains("<P N=\"SelectionMode\">Multi</P>"));
		}
	}

	@Test
	void queryByExampleFiltersTheRowsByTheOperatorsOfTheDataTypes() throws Exception {
		try (Grid g = new Grid()) {
			g.send("Requery");
			String q = g.send("F7Bar");
			// F7Bar enters query-by-example: selection is switched off and the grid takes QBE
			// input.
			assertTrue(q.contains("<W N=\"QBE\">") && q.contains("<P N=\"SelectionMode\">None</P>") && q.contains("<C N=\"QBEMode\"/>"), q);
			g.send("NewValue", "Field", "NAME", "Value", "%an%", "IsCheckFormat", "Y");
			q = g.send("F8Bar");
			// %an% is a like pattern; F8Bar runs the query and the title gains a QBE suffix.
			assertEquals("2,11,", col(q, "ID"));
			assertTrue(q.contains("<P N=\"Title\">Items - QBE</P>"), q);
			assertTrue(g.send("QBE").contains("<P N=\"Show\">%an%</P>"));
			// A leading ! negates the pattern and a..b is a range; both conditions on one QBE row
			// are joined with and.
			g.send("NewValue", "Field", "NAME", "Value", "!%an%", "IsCheckFormat", "Y");
			g.send("NewValue", "Field", "QTY", "Value", "5..12", "IsCheckFormat", "Y");
			assertEquals("1,3,6,12,4,", col(g.send("F8Bar"), "ID"));
			String mq = g.frm().getVal("MainQuery");
			assertTrue(mq.contains("\"NAME\" not like '%an%'") && mq.contains("\"QTY\" between '5'::numeric and '12'::numeric"), mq);
			g.send("F7Bar");
			g.send("NewValue", "Field", "NAME", "Value", "", "IsCheckFormat", "Y");
			// The operator is sent XML-escaped; the lone = on SOLD, typed on QBE row 2, becomes is
			// null, and separate rows are joined with or.
			g.send("NewValue", "Field", "QTY", "Value", "&gt;25", "IsCheckFormat", "Y");
			g.send("GotoCell", "RowNum", "2", "Column", "SOLD");
			g.send("NewValue", "Field", "SOLD", "Value", "=", "IsCheckFormat", "Y");
			assertEquals("7,10,4,9,", col(g.send("F8Bar"), "ID"));
			assertTrue(g.frm().getVal("MainQuery").contains("where \"QTY\">'25'::numeric or \"SOLD\" is null"), g.frm().getVal("MainQuery"));
			// The NOT menu item negates the whole QBE condition and brings back the rows it
			// excluded.
			q = g.send("ChoiceMenuItem", "Code", "SYSMENU$QBENOT");
			assertEquals("1,2,3,5,6,", col(q, "ID"));
			assertTrue(q.contains("<P N=\"Title\">Items - NOT(QBE)</P>"), q);
		}
	}

	@Test
	void aSQLConditionComparesAValueWithAHashAsTextAndKeepsAnOpenRangeBound() throws Exception {
		try (Grid g = new Grid()) {
			g.send("Requery");
			LuiApplication a = g.frm().application;
			// A metadata connection is borrowed from the pool and must go back through SetFree
			// even when an assertion fails.
			LuiDbConn lc = a.metaConnPool.GetFree("en_US", "ENG", a.code, null, null);
			try {
				// A # in the value stays a plain character of the string literal.
				assertEquals("\"NAME\"='No#5'", new LuiSQLCondition(lc, g.frm().elements.get("NAME"), "No#5").condition);
				// An open range keeps its lower bound and gets some upper bound, so only the
				// prefix is checked.
				String c = new LuiSQLCondition(lc, g.frm().elements.get("QTY"), "5..").condition;
				assertTrue(c.startsWith("\"QTY\" between '5'::numeric and "), c);
			} finally {
				a.metaConnPool.SetFree(lc);
			}
		}
	}

	@Test
	void theColumnMenuSortsDescendingAndALeadingZeroPutsNullsFirst() throws Exception {
		try (Grid g = new Grid()) {
			g.send("Requery");
			String m = g.send("ColumnLMB", "Column", "QTY");
			assertTrue(m.contains("<W N=\"CellRMB\">") && m.contains("<P N=\"Code\">COLMENU$SORTDESC</P>") && m.contains("<P N=\"Label\">Sort descending</P>"), m);
			String q = g.send("ChoiceMenuItem", "Code", "COLMENU$SORTDESC");
			// Descending QTY puts ID 10 first and sets the column's Sort to -1.
			assertEquals("10,7,2,9,6,", col(q, "ID"));
			assertTrue(q.contains("<P N=\"Code\">QTY</P>\n            <P N=\"Sort\">-1</P>"), q);
			// A leading zero, as in 05, asks for nulls first and -7 for descending; positions are
			// renumbered to 01 and -2, so IDs 9 and 4, without a date, lead.
			g.frm().JSON2sort("[{\"code\":\"SOLD\",\"sort\":\"05\"},{\"code\":\"NAME\",\"sort\":\"-7\"}]");
			q = g.send("Requery");
			assertEquals("9,4,1,2,3,", col(q, "ID"));
			assertTrue(g.frm().getVal("MainQuery").contains("order by \"SOLD\" asc nulls first ,\"NAME\" desc"), g.frm().getVal("MainQuery"));
			assertTrue(q.contains("<P N=\"Code\">SOLD</P>\n            <P N=\"Sort\">01</P>") && q.contains("<P N=\"Sort\">-2</P>"), q);
		}
	}

	@Test
	void columnPreferencesAreWrittenForTheUserAndReadBackByTheirKey() throws Exception {
		try (Grid g = new Grid()) {
			g.send("Requery");
			g.send("SetUserProperty", "Element", "NAME", "Property", "ColWidth", "Value", "120");
			g.send("SetUserProperty", "Element", "NOTE", "Property", "Group", "Value", "OVERFLOW");
			g.send("SetUserProperty", "Property", "WinWidth", "Value", "800");
			g.send("SetUserProperty", "Property", "WinWidth", "Value", "900");
			try (var c = LuiTestServer.connect(); var rs = c.createStatement().executeQuery("select string_agg(pk||'='||value, ' ' order by pk) from lui_t_user_pref where value<>''")) {
				rs.next();
				// Keys join app, form, config, element and property with dots; Group is stored as
				// Parent, and the second WinWidth replaced the first.
				assertEquals("lui.EXAMPLE.EX_ITEMS.DEFAULT....WinWidth=900 lui.EXAMPLE.EX_ITEMS.DEFAULT..NAME..ColWidth=120 "
						+ "lui.EXAMPLE.EX_ITEMS.DEFAULT..NOTE..Parent=OVERFLOW", rs.getString(1));
			}
			assertEquals("900", g.frm().getVisualPref("", "WinWidth", ""));
			// RELOAD applies the stored width and group; NOTE is sent once, and the OVERFLOW group
			// is created with Type Overflow.
			String r = g.send("ButtonPressed", "Code", "RELOAD");
			assertTrue(cmd(r, "Column", "NAME").contains("<P N=\"Width\">120</P>") && cmd(r, "Column", "NOTE").contains("<P N=\"Group\">OVERFLOW</P>")
					&& count(r, "<C N=\"Column\">\n            <P N=\"Code\">NOTE<") == 1
					&& cmd(r, "Group", "OVERFLOW").contains("<P N=\"Type\">Overflow</P>"), r);
			String m = g.send("ColumnLMB", "Column", "NAME");
			assertTrue(m.contains("<W N=\"ColWidth\">") && m.contains("<P N=\"Width\">120</P>"), m);
		} finally {
			sql("delete from lui.lui_t_user_pref");
		}
	}

	@Test
	void aUserConfigurationRestoresItsSortAndQueryAndZeroTheMetadata() throws Exception {
		// Config 7 sorts by sold date descending, keeps QTY >= 8 and negates it through QBE_NOT;
		// config 8 keeps PRICE < 1 and sorts by NOTE.
		sql("insert into lui.lui_t_user_config (id, name, user_name, parent_app, parent_form, parent_config, order_by) values (7, 'In stock', 'lui',"
				+ " 'EXAMPLE', 'EX_ITEMS', 'DEFAULT', 'SOLD:-1;ID:1;'); insert into lui.lui_t_user_condition values (7, 'QTY', '>=8', 1);"
				+ " insert into lui.lui_t_user_pref (user_name, app_code, usrcfg_id, property_code, value) values ('lui', 'EXAMPLE', 7, 'QBE_NOT', 'Y');"
				+ " insert into lui.lui_t_user_config (id, name, user_name, parent_app, parent_form, parent_config, order_by) values (8, 'Cheap', 'lui',"
				+ " 'EXAMPLE', 'EX_ITEMS', 'DEFAULT', 'NOTE:1;ID:1;'); insert into lui.lui_t_user_condition values (8, 'PRICE', '<1', 1)");
		try (Grid g = new Grid()) {
			g.send("Requery");
			String r = g.send("ChangeConfig", "ConfigID", "7");
			// ConfigList marks the active configuration by an empty id; SOLD takes the sort of
			// config 7 and the client is asked to requery.
			assertTrue(r.contains("<P N=\"ConfigList\">0:Base configuration;8:Cheap;:In stock;</P>") && cmd(r, "Column", "SOLD").contains("<P N=\"Sort\">-1</P>")
					&& r.contains("<P N=\"EventCode\">Requery</P>"), r);
			String q = g.send("Requery");
			// The negated condition leaves the items with fewer than eight units, latest sold
			// first.
			assertEquals("11,8,5,3,", col(q, "ID"));
			assertTrue(q.contains("<P N=\"Title\">Items - NOT(QBE)</P>"), q);
			g.send("ChangeConfig", "ConfigID", "8");
			q = g.send("Requery");
			assertEquals("9,2,10,", col(q, "ID"));
			assertTrue(q.contains("<P N=\"Title\">Items - QBE</P>"), q);
			r = g.send("ChangeConfig", "ConfigID", "0");
			// Config 0 restores the base sort, and the title loses its QBE suffix.
			assertTrue(r.contains("<P N=\"ConfigList\">:Base configuration;8:Cheap;7:In stock;</P>") && cmd(r, "Column", "SOLD").contains("<P N=\"Sort\">1</P>"), r);
			q = g.send("Requery");
			assertEquals("1,2,3,5,6,", col(q, "ID"));
			assertTrue(q.contains("<P N=\"Title\">Items</P>"), q);
		} finally {
			sql("delete from lui.lui_t_user_config; delete from lui.lui_t_user_pref");
		}
	}

	@Test
	void actionsRefreshTheCurrentRowAllRowsOrTheForm() throws Exception {
		try (Grid g = new Grid()) {
			g.send("Requery");
			g.send("GotoCell", "RowNum", "2", "Column", "NOTE", "Context", ROW2);
			String r = g.send("NewValue", "Field", "NOTE", "Value", "ripe", "IsCheckFormat", "Y");
			// Editing NOTE in the list refreshes the current row, row 2, and the value is shown in
			// upper case.
			assertTrue(r.contains("<W N=\"ReQuery-Current\">") && r.contains("<P N=\"RowNum\">2</P>") && cmd(r, "Cell", "NOTE").contains("<P N=\"Show\">RIPE</P>"), r);
			sql("update example.item set qty = 99 where id = 1");
			// REQUERY rereads all rows, so the update made outside the client shows.
			r = g.send("ButtonPressed", "Code", "REQUERY");
			assertTrue(r.contains("<C N=\"ClearGrid\">") && cmd(r, "Cell", "QTY").contains("<P N=\"Show\">99</P>"), r);
			assertEquals("1,2,3,5,6,", col(r, "ID"));
			r = g.send("ButtonPressed", "Code", "RELOAD");
			assertTrue(r.contains("<W N=\"ReloadForm\">") && r.contains("<P N=\"EventCode\">Requery</P>"), r);
		} finally {
			// Restores the quantity and note that the test changed.
			sql("update example.item set qty = 10 where id = 1; update example.item set note = null where id = 2");
		}
	}

	@Test
	void eachItemOfAnItemTemplateGetsItsActionWithItsOwnParameter() throws Exception {
		// LIST_TEMPLATE holds an ITEM TXT with an action EDIT$TXT and a PARAM P_V under it; three
		// EX_ITEMS columns take TXT as ITEM_TEMPLATE.
		sql("insert into lui.lui_t_form (app_code, code, formtype_code) values ('EXAMPLE', 'LIST_TEMPLATE', 'LIST');"
				+ " insert into lui.lui_t_config (app_code, form_code, code, name) values ('EXAMPLE', 'LIST_TEMPLATE', 'DEFAULT', 'Default');"
				+ " insert into lui.lui_t_element (app_code, form_code, code, name, etype, seq, element_code) values ('EXAMPLE', 'LIST_TEMPLATE', 'TXT', 'TXT', 'ITEM', 1, null),"
				+ " ('EXAMPLE', 'LIST_TEMPLATE', 'EDIT$TXT', 'EDIT$TXT', 'ACTION', 2, 'TXT'), ('EXAMPLE', 'LIST_TEMPLATE', 'P_V', 'P_V', 'PARAM', 3, 'EDIT$TXT');"
				+ " insert into lui.lui_t_value (app_code, form_code, config_code, element_code, property_code, value, is_multilang)"
				+ " select 'EXAMPLE', 'EX_ITEMS', 'DEFAULT', c, 'ITEM_TEMPLATE', 'TXT', 'N' from unnest(array['ID', 'NAME', 'QTY']) c");
		try (Grid g = new Grid()) {
			StringBuilder r = new StringBuilder();
			// Each column must get its own action, EDIT$ plus its code, with a PARAM recording the
			// template element it came from.
			for (String a : new String[] {"EDIT$ID", "EDIT$NAME", "EDIT$QTY"})
				for (LuiAppElement e : g.frm().elements.values())
					if (e.getType().equals("PARAM") && e.getParent().equals(a)) r.append(a).append(':').append(e.getProperty("FromTemplate")).append(';');
			assertEquals("EDIT$ID:LIST_TEMPLATE.P_V;EDIT$NAME:LIST_TEMPLATE.P_V;EDIT$QTY:LIST_TEMPLATE.P_V;", r.toString());
		} finally {
			// Cleanup deletes values, elements, config, then form, children before parents.
			sql("delete from lui.lui_t_value where property_code = 'ITEM_TEMPLATE'; delete from lui.lui_t_element where form_code = 'LIST_TEMPLATE';"
					+ " delete from lui.lui_t_config where form_code = 'LIST_TEMPLATE' and app_code = 'EXAMPLE'; delete from lui.lui_t_form where code = 'LIST_TEMPLATE' and app_code = 'EXAMPLE'");
		}
	}

	@Test
	void aSystemMenuActionWithoutRunIsAToolbarButton() throws Exception {
		try (Grid g = new Grid()) {
			LuiAppElement el = g.frm().elements.get("SYSMENU$QBENOT");
			// Without Run the system menu action becomes a toolbar button keyed by its ICON.
			el.addProperty("ICON", "not");
			el.properties.remove("Run");
			assertTrue(g.frm().makeSysToolBarBattonCollection().containsKey("not"));
		}
	}
}
