/*
 * Drives single-record blank forms of the example application through a test server client. Each
 * test opens EXAMPLE, moves to a row of the EX_ITEMS list and opens EX_ITEM on it, then sends
 * events and checks both the XML replies and the server-side form state. The Ex helper holds one
 * client and a mutable current FormID that every send targets, so tests switch between list and
 * blank by assigning Ex.form. Database effects are checked through separate JDBC connections,
 * which see committed data only. Tests that change shared rows or metadata restore them in finally
 * blocks.
 */
package selveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LuiDbInterface.LuiDbConn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Blank forms, data entry and actions on the example application (sql/example.sql): EX_ITEM opened from EX_ITEMS. */
class LuiBlankTest extends LuiServerTest {
	/** A client that has opened EXAMPLE: list is the FormID of EX_ITEMS, form the FormID that send uses. */
	static class Ex implements AutoCloseable {
		final LuiTestServer.Client c;
		final String list;
		/**
		 * form changes as tests move between list, blank and nested forms; opened keeps the reply
		 * to Open for tests that look for script commands in it.
		 */
		String form, opened;

		Ex() throws Exception {
			c = server.client();
			// Both list and form start at the FormID of the List form in the Open reply, so the
			// first sends go to EX_ITEMS.
			list = form = formOf(opened = c.send("<E N=\"Open\"><P N=\"AppCode\">EXAMPLE</P><P N=\"Lang\">ENG</P></E>"), "List");
		}

		/** Sends event pName with FormID and the pairs of parameter name, value. */
		String send(String pName, String... pPars) throws Exception {
			// Every event goes to the FormID held in form at call time, so the order of assigning
			// form and sending matters.
			return c.send(LuiTestServer.event(pName, form, pPars));
		}

		/** Opens EX_ITEM on row pRow (Context pContext) of EX_ITEMS by pEvent and makes it the current form. */
		String open(String pRow, String pContext, String pEvent) throws Exception {
			// Resets to the list first, since an earlier open or assignment may have left form
			// pointing at a closed blank.
			form = list;
			// Requery loads the rows so that GotoCell can land on row pRow; pContext must describe
			// that row as CODE:value; pairs.
			send("Requery");
			send("GotoCell", "RowNum", pRow, "Column", "NAME", "Context", pContext);
			String o = send(pEvent);
			// The reply must contain a form of Type Blanc, or formOf fails the test; its FormID
			// becomes the send target.
			form = formOf(o, "Blanc");
			return o;
		}

		LuiAppForm frm() {
			return exampleForm(form);
		}

		@Override
		public void close() throws Exception {
			c.close();
		}
	}

