/*
 * Drives the EXAMPLE application through a test client and checks the menu form, the tree form,
 * context menus and the system menu. Each test opens a session at an initial form with Ex, then
 * sends events that name the current FormID. It checks the returned documents with regular
 * expressions, and it checks server-side form state through the LuiApplication that Ex captured.
 * The helpers formOf, node, labels and childOf pull pieces out of those documents. Tests that
 * change configuration rows or item quantities restore them in finally blocks, so later tests see
 * the example data again.
 */
package selveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Tree and menu forms, context menus and the system menu of the example application (sql/example.sql): EX_MENU, EX_TREE, EX_PRICES. */
class LuiTreeMenuTest extends LuiServerTest {
	/**
	 * The context that the tree form gives Cherry's row, node #8; tests pass it as the Context of
	 * node events aimed at that row.
	 */
	static final String CHERRY = "MONTH:2024-02;ID:3;NAME:Cherry;PRICE:4.00;LEVEL:2;";

	/** A client that has opened EXAMPLE at pInitialForm; form is the FormID that send uses. */
	static class Ex implements AutoCloseable {
		final LuiTestServer.Client c;
		/**
		 * The answer to Open, which holds the initial form and its nodes; later tests look up the
		 * menu form's FormID in it again.
		 */
		final String opened;
		/**
		 * Changed whenever a test moves to another form; send and node always address this FormID.
		 */
		String form;
		/**
		 * Stays null if no new seance appeared while the constructor ran.
		 */
		LuiApplication app;

		Ex(String pInitialForm) throws Exception {
			// The snapshot is taken before connecting, so the loop below only considers seances
			// this client's Open could have created; if several are new, the last one iterated
			// wins.
			Set<LuiSeance> before = seances();
			c = server.client();
			opened = c.send("<E N=\"Open\"><P N=\"Params\">AppCode:EXAMPLE;Lang:ENG;INITIAL_FORM:" + pInitialForm + ";</P></E>");
			// The pattern ".+" accepts any Type, so form becomes the first Form command in the
			// answer.
			form = formOf(opened, ".+");
			for (LuiSeance s : seances()) if (!before.contains(s)) app = s.getApplication();
		}

		/** Sends event pName with FormID and the pairs of parameter name, value (a Context of pairs as a collection). */
		String send(String pName, String... pPars) throws Exception {
			String doc = c.send(LuiTestServer.event(pName, form, pPars));
			// Any answer that contains "Fail" fails the test, and the whole document is shown in
			// the assertion message.
			assertFalse(doc.contains("Fail"), doc);
			return doc;
		}

		/** Sends a node event whose context form is this form. */
		String node(String pEvent, String pNode, String pState, String pType, String pContext) throws Exception {
			// ContextID is the current form, so the server resolves the node against that form and
			// not another one.
			return send(pEvent, "Node", pNode, "State", pState, "NType", pType, "Context", pContext, "ContextID", form);
		}

		/** Opens EX_TREE from the menu item TREE and makes it the current form. */
		String tree() throws Exception {
			// A double click on the menu leaf TREE runs its action, which opens the tree form;
			// formOf fails the test unless a Form of Type Tree comes back.
			String t = node("NodeDC", "TREE", "Leaf", "ROW", "ACTION:TREE;");
			form = formOf(t, "Tree");
			return t;
		}

		LuiAppForm frm() {
			// Reads the server-side state of the current form directly; it gives null if the
			// captured application has no form with that ID.
			return app.forms.get(form);
		}

		@Override
		public void close() throws Exception {
			c.close();
		}
	}

	static Set<LuiSeance> seances() {
		// The copy is made while holding the set's monitor, so callers iterate a snapshot instead
		// of the live set.
		synchronized (server.srv.mSeances) {
			return new HashSet<>(server.srv.mSeances);
		}
	}

	static String formOf(String pDoc, String pType) {
		// pType goes into the pattern unquoted, so callers can pass a regex such as ".+"; the
		// FormID must be word characters and must be followed directly by the Type parameter.
		Matcher m = Pattern.compile("<C N=\"Form\">\\s*<P N=\"FormID\">(\\w+)</P>\\s*<P N=\"Type\">" + pType + "<").matcher(pDoc);
		assertTrue(m.find(), pDoc);
		return m.group(1);
	}

