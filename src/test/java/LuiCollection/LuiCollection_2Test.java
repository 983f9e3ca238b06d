/*
 * Checks the text format's parsing rules, the ';' mask round trip, duplicate keys, equality by
 * content and JSON output.
 */
package LuiCollection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

class LuiCollection_2Test {

	@Test
	void parsesAtFirstColonAndKeepsOrderAndRaw() {
		// Only the first colon splits, so "Advise: " and "C:\t.txt" keep theirs; "E:" makes a
		// present key with value "", and keys are case-sensitive.
		LuiCollection_2 c=new LuiCollection_2("RUS:Совет: ;ENG:Advise: ;FILE:C:\\t.txt;E:;");
		assertEquals("[RUS, ENG, FILE, E]",c.keySet().toString());
		assertEquals("Advise: ",c.Get_Element("ENG"));
		assertEquals("C:\\t.txt",c.Get_Element("FILE"));
		assertEquals("",c.Get_Element("E"));
		assertTrue(c.Exists_Element("E"));
		assertNull(c.Get_Element("e"));
	}

	@Test
	void textThatIsNotACollectionIsEmpty() {
		assertEquals(0,new LuiCollection_2("Note: abc").size());
		// A complete entry followed by leftover text still yields an empty map.
		assertEquals(0,new LuiCollection_2("A:1;plain").size());
		assertEquals(0,new LuiCollection_2(null).size());
		assertEquals("",new LuiCollection_2("").toString());
	}

	@Test
	void semicolonInValueRoundTripsAsMask() {
		LuiCollection_2 inner=new LuiCollection_2("ID:5;NAME:x;");
		LuiCollection_2 c=new LuiCollection_2("");
		c.Add_Element("Question","a;b");
		c.Add_Element("Context",inner.toString());
		c.Add_Element("N",null);
		// The nested collection's ';' become "#$", so it stays one value, and the null value is
		// written as nothing.
		assertEquals("Question:a#$b;Context:ID:5#$NAME:x#$;N:;",c.toString());
		LuiCollection_2 back=new LuiCollection_2(c.toString());
		assertEquals("a;b",back.Get_Element("Question"));
		assertEquals(inner,new LuiCollection_2(back.Get_Element("Context")));
	}

	@Test
	void duplicateKeyOverwritesInPlaceAndEqualityIsByContent() {
		// A:3 replaces A:1 while A stays first.
		LuiCollection_2 c=new LuiCollection_2("A:1;B:2;A:3;");
		assertEquals("A:3;B:2;",c.toString());
		LinkedHashMap<LuiCollection_2,Boolean> checked=new LinkedHashMap<>();
		checked.put(new LuiCollection_2("ID:5;"),true);
		// Works as a map key because equals and hashCode come from the entries.
		assertTrue(checked.containsKey(new LuiCollection_2("ID:5;")));
	}

	@Test
	void jsonKeepsOrderAndEscapes() {
		// Gson keeps insertion order and escapes the quote.
		assertEquals("{\"ENG\":\"English\",\"Q\":\"a\\\"b\"}",new LuiCollection_2("ENG:English;Q:a\"b;").ToJSON());
	}
}
