package LuiCollection;

import static LuiCollection.LuiString.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LuiStringTest {

	@Test
	void emptyCountsAsNull() {
		assertTrue(is_null(""));
		assertFalse(is_null(" "));
		assertEquals("x",NVL("","x"));
		assertEquals("",NVL(null));
	}

	@Test
	void likeIsSqlLikeOverTheWholeString() {
		assertTrue(like("SYSMENU$LANG","SYSMENU$%"));
		assertTrue(like("a.b","%_._%"));
		assertFalse(like(".b","%_._%"));
		assertTrue(like("line1\nERROR: x","%ERROR%"));
		assertTrue(like("%50","\\%%"));
		assertFalse(like("550","\\%%"));
		assertFalse(like("lang","LANG"));
		assertFalse(like(null,"%"));
		assertTrue(like("f(a)","%(%)"));
	}

	@Test
	void extractWordTakesASetAndCountsFromTheEnd() {
		assertEquals("SQL",Extract_Word("SQL:select { * } from t}",1,"{:"));
		assertEquals("el",Extract_Word("frm.el.prop",2,"."));
		assertEquals("12345",Extract_Word("ACT-12345",-1,"-"));
		assertEquals("20",Extract_Word("10<><>20",2,"<>"));
		assertEquals("ACT-1",Extract_Word("N1  ACT-1",2));
		assertNull(Extract_Word("a b",3));
	}

	@Test
	void trimsStripCharactersOfTheSet() {
		assertEquals("Why",RTrim("Why \n\n"," \n"));
		assertEquals("x",LTrim(";; x",";  "));
		assertEquals("",RTrim(" "));
		assertNull(RTrim(null));
	}

	@Test
	void inStrCountsFromTheEndAndPairFollowsNesting() {
		assertEquals(4,InStr("a{b}{c}","{",0,-1));
		assertEquals(1,InStr("a{b}{c}","{",0,-2));
		assertEquals(4,InStr("a{b}{c}","{",0,2));
		assertEquals(-1,InStr("a{b}{c}","{",0,-3));
		assertEquals(7,Pair("x{a{b}c}y","{","}",1));
		assertEquals(-1,Pair("x{a{b}","{","}",1));
	}

	@Test
	void smallConversions() {
		assertEquals("Blank",withCapitalLetter("BLANK"));
		assertEquals(-2,String2Integer("-02",null));
		assertEquals(32,String2Integer("x",32));
		assertEquals("Save",RemoveIco("[ico:save]Save"));
		assertEquals("save",GetIcoFromSquareBracket("[ico:save]Save"));
		assertNull(GetIcoFromSquareBracket("Save"));
		assertEquals("3",Filter("F12#3".substring(4),"0123456789"));
		assertEquals("a{b}:;'‡",MaskAncillaryChars("a\u0001b\u0002:;'‡\u0007"));
		assertEquals("orders",GetTableAndAliasFromCursor("select o. from orders o",9));
	}
}