	/** The Node command of pDoc for pNode, with the parameters in one line. */
	static String node(String pDoc, String pNode) {
		// pNode is quoted, while FormID is optional ahead of it; with DOTALL the lazy match ends
		// at the first "</C>", which is this node's own command. Whitespace between tags is then
		// removed, so ">\n      <" becomes "><" and expected text can be written on one line.
		Matcher m = Pattern.compile("<C N=\"Node\">\\s*(<P N=\"FormID\">\\w+</P>\\s*)?<P N=\"Node\">" + Pattern.quote(pNode) + "</P>.*?</C>", Pattern.DOTALL).matcher(pDoc);
		// A node that is absent gives "", so the contains checks built on it simply fail.
		return m.find() ? m.group().replaceAll(">\\s+<", "><") : "";
	}

	/** The Label parameters of pDoc, in order. */
	static String labels(String pDoc) {
		StringBuilder r = new StringBuilder();
		// Every Label in document order, each followed by a comma; labels Lists and Cherry give
		// "Lists,Cherry,". A self-closed empty Label is not matched.
		for (Matcher m = Pattern.compile("<P N=\"Label\">([^<]*)<").matcher(pDoc); m.find(); ) r.append(m.group(1)).append(',');
		return r.toString();
	}

	static String childOf(String pDoc) {
		Matcher m = Pattern.compile("<P N=\"ChildsContextID\">(\\w+)</P>").matcher(pDoc);
		// The answer must hold both a ChildsContextID and the EA1 window; the child form's FormID
		// is returned.
		assertTrue(m.find() && pDoc.contains("<W N=\"EA1\">"), pDoc);
		return m.group(1);
	}

	@Test
	void menuItemsComeFromTheActionsTheRowsOfSqlAndTheUserConfigurationsAndRun() throws Exception {
		// User configuration 7, named Cheap, filters EX_ITEMS to PRICE < 1 and orders by SOLD; it
		// should appear in the menu as ITEMS-7.
		LuiGridTest.sql("insert into lui.lui_t_user_config (id, name, user_name, parent_app, parent_form, parent_config, menu_appr, order_by) values (7, 'Cheap', 'lui',"
				+ " 'EXAMPLE', 'EX_ITEMS', 'DEFAULT', 'Y', 'SOLD:1;'); insert into lui.lui_t_user_condition values (7, 'PRICE', '<1', 1)");
		try (Ex m = new Ex("EX_MENU")) {
			assertEquals("Lists,Cherry,Elderberry,Honeydew,", labels(m.opened));
			assertTrue(node(m.opened, "LISTS").contains("<P N=\"State\">Collapsed</P><P N=\"Selected\">Y</P>"), m.opened);
			// Menu nodes for LOW items are named from the absolute hash code of the item name, so
			// the test computes the same code.
			assertTrue(node(m.opened, "LOW-" + Math.abs("Cherry".hashCode())).contains("<P N=\"Context\">ACTION:LOW;ITEM_ID:3;</P>"), m.opened);
			assertEquals("LISTS", m.frm().getProperty("CurrentMenuItem"));
			String e = m.node("ChangeState", "LISTS", "Collapsed", "ROW", "ACTION:LISTS;");
			// Expanding LISTS returns its window with the child items ITEMS (collapsible) and TREE
			// (a leaf), and marks LISTS as Expanded.
			assertTrue(e.contains("<W N=\"Menu LISTS\">") && node(e, "ITEMS").contains("Collapsed") && node(e, "TREE").contains("Leaf") && node(e, "LISTS").contains("Expanded"), e);
			m.send("CheckNode", "Node", "TREE", "State", "Leaf", "Context", "ACTION:TREE;", "ContextID", m.form, "isCheck", "Y");
			// Checks accumulate in ItemsSelectedJSON; LISTS was already selected when the menu
			// opened.
			assertEquals("{\"LISTS\":\"Y\",\"TREE\":\"Y\"}", m.frm().getProperty("ItemsSelectedJSON"));
			String low = "LOW-" + Math.abs("Cherry".hashCode());
			m.send("CheckNode", "Node", low, "State", "Leaf", "Context", "ACTION:LOW;ITEM_ID:3;", "ContextID", m.form, "isCheck", "Y");
			assertEquals("{\"LISTS\":\"Y\",\"TREE\":\"Y\",\"" + low + "\":\"Y\"}", m.frm().getProperty("ItemsSelectedJSON"));
			e = m.node("ChangeState", "ITEMS", "Collapsed", "ROW", "ACTION:ITEMS;");
			assertTrue(node(e, "ITEMS-7").contains("<P N=\"Label\">Cheap</P>"), e);
			m.form = formOf(m.node("NodeDC", "ITEMS-7", "Leaf", "ROW", "ACTION:ITEMS-7;"), "List");
			// With the Cheap configuration only the items priced under 1 remain, ordered by SOLD:
			// IDs 2, 10 and 9.
			assertEquals("2,10,9,", LuiGridTest.col(m.send("Requery"), "ID"));
			// Switches back to the menu form, whose Type is Tree, so that the following events go
			// to it.
			m.form = formOf(m.opened, "Tree");
			m.node("ChangeNode", "LOW-" + Math.abs("Honeydew".hashCode()), "Leaf", "ROW", "ACTION:LOW;ITEM_ID:8;");
			// After ChangeNode makes Honeydew's LOW node current, DefaultAction runs it and opens
			// a Blanc form showing Honeydew.
			String b = m.send("DefaultAction");
			formOf(b, "Blanc");
			assertTrue(b.contains("<P N=\"Show\">Honeydew</P>"), b);
		} finally {
			// All user configurations are deleted, whether or not the assertions passed.
			LuiGridTest.sql("delete from lui.lui_t_user_config");
		}
	}

