package selveren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The grid jobs on the LIST form EX_ITEMS of the example application (sql/example.sql). */
class LuiGridTest {
	static LuiTestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new LuiTestServer();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/** A client that has opened EXAMPLE; form is the FormID of EX_ITEMS. */
	static class Grid implements AutoCloseable {
		final LuiTestServer.Client c;
		final String form, opened;

		Grid() throws Exception {
			c = server.client();
			opened = c.send("<E N=\"Open\"><P N=\"AppCode\">EXAMPLE</P><P N=\"Lang\">ENG</P></E>");
			Matcher m = Pattern.compile("<C N=\"Form\">\\s*<P N=\"FormID\">(\\w+)</P>\\s*<P N=\"Type\">List").matcher(opened);
			assertTrue(m.find(), opened);
			form = m.group(1);
		}

		/** Sends event name with FormID and the pairs of parameter name, value. */
		String send(String pName, String... pPars) throws Exception {
			StringBuilder s = new StringBuilder("<E N=\"" + pName + "\"><P N=\"FormID\">" + form + "</P>");
			for (int i = 0; i < pPars.length; i += 2) s.append("<P N=\"").append(pPars[i]).append("\">").append(pPars[i + 1]).append("</P>");
			String doc = c.send(s.append("</E>").toString());
			assertFalse(doc.contains("Fail"), doc);
			return doc;
		}

		LuiAppForm frm() {
			for (LuiSeance s : server.srv.getSeances())
				if (s.getApplication() != null && s.getApplication().forms.containsKey(form) && s.getApplication().code.equals("EXAMPLE")) return s.getApplication().forms.get(form);
			return null;
		}

		@Override
		public void close() throws Exception {
			c.close();
		}
	}

	/** The values of column pCode in the order of the rows of pDoc. */
	static String col(String pDoc, String pCode) {
		StringBuilder r = new StringBuilder();
		Matcher m = Pattern.compile("<P N=\"Code\">" + pCode + "</P>\\s*(<P N=\"Show\">([^<]*)</P>)?").matcher(pDoc);
		while (m.find()) r.append(m.group(2) == null ? "" : m.group(2)).append(',');
		return r.toString();
	}

	static int count(String pDoc, String pText) {
		return pDoc.split(Pattern.quote(pText), -1).length - 1;
	}

	@Test
	void requeryAndFetchRowsReadTheExampleTableInPortions() throws Exception {
		try (Grid g = new Grid()) {
			assertTrue(g.opened.contains("<P N=\"EventCode\">Requery</P>") && g.opened.contains("<P N=\"Title\">Items</P>"), g.opened);
			String q = g.send("Requery");
			assertTrue(q.contains("<C N=\"ClearGrid\">") && q.contains("<P N=\"SelectionMode\">Multi</P>"), q);
			assertEquals("1,2,3,4,5,", col(q, "ID"));
			assertEquals("2024-01-05,2024-01-12,2024-02-01,,2024-02-20,", col(q, "SOLD"));
			assertFalse(q.contains("IsLast"), q);
			assertEquals("6,7,8,9,10,", col(g.send("FetchRows"), "ID"));
			String last = g.send("FetchRows");
			assertEquals("11,12,", col(last, "ID"));
			assertTrue(last.contains("<P N=\"IsLast\">Y</P>"), last);
			assertEquals("", col(g.send("FetchRows"), "ID"));
		}
	}
}
