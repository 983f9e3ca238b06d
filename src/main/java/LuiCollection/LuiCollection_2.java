/*
 * Parses "KEY:VALUE;" text into an insertion-ordered String map and writes it back in the same
 * form, so the constructor and toString round-trip. toMultiLineText and ToJSON render the same
 * entries in other forms.
 */
package LuiCollection;

import java.util.LinkedHashMap;

import com.google.gson.Gson;

/**
 * An ordered collection of String keys and values with the text form "KEY:VALUE;" repeated.
 * The key ends at the first ':' of an entry, a ';' inside a value is written "#$".
 */
public class LuiCollection_2 extends LinkedHashMap<String,String> {

	private static final long serialVersionUID = 1L;

	public LuiCollection_2(String pText) {
		super();
		if (pText==null) return;
		int pos=0;
		int end;
		// Every ';' closes an entry, and any text after the last one clears the map after the
		// loop: "A:1;plain" first stores A, then finds "plain" left over and ends empty.
		while ((end=pText.indexOf(';',pos))>=0) {
			String entry=pText.substring(pos,end);
			int colon=entry.indexOf(':');
			if (colon<0) {clear();return;}	// Text that is not a collection gives an empty one
			// Putting an existing key again keeps its first position, so "A:1;B:2;A:3;" reads as
			// A:3 then B:2.
			put(entry.substring(0,colon),entry.substring(colon+1).replace("#$",";"));
			pos=end+1;
		}
		if (pos<pText.length()) clear();
	}

	public String Get_Element(String pKey) {return get(pKey);}

	public void Add_Element(String pKey,String pValue) {put(pKey,pValue);}

	public void Erase_Element(String pKey) {remove(pKey);}

	public boolean Exists_Element(String pKey) {return containsKey(pKey);}

	public String ToJSON() {return new Gson().toJson(this);}

	public String toMultiLineText() {
		StringBuilder sb=new StringBuilder();
		for (var e:entrySet()) sb.append(e.getKey()).append(':').append(LuiString.NVL(e.getValue())).append('\n');
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		// A null value is written as nothing, so it reads back as "" rather than null.
		for (var e:entrySet()) sb.append(e.getKey()).append(':').append(LuiString.NVL(e.getValue()).replace(";","#$")).append(';');
		return sb.toString();
	}
}