	@Test
	void treeRowsAreNodesUnderTheirLevelAndContinueFetchesMore() throws Exception {
		try (Ex t = new Ex("EX_MENU")) {
			String q = t.tree(), f = t.form;
			// Node #1 is the level-1 group of rows without a month; its label "-" and its empty
			// fields come from its context.
			assertEquals("<C N=\"Node\"><P N=\"Node\">" + f + "#1</P><P N=\"Label\">-</P><P N=\"Icon\">folder</P><P N=\"Hint\"/><P N=\"State\">Expanded</P>"
					+ "<P N=\"Context\">MONTH:-;ID:;NAME:-;PRICE:;LEVEL:1;</P><P N=\"ParentNode\"/></C>", node(q, f + "#1"));
			assertTrue(node(q, f + "#2").contains("<P N=\"Label\">Date</P><P N=\"Icon\">item</P><P N=\"Hint\">3.10</P><P N=\"State\">Collapsed</P>"), q);
			// The first fetch stops with a Continue node whose Context is the next offset, 8, and
			// no node #9 has been sent yet.
			assertTrue(node(q, f + "#Continue").contains("<P N=\"Context\">8</P>") && !q.contains(f + "#9<"), q);
			String c = t.node("ChangeNode", f + "#Continue", "Continue", "CONTINUE", "8");
			// Continuing deletes the old Continue node, adds rows from #9 on under their group #7,
			// and sends a new Continue carrying 16.
			assertTrue(c.contains("<C N=\"DeleteNode\">") && node(c, f + "#9").contains("Elderberry") && node(c, f + "#9").contains("<P N=\"ParentNode\">" + f + "#7</P>")
					&& node(c, f + "#Continue").contains("<P N=\"Context\">16</P>"), c);
			c = t.node("ChangeState", f + "#Continue", "Continue", "CONTINUE", "16");
			// ChangeState on the Continue node fetches the next rows too, here two rows and a new
			// month group.
			assertEquals("Mango,2024-06,Nectarine,", labels(c));
			t.node("ChangeNode", f + "#8", "Collapsed", "ROW", CHERRY);
			// Selecting #8 makes row 8 current, with unique key ID:3, and makes the tree form the
			// context fork.
			assertEquals("8|ID:3;|" + f, t.frm().getVal("CurrentRow") + "|" + t.frm().getUK() + "|" + t.frm().getVal("ContextForkID"));
		}
	}