	static String sql(String pQuery) throws Exception {
		try (var c = LuiTestServer.connect(); var st = c.createStatement(); var rs = st.executeQuery(pQuery)) {
			// Opens a new connection per call, so only committed data is visible; returns the
			// first column of the first row, or null when there is no row.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static String formOf(String pDoc, String pType) {
		// Captures a FormID of word characters, plus and minus signs that is followed, across
		// whitespace, by a Type starting with pType; the first such form in the reply wins.
		Matcher m = Pattern.compile("<C N=\"Form\">\\s*<P N=\"FormID\">([\\w+-]+)</P>\\s*<P N=\"Type\">" + pType).matcher(pDoc);
		assertTrue(m.find(), pDoc);
		return m.group(1);
	}

	@Test
	void editOpensTheBlankOfTheCurrentRowAndSaveWritesTheTableAndClosesIt() throws Exception {
		try (Ex g = new Ex()) {
			String o = g.open("3", LuiGridTest.ROW3, "DefaultAction");
			has(o, "<C N=\"DisableWindow\">", "<C N=\"Focus\">", "<P N=\"Title\">Item</P>", "<P N=\"Show\">Cherry</P>", "<P N=\"Show\">2024-02-01</P>");
			// COMMIT must be commit on the blank, which lets SAVE reach the table seen by the
			// separate connection below.
			assertEquals("commit", g.frm().getProperty("COMMIT"));
			g.send("NewValue", "Field", "NAME", "Value", "Cherry pie", "IsCheckFormat", "Y");
			// SAVE must close the blank and its window and refresh the current list row with the
			// new name.
			has(g.send("ButtonPressed", "Code", "SAVE"), "<C N=\"CloseForm\">", "<C N=\"CloseWindow\">", "<W N=\"ReQuery-Current\">", "<P N=\"Show\">Cherry pie</P>");
			assertEquals("Cherry pie", sql("select name from example.item where id=3"));
			g.form = g.list;
			assertEquals("", g.frm().getVal("CurrentAction"));
		}
	}

	@Test
	void aFieldRefreshAfterTheListMovedToAnotherColumnSendsTheEditedCell() throws Exception {
		try (Ex g = new Ex()) {
			// With AFTER set to FIELD the list refreshes one cell after the save; moving the list
			// to the QTY column before saving checks that the refreshed cell is still the edited
			// NAME.
			exampleForm(g.list).elements.get("EDIT").setProperty("AFTER", "FIELD");
			g.open("3", LuiGridTest.ROW3, "DefaultAction");
			String blank = g.form;
			g.send("NewValue", "Field", "NAME", "Value", "Cherry pie", "IsCheckFormat", "Y");
			g.form = g.list;
			g.send("GotoCell", "RowNum", "3", "Column", "QTY", "Context", LuiGridTest.ROW3);
			g.form = blank;
			String r = g.send("ButtonPressed", "Code", "SAVE");
			assertTrue(r.contains("<W N=\"ReQuery-Cell\">") && LuiGridTest.cmd(r, "Cell", "NAME").contains("<P N=\"Show\">Cherry pie</P>"), r);
		} finally {
			// The save writes the table, so the original name is put back for the other tests.
			LuiGridTest.sql("update example.item set name = 'Cherry' where id = 3");
		}
	}

	@Test
	void anElementOfAGroupIsOrderedByItsSeqAgainstAGroupNestedInThatGroup() throws Exception {
		try (Ex g = new Ex()) {
			g.open("3", LuiGridTest.ROW3, "DefaultAction");
			LuiAppForm f = g.frm();
			// BT_B nests in BT_A; X sits directly in BT_A with seq 1030 and Y inside BT_B with seq
			// 1005. Against X, Y is ranked by BT_B's seq 1020, so 1030 > 1020 puts X after Y and
			// compare(x, y) is 1.
			f.addElement("BT_A", "GROUP", 1000, "A", "Form");
			f.addElement("BT_B", "GROUP", 1020, "B", "BT_A");
			LuiAppElement x = f.addElement("BT_X", "FIELD", 1030, "X", "BT_A"), y = f.addElement("BT_Y", "FIELD", 1005, "Y", "BT_B");
			assertEquals(1, f.application.elComparator.compare(x, y));
			assertEquals(-1, f.application.elComparator.compare(y, x));
		}
	}

	static void has(String pDoc, String... pTexts) {
		for (String t : pTexts) assertTrue(pDoc.contains(t), t + " in\n" + pDoc);
	}

	/**
	 * Row contexts in the CODE:value; form that GotoCell receives, one per row of example.item.
	 */
	static final String ROW1 = "ID:1;NAME:Apple;QTY:10;PRICE:1.20;SOLD:2024-01-05;NOTE:fresh;", ROW2 = LuiGridTest.ROW2,
		ROW5 = "ID:5;NAME:Elderberry;QTY:2;PRICE:7.50;SOLD:2024-02-20;NOTE:rare;", ROW6 = "ID:6;NAME:Fig;QTY:12;PRICE:2.25;SOLD:2024-03-03;NOTE:;";

	@Test
	void anAutoDetailFollowsTheCurrentRowOfItsMaster() throws Exception {
		try (Ex g = new Ex()) {
			g.send("Requery");
			// BROWSE opens a second List form; its first Requery also brings an automatic detail
			// blank placed to its right and showing the first row.
			g.form = formOf(g.send("ButtonPressed", "Code", "BROWSE"), "List");
			String d = g.send("Requery"), d1 = formOf(d, "Blanc");
			has(d, "<P N=\"ParentID\">" + g.form + "</P>", "<P N=\"Position\">Right</P>", "<P N=\"Show\">Apple</P>");
			// Moving the master to another row must close the old detail by its FormID and show
			// the new row's name.
			d = g.send("GotoCell", "RowNum", "2", "Column", "NAME", "Context", "ID:2;NAME:Banana;");
			has(d, "<C N=\"CloseForm\">\n            <P N=\"FormID\">" + d1 + "</P>", "<P N=\"Show\">Banana</P>");
		}
	}

	@Test
	void escapeCloseWindowAndTheCloseRoleCloseTheFormAndFinishTheParentAction() throws Exception {
		try (Ex g = new Ex()) {
			// Each pass reopens the blank and closes it a different way; the same WindowID and
			// Code CANCEL go with all three events.
			for (String ev : new String[] {"EscapeBar", "CloseWindow", "ButtonPressed"}) {
				String o = g.open("2", ROW2, "EnterBar");
				// Group 1 is the window that the blank disabled, group 2 the new window that holds
				// the blank.
				Matcher w = Pattern.compile("<C N=\"DisableWindow\">\\s*<P N=\"WindowID\">(\\w+)</P>\\s*</C>\\s*<C N=\"Window\">\\s*<P N=\"WindowID\">(\\w+)").matcher(o);
				assertTrue(w.find(), o);
				String c = g.send(ev, "WindowID", w.group(2), "Code", "CANCEL");
				// Closing must close the blank's window, enable the window it disabled and name
				// the list form.
				has(c, "<C N=\"CloseForm\">", "<C N=\"CloseWindow\">\n            <P N=\"WindowID\">" + w.group(2), "<C N=\"EnableWindow\">\n            <P N=\"WindowID\">" + w.group(1),
					"<P N=\"FormID\">" + g.list + "</P>");
				g.form = g.list;
				assertEquals("", g.frm().getVal("CurrentAction"));
			}
		}
	}

	static String field(LuiAppForm pForm, String pCode, String pProperty) throws Exception {
		return pForm.elements.get(pCode).getProperty(pProperty);
	}


	@Test
	void aValueIsCheckedByTheFormatOfItsDataTypeAndAWrongDateIsRefusedAtSave() throws Exception {
		try (Ex g = new Ex()) {
			g.open("1", ROW1, "DefaultAction");
			LuiAppForm f = g.frm();
			// ID is expected to keep its value 1 after this NewValue, while a NewValue carrying
			// only cursor positions records them as StartCursor and EndCursor of SOLD.
			g.send("NewValue", "Field", "ID", "Value", "99", "IsCheckFormat", "Y");
			g.send("NewValue", "Field", "SOLD", "StartCursor", "2", "EndCursor", "4");
			assertEquals("1|2|4", field(f, "ID", "Value") + "|" + field(f, "SOLD", "StartCursor") + "|" + field(f, "SOLD", "EndCursor"));
			// An impossible day of the month fails the DATE format and is marked Correct N; a
			// one-digit month is accepted and stored in two-digit form.
			g.send("NewValue", "Field", "SOLD", "Value", "2024-02-30", "IsCheckFormat", "Y");
			assertEquals("N", field(f, "SOLD", "Correct"));
			g.send("NewValue", "Field", "SOLD", "Value", "2024-2-29", "IsCheckFormat", "Y");
			assertEquals("Y|2024-02-29", field(f, "SOLD", "Correct") + "|" + field(f, "SOLD", "Value"));
			// An invalid month stays in the field but is refused at SAVE with LUI-00027, leaving
			// the table unchanged.
			g.send("NewValue", "Field", "SOLD", "Value", "2024-13-01", "IsCheckFormat", "Y");
			has(g.send("ButtonPressed", "Code", "SAVE"), "Error LUI-00027", "Field \"Sold\" does not fit type DATE");
			assertEquals("2024-01-05", sql("select sold from example.item where id=1"));
			g.send("GotoField", "Field", "SOLD");
			g.send("NewValue", "Field", "SOLD", "Value", "2024-02-29", "IsCheckFormat", "Y");
			has(g.send("F10Bar"), "<C N=\"CloseForm\">");
			assertEquals("2024-02-29", sql("select sold from example.item where id=1"));
		}
	}

	@Test
	void anAlphabetCorrectsTheValueOrRefusesItWithTheErrorCodeOfItsRule() throws Exception {
		try (Ex g = new Ex()) {
			g.open("1", ROW1, "DefaultAction");
			g.send("GotoField", "Field", "NAME");
			// The NAME alphabet trims the value, collapses inner spaces and capitalises it, and
			// the change comes back in a Changes block of the blank.
			String c = g.send("NewValue", "Field", "NAME", "Value", "  green   apple ", "IsCheckFormat", "Y");
			has(c, "<W N=\"Changes " + g.form + "\">", "<P N=\"Show\">Green apple</P>");
			// Digits are accepted into Value on entry and refused when EnterBar saves, with the
			// error code of the alphabet rule.
			g.send("NewValue", "Field", "NAME", "Value", "apple2", "IsCheckFormat", "Y");
			assertEquals("apple2", field(g.frm(), "NAME", "Value"));
			has(g.send("EnterBar"), "Error LUI-00090", "Field \"Name\" must not hold digits");
			assertEquals("Apple", sql("select name from example.item where id=1"));
			// A freshly inserted PLAIN alphabet is expected to leave the value as it is; the
			// finally block deletes it again.
			LuiGridTest.sql("insert into lui.lui_t_alphabet (app_code, code, name) values ('EXAMPLE', 'PLAIN', 'Plain')");
			assertEquals("apple2", g.frm().elements.get("NAME").checkAlpha("PLAIN", "apple2", "Name"));
		} finally {
			LuiGridTest.sql("delete from lui.lui_t_alphabet where code = 'PLAIN'");
		}
	}

	@Test
	void aVerifierGoesToTheClientAsScriptAndChecksOnTheServer() throws Exception {
		try (Ex g = new Ex()) {
			// Opening the application sends the verifier script, written under
			// target/appfiles/EXAMPLE, and the blank names the verifier function of QTY.
			has(g.opened, "<W N=\"Verifier script\">", "<C N=\"Script\">", "appfiles/EXAMPLE/verify.js</P>");
			has(g.open("2", ROW2, "DefaultAction"), "<P N=\"Verifier\">fieldVerify.EX_NOT_NEGATIVE</P>");
			has(java.nio.file.Files.readString(java.nio.file.Path.of("target/appfiles/EXAMPLE/verify.js")), "var fieldVerify={};\nfieldVerify.EX_NOT_NEGATIVE=function(v){return !/^-/.test(v)};");
			// The server runs the same check: a negative quantity is marked Correct N and SAVE is
			// refused with the verifier's own error code, leaving the stored quantity unchanged.
			g.send("NewValue", "Field", "QTY", "Value", "-4", "IsCheckFormat", "Y");
			assertEquals("N", field(g.frm(), "QTY", "Correct"));
			has(g.send("ButtonPressed", "Code", "SAVE"), "Error EX-00001", "Field \"Quantity\" must not be negative");
			assertEquals("25", sql("select qty from example.item where id=2"));
		}
	}

	@Test
	void listsOfValuesDropDownDownArrowPatternMatchAndLiveSearch() throws Exception {
		try (Ex g = new Ex()) {
			// Row 5 holds ID 6 because the list sorts by sold date and rows without a date come
			// last.
			has(g.open("5", ROW6, "DefaultAction"), "<P N=\"Show\">Fig</P>");
			// The reply sets the cursor to 5 and shows the matching list entry capitalised, while
			// Value keeps the text as typed.
			has(g.send("DropDown", "Field", "NOTE", "Value", "sweet"), "<P N=\"Cursor\">5</P>", "<P N=\"Show\">Sweet</P>");
			assertEquals("sweet", field(g.frm(), "NOTE", "Value"));
			has(g.send("DownArrayBar", "Element", "NOTE"), "<P N=\"Show\">Rare</P>");
			g.send("GotoField", "Field", "NAME");
			// PatternMatch on NAME moves the current field to QTY; on PRICE it sends a NextField
			// command instead.
			has(g.send("PatternMatch"), "<C N=\"CurrentField\">", "<P N=\"Field\">QTY</P>");
			g.send("GotoField", "Field", "PRICE");
			has(g.send("PatternMatch"), "<C N=\"NextField\">");
			// A cursor opened just before and one just after the live search bracket the numbers
			// it used; every number in between must be closed again.
			LuiDbConn exs = g.frm().application.userDbConnections.get("EXS").currentConnection;
			int before = exs.CursorOpen("select 1");
			exs.CursorClose(before);
			// With IsCheckFormat N and the cursor after two characters, the NAME value runs a live
			// search that offers matching names as value:label pairs.
			has(g.send("NewValue", "Field", "NAME", "Value", "Gr", "StartCursor", "2", "EndCursor", "2", "IsCheckFormat", "N"),
				"<W N=\"LiveSearch\">", "<P N=\"Contents\">Grape:Grape;</P>");
			int after = exs.CursorOpen("select 1");
			exs.CursorClose(after);
			for (int c = before + 1; c < after; c++) assertFalse(exs.CursorisOpen(c), "cursor " + c);
		}
	}

	@Test
	void insertAddsARowAndDuplicateCopiesTheLastValues() throws Exception {
		try (Ex g = new Ex()) {
			g.open("1", ROW1, "DefaultAction");
			// Escape closes the blank; F6Bar on the list then opens a new blank for insertion, and
			// F4Bar copies the values of the row last shown.
			g.send("EscapeBar");
			g.form = g.list;
			g.form = formOf(g.send("F6Bar"), "Blanc");
			g.send("GotoField", "Field", "NAME");
			has(g.send("F4Bar"), "<P N=\"Show\">Apple</P>", "<P N=\"Show\">1.20</P>");
			g.send("NewValue", "Field", "NAME", "Value", "Apricot", "IsCheckFormat", "Y");
			has(g.send("EnterBar"), "<C N=\"CloseForm\">", "<W N=\"Requery\">");
			// The inserted row took QTY, PRICE and NOTE from the copied row.
			assertEquals("10 1.20 fresh", sql("select concat_ws(' ', qty, price, note) from example.item where name='Apricot'"));
			g.form = g.list;
			// InsertBar opens another blank; Dublicate, sent from QTY, copies the last values and
			// saves at once, so two distinct Apricot rows exist.
			g.form = formOf(g.send("InsertBar"), "Blanc");
			g.send("GotoField", "Field", "QTY");
			has(g.send("Dublicate"), "<C N=\"CloseForm\">");
			assertEquals("2", sql("select count(distinct id) from example.item where name='Apricot' and qty=10"));
		}
	}

	@Test
	void deleteAsksLocksTheRowAndRefusesARowLockedByAnotherConnection() throws Exception {
		try (Ex g = new Ex(); var other = LuiTestServer.connect()) {
			g.send("Requery");
			g.send("ChangeMode");
			// ChangeMode switches the list from Multi to Single selection before row 4, which
			// holds ID 5, becomes current.
			g.send("GotoCell", "RowNum", "4", "Column", "NAME", "Context", ROW5);
			// The second connection locks ID 5 in an open transaction, so both the delete and
			// EDIT_LOCKED fail with their lock errors.
			other.setAutoCommit(false);
			other.createStatement().execute("select 1 from example.item where id=5 for update");
			has(g.send("DeleteRow"), "Error LUI-00028");
			has(g.send("ButtonPressed", "Code", "EDIT_LOCKED"), "Error LUI-00029");
			// Once the rollback frees the lock, ShiftF6Bar asks for confirmation; N keeps the row,
			// so DeleteBar asks again and Y deletes it and requeries the list.
			other.rollback();
			has(g.send("ShiftF6Bar"), "<P N=\"Type\">Question</P>", "<P N=\"Text\">Delete the item?</P>");
			g.c.send("<E N=\"Answer\"><P N=\"Value\">N</P></E>");
			has(g.send("DeleteBar"), "<P N=\"Type\">Question</P>");
			has(g.c.send("<E N=\"Answer\"><P N=\"Value\">Y</P></E>"), "<W N=\"Requery\">");
			assertEquals("0", sql("select count(*) from example.item where id=5"));
		}
	}

	@Test
	void nlsTextGetsAFieldPerLanguageAndTextsAreAddedAndRemoved() throws Exception {
		try (Ex g = new Ex()) {
			g.open("2", ROW2, "DefaultAction");
			// NAMES opens a blank with a field per language, NAME-ENG and NAME-RUS, grouped under
			// G-NAME.
			String item = g.form, o = g.send("ButtonPressed", "Code", "NAMES");
			g.form = formOf(o, "Blanc");
			has(o, "<P N=\"Show\">No. 2 Banana</P>", "<P N=\"Code\">G-NAME</P>", "<P N=\"Code\">NAME-ENG</P>", "<P N=\"Code\">NAME-RUS</P>", "<P N=\"Show\">Banana</P>");
			// The menu item code ends in a number, so it is matched by pattern and sent back as
			// found.
			Matcher m = Pattern.compile("<P N=\"Code\">(NAME-ENG-A-\\d+)</P>\\s*<P N=\"Group\">[\\w-]+</P>\\s*<P N=\"Label\">Add text \"Russian\"</P>").matcher(g.send("FieldRMB", "Field", "NAME-ENG"));
			assertTrue(m.find());
			g.send("ChoiceMenuItem", "Code", m.group(1));
			g.send("NewValue", "Field", "NAME-RUS", "Value", "Банан", "IsCheckFormat", "Y");
			// The item's NAME holds every language as LANG:text; pairs, the added Russian text
			// first.
			assertEquals("RUS:Банан;ENG:Banana;", field(g.frm(), "NAME", "Value"));
			g.send("ButtonPressed", "Code", "OK");
			g.form = item;
			g.send("GotoField", "Field", "NAME");
			g.send("EnterBar");
			assertEquals("RUS:Банан;ENG:Banana;", sql("select name from example.item where id=2"));
			g.open("2", ROW2, "DefaultAction");
			g.form = formOf(g.send("ButtonPressed", "Code", "NAMES"), "Blanc");
			// The ENG delete item removes the English text and leaves the Russian pair alone in
			// the shown value.
			has(g.send("ChoiceMenuItem", "Code", "NAME-ENG-D"), "<P N=\"Show\">RUS:Банан;</P>");
		}
	}

	static final String Q6 = "select name from example.item where id=6";

	/** Opens EX_NAMES from the EX_ITEM pItem, types an English name and ends it by the action pEnd. */
	static String names(Ex g, LuiAppForm pItem, String pEnd) throws Exception {
		g.form = formOf(g.send("ButtonPressed", "Code", "NAMES"), "Blanc");
		// The item must be inside a rollback or savepoint transaction while the application's
		// global transaction flag is Y.
		assertTrue((pItem.getVal("Transaction") + "|" + pItem.getApplication().getVal("Global Transaction")).matches("(rollback|savepoint)\\|Y"));
		g.send("NewValue", "Field", "NAME-ENG", "Value", "Fig tree", "IsCheckFormat", "Y");
		// APPLY writes the typed name through the EXS connection before CANCEL: the change shows
		// there but not on a separate connection, being uncommitted.
		if (pEnd.equals("CANCEL")) {
			g.send("ButtonPressed", "Code", "APPLY");
			assertEquals("ENG:Fig tree;|Fig", pItem.getApplication().userDbConnections.get("EXS").currentConnection.getSelectResult(Q6) + "|" + sql(Q6));
		}
		String c = g.send("ButtonPressed", "Code", pEnd);
		g.form = pItem.getFormID();
		assertEquals("", pItem.getVal("CurrentAction"));
		return c;
	}

	@Test
	void cancelRollsTheTransactionBackAndSaveCommitsIt() throws Exception {
		try (Ex g = new Ex()) {
			g.open("5", ROW6, "DefaultAction");
			LuiAppForm item = g.frm();
			LuiDbInterface.LuiDbConn exs = item.getApplication().userDbConnections.get("EXS").currentConnection;
			// CANCEL of the names blank undoes even the applied change in EXS.
			names(g, item, "CANCEL");
			assertEquals("Fig|Fig", exs.getSelectResult(Q6) + "|" + sql(Q6));
			// OK leaves the new name pending in the item's transaction, visible through EXS but
			// not committed; cancelling the item rolls it back.
			has(names(g, item, "OK"), "<P N=\"Show\">ENG:Fig tree;</P>");
			assertEquals("ENG:Fig tree;|Fig", exs.getSelectResult(Q6) + "|" + sql(Q6));
			g.send("ButtonPressed", "Code", "CANCEL");
			assertEquals("Fig|Fig", exs.getSelectResult(Q6) + "|" + sql(Q6));
			g.open("5", ROW6, "DefaultAction");
			names(g, item = g.frm(), "OK");
			// SAVE of the item commits, so a fresh connection finally sees the new name.
			g.send("ButtonPressed", "Code", "SAVE");
			assertEquals("ENG:Fig tree;", sql(Q6));
		}
	}

	@Test
	void aFieldNullInEveryRowOfTheQueryKeepsTheNullSymbolOfItsType() throws Exception {
		try (Ex g = new Ex()) {
			g.open("1", ROW1, "DefaultAction");
			LuiAppForm f = g.frm();
			// DATE's empty-string mode and null symbol are changed on the application's data
			// converter and restored in finally, so later forms see the original settings;
			// reloadForm runs while the changes hold.
			LuiDataType date = f.getApplication().dataConverter.LuiDataTypes.get("DATE");
			String mode = date.emptyStringFromLuiMode, symbol = date.nullSpecialSymbol;
			// IDs 4 and 9 both lack a sold date, so SOLD is null in every row of this query while
			// NAME differs.
			f.addProperty("QUERY_TEXT", "select * from item where id in (4, 9)");
			try {
				date.emptyStringFromLuiMode = "EMPTY_STRING";
				date.nullSpecialSymbol = "~";
				f.reloadForm();
			} finally {
				date.emptyStringFromLuiMode = mode;
				date.nullSpecialSymbol = symbol;
			}
			// SOLD agrees in both rows, so Diff is N and DEFINITION is the null symbol; NAME
			// differs, so its Diff is Y.
			assertEquals("N|~|Y", field(f, "SOLD", "Diff") + "|" + field(f, "SOLD", "DEFINITION") + "|" + field(f, "NAME", "Diff"));
		}
	}
}