	@Test
	void changeStateExpandsARowIntoActionsAndAnActionIntoAChildTreeAndCollapses() throws Exception {
		try (Ex t = new Ex("EX_MENU")) {
			t.tree();
			String f = t.form;
			t.node("ChangeNode", f + "#8", "Collapsed", "ROW", CHERRY);
			String e = t.node("ChangeState", f + "#8", "Collapsed", "ROW", CHERRY);
			// Expanding a row lists its actions as child nodes of that row.
			assertEquals("Cheaper items,Dearer items,", labels(e));
			assertTrue(e.contains("<W N=\"Expand_Row\">") && node(e, f + "#8 CHEAPER").contains("<P N=\"ParentNode\">" + f + "#8</P>") && node(e, f + "#8").contains("Expanded"), e);
			e = t.node("ChangeState", f + "#8 CHEAPER", "Collapsed", "ACTION", "");
			String child = childOf(e);
			assertTrue(node(e, f + "#8 CHEAPER").contains("<P N=\"Label\">Items by price</P>") && e.contains("<P N=\"ParentNode\">" + f + "#8 CHEAPER</P>"), e);
			// Only labels before the EA1 window are read, so the labels of the child form's rows
			// are compared on their own.
			assertEquals("Lemon: 0.40,Banana: 0.50,Kiwi: 0.80,Apple: 1.20,Nectarine: 1.60,Grape: 1.75,Fig: 2.25,Mango: 2.90,Date: 3.10,",
					labels(e.substring(0, e.indexOf("<W N=\"EA1\">"))));
			String c = t.node("ChangeState", f + "#8 CHEAPER", "Expanded", "ACTION", "");
			// Collapsing the action closes its child form and shows the action as a Collapsed node
			// again.
			assertTrue(c.contains("<C N=\"CloseForm\">\n            <P N=\"FormID\">" + child + "</P>") && c.contains("<P N=\"Label\">Cheaper items</P>\n            <P N=\"State\">Collapsed</P>"), c);
			child = childOf(t.node("ChangeState", f + "#8 DEARER", "Collapsed", "ACTION", ""));
			c = t.node("ChangeState", f + "#8", "Expanded", "ROW", CHERRY);
			// Collapsing the row deletes all its children and closes the child form opened under
			// DEARER; the application no longer holds that form.
			assertTrue(c.contains("<C N=\"DeleteChilds\"/>") && c.contains("<P N=\"State\">Collapsed</P>\n            <P N=\"Label\">Cherry</P>")
					&& c.contains("<C N=\"CloseForm\">\n            <P N=\"FormID\">" + child + "</P>") && !t.app.forms.containsKey(child), c);
		}
	}

	@Test
	void checkNodeChecksRowsOfTheContextFormAndNodeDCRunsTheDoubleClickActionOrToggles() throws Exception {
		try (Ex t = new Ex("EX_MENU")) {
			t.tree();
			String f = t.form;
			t.node("ChangeNode", f + "#8", "Collapsed", "ROW", CHERRY);
			t.send("CheckNode", "Node", f + "#6", "State", "Collapsed", "Context", "MONTH:2024-01;ID:2;NAME:Banana;PRICE:0.50;LEVEL:2;", "ContextID", f, "isCheck", "Y");
			// Checking #6 while #8 is current gives two selected rows and switches the form to
			// Multi selection.
			assertEquals("2|Multi", t.frm().getProperty("CountSelected") + "|" + t.frm().getProperty("SelectionMode"));
			t.send("CheckNode", "Node", f + "#8", "State", "Collapsed", "Context", CHERRY, "ContextID", f, "isCheck", "N");
			// Unchecking #8 leaves only Banana, ID 2.
			assertEquals("1|[{\"ID\":\"2\"}]", t.frm().getProperty("CountSelected") + "|" + t.frm().getProperty("RowsSelectedJSON"));
			// a node of the menu checked through the tree form checks that menu item
			String menu = formOf(t.opened, ".+");
			t.send("CheckNode", "Node", "TREE", "State", "Leaf", "Context", "ACTION:TREE;", "ContextID", menu, "isCheck", "Y");
			assertTrue(t.app.forms.get(menu).getProperty("ItemsSelectedJSON").contains("\"TREE\":\"Y\""), t.app.forms.get(menu).getProperty("ItemsSelectedJSON"));
			// A double click on a group node toggles its state instead of opening a Blanc form.
			String c = t.node("NodeDC", f + "#7", "Expanded", "ROW", "MONTH:2024-02;ID:;NAME:2024-02;PRICE:;LEVEL:1;");
			assertTrue(c.contains("<W N=\"ChangeState\">") && c.contains("<P N=\"Label\">2024-02</P>") && !c.contains("Blanc"), c);
			t.node("ChangeNode", f + "#8", "Collapsed", "ROW", CHERRY);
			t.form = formOf(t.send("EnterBar"), "Blanc");
			t.send("NewValue", "Field", "QTY", "Value", "6", "IsCheckFormat", "Y");
			assertTrue(t.send("F10Bar").contains("<C N=\"CloseForm\">"));
			// F10Bar saved QTY 6 for item 3 in the database; the finally block restores 5.
			assertEquals("6", LuiBlankTest.sql("select qty from example.item where id=3"));
			t.form = f;
			String b = t.node("NodeDC", f + "#8", "Collapsed", "ROW", CHERRY);
			// A double click on a row node runs the row's double-click action, which opens a Blanc
			// form showing Cherry.
			formOf(b, "Blanc");
			assertTrue(b.contains("<P N=\"Show\">Cherry</P>"), b);
		} finally {
			LuiGridTest.sql("update example.item set qty = 5 where id = 3");
		}
	}

	@Test
	void nodeRMBOffersTheActionsOfTheNodeAndChoiceMenuItemRunsOne() throws Exception {
		try (Ex m = new Ex("EX_MENU")) {
			String r = m.node("NodeRMB", "TREE", "Leaf", "ROW", "ACTION:TREE;");
			// The right-click menu of TREE holds only the language items.
			assertTrue(r.contains("<W N=\"NodeRMB\">") && r.contains("<C N=\"LocalMenu\"/>") && labels(r).equals("English,Русский,"), r);
			r = m.send("ChoiceMenuItem", "Type", "Action", "Code", "LANG-" + Math.abs("Русский".hashCode()));
			// Choosing Russian renders the menu form again, with its title and labels in Russian.
			assertTrue(r.contains("<P N=\"Title\">Пример</P>") && labels(r).startsWith("Списки,"), r);
			m.form = formOf(m.opened, "Tree");
			m.tree();
			String f = m.form;
			m.node("ChangeNode", f + "#8", "Collapsed", "ROW", CHERRY);
			r = m.node("NodeRMB", f + "#8", "Collapsed", "ROW", CHERRY);
			// With Russian chosen, a row's right-click menu offers EDIT under its Russian label.
			assertTrue(r.contains("<P N=\"Code\">EDIT</P>") && labels(r).equals("Изменить,"), r);
			m.node("ChangeState", f + "#8", "Collapsed", "ROW", CHERRY);
			r = m.node("NodeRMB", f + "#8 DEARER", "Collapsed", "ACTION", "");
			assertTrue(r.contains("<P N=\"Code\">DEARER</P>") && labels(r).equals("Открыть как список,"), r);
			r = m.send("ChoiceMenuItem", "Type", "Action", "Code", "DEARER");
			m.form = formOf(r, "List");
			assertTrue(r.contains("<P N=\"Title\">Товары по цене</P>"), r);
			// The list opened by DEARER from Cherry's row holds IDs 8 and 5.
			assertEquals("8,5,", LuiGridTest.col(m.send("Requery"), "ID"));
		}
	}

	@Test
	void nodeDCOnAMenuNodeSentToAnotherFormRunsTheItemOfTheMenu() throws Exception {
		try (Ex m = new Ex("EX_MENU")) {
			String menu = m.form;
			m.form = formOf(m.node("NodeDC", "ITEMS", "Leaf", "ROW", "ACTION:ITEMS;"), "List");
			// ITEMS keeps the menu busy while its list is open: the menu is made idle
			m.app.forms.get(menu).setVal("CurrentAction", "");
			// ContextID names the menu while FormID is the list, so the menu's LOW item is the one
			// that runs.
			String b = m.send("NodeDC", "Node", "LOW-" + Math.abs("Cherry".hashCode()), "State", "Leaf", "NType", "ROW", "Context", "ACTION:LOW;ITEM_ID:3;", "ContextID", menu);
			formOf(b, "Blanc");
			assertTrue(b.contains("<P N=\"Show\">Cherry</P>"), b);
		}
	}

	@Test
	void nodeRMBOnAMenuItemOffersItsRMBChildren() throws Exception {
		LuiGridTest.sql("insert into lui.lui_t_element (app_code, form_code, code, name, etype, seq, element_code) values ('EXAMPLE', 'EX_MENU', 'TREE_NEW', 'TREE_NEW', 'ACTION', 30, 'TREE');"
				+ " insert into lui.lui_t_value (app_code, form_code, config_code, element_code, property_code, value, is_multilang) values"
				+ " ('EXAMPLE', 'EX_MENU', 'DEFAULT', 'TREE_NEW', 'ROLE', 'RMB', 'N'), ('EXAMPLE', 'EX_MENU', 'DEFAULT', 'TREE_NEW', 'PROMPT', 'In a new window', 'N')");
		try (Ex m = new Ex("EX_MENU")) {
			// The RMB child comes before the language items.
			assertEquals("In a new window,English,Русский,", labels(m.node("NodeRMB", "TREE", "Leaf", "ROW", "ACTION:TREE;")));
		} finally {
			LuiGridTest.sql("delete from lui.lui_t_value where element_code = 'TREE_NEW'; delete from lui.lui_t_element where code = 'TREE_NEW'");
		}
	}

	@Test
	void contextMenusOfCellsColumnsAndFieldsAndTheirButtons() throws Exception {
		try (Ex g = new Ex("EX_ITEMS")) {
			String list = g.form;
			g.send("Requery");
			String r = g.send("CellRMB", "Row", "3", "Column", "QTY", "Context", LuiGridTest.ROW3);
			assertTrue(r.contains("<W N=\"CellRMB\">") && labels(r).startsWith("One more,") && labels(r).contains(",Edit,") && labels(r).contains(",Items by month,")
					&& r.contains("<C N=\"AddLocalItems\">\n            <P N=\"Group\">Local</P>"), r);
			r = g.send("ColumnLMB", "Column", "QTY");
			assertTrue(r.contains("<C N=\"LocalMenu\"/>") && r.contains("<P N=\"Code\">COLMENU$SORTDESC</P>"), r);
			g.send("GotoCell", "RowNum", "3", "Column", "QTY", "Context", LuiGridTest.ROW3);
			r = g.send("CellButton", "Column", "QTY", "Name", "plus");
			// The plus button raises QTY from 5 to 6 and requeries the current row; the finally
			// block restores 5.
			assertTrue(r.contains("<W N=\"ReQuery-Current\">") && r.contains("<P N=\"Show\">6</P>") && r.contains("<P N=\"Buttons\">plus:;</P>"), r);
			g.form = formOf(g.send("DefaultAction"), "Blanc");
			r = g.send("FieldRMB", "Field", "NOTE");
			assertTrue(r.contains("<W N=\"NOTE LocalMenu\">") && labels(r).endsWith("Clear the note,") && r.contains("<P N=\"Group\">Last</P>"), r);
			g.send("GotoField", "Field", "NOTE");
			r = g.send("FieldButton", "Name", "clear");
			// The clear button empties NOTE; CANCEL then discards the edit.
			assertTrue(r.contains("<P N=\"Code\">NOTE</P>\n            <P N=\"Show\"/>"), r);
			g.send("ButtonPressed", "Code", "CANCEL");
			g.form = list;
			formOf(g.send("ToolBarButton", "Name", "tree"), "Tree");
		} finally {
			LuiGridTest.sql("update example.item set qty = 5 where id = 3");
		}
	}

	@Test
	void systemMenuGroupsTheItemsOfTheWindowAndRunsASingleOneAtOnce() throws Exception {
		try (Ex t = new Ex("EX_MENU")) {
			String h = t.send("SystemMenu", "WindowID", t.frm().getVal("WindowID"));
			// On the menu window the answer holds no SystemMenu command and shows the window's
			// text instead.
			assertTrue(!h.contains("SystemMenu") && h.contains("<P N=\"Text\">Menu: Example Item: Lists</P>"), h);
			t.tree();
			String r = t.send("SystemMenu", "WindowID", t.frm().getVal("WindowID"));
			StringBuilder g = new StringBuilder();
			// Collects code:group pairs from each SYSMENU item in order, such as "ABOUT:Help;".
			for (Matcher m = Pattern.compile("<P N=\"Code\">SYSMENU\\$(\\w+)</P>\\s*<P N=\"Label\">[^<]*</P>\\s*<P N=\"Group\">(\\w+)<").matcher(r); m.find(); )
				g.append(m.group(1)).append(':').append(m.group(2)).append(';');
			assertEquals("EXECUTEQUERY:List;FULLPATH:AddOns;CHOOSELANGUAGE:Lang;GETSTAT:Supp;ABOUT:Help;ITEMS:Usr;", g.toString());
			r = t.send("ChoiceMenuItem", "Type", "System", "Code", "SYSMENU$CHOOSELANGUAGE");
			// The answer holds the tree form's title in Russian, while the data label Date stays
			// as it is.
			assertTrue(r.contains("<P N=\"Title\">Товары по месяцам</P>") && r.contains("<P N=\"Label\">Date</P>"), r);
		}
	}
}
