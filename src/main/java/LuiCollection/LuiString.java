package LuiCollection;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers in the manner of SQL: an empty string counts as null.
 */
public class LuiString {

	public static boolean is_null(String s) {return s==null || s.isEmpty();}

	public static boolean is_not_null(String s) {return !is_null(s);}

	public static String NVL(String s,String pDefault) {return is_null(s) ? pDefault : s;}

	public static String NVL(String s) {return NVL(s,"");}

	/** SQL LIKE over the whole string: '%' any run, '_' one character, '\' escapes the next one. */
	public static boolean like(String s,String pPattern) {
		if (s==null || pPattern==null) return false;
		StringBuilder re=new StringBuilder();
		for (int i=0;i<pPattern.length();i++) {
			char c=pPattern.charAt(i);
			if (c=='\\' && i+1<pPattern.length()) re.append(Pattern.quote(String.valueOf(pPattern.charAt(++i))));
			else if (c=='%') re.append(".*");
			else if (c=='_') re.append('.');
			else re.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(re.toString(),Pattern.DOTALL).matcher(s).matches();
	}

	public static boolean compareString(String a,String b) {return NVL(a).equals(NVL(b));}

	private static final Pattern ICO=Pattern.compile("\\[ico:([^\\]]*)\\]");

	public static String RemoveIco(String s) {return s==null ? null : ICO.matcher(s).replaceAll("");}

	public static String GetIcoFromSquareBracket(String s) {
		if (s==null) return null;
		Matcher m=ICO.matcher(s);
		return m.find() ? m.group(1) : null;
	}

	public static String Extract_Word(String s,int n) {return Extract_Word(s,n," ");}

	/** The n-th word (from 1) between characters of pSeparators; a negative n counts from the end. */
	public static String Extract_Word(String s,int n,String pSeparators) {
		if (s==null || n==0) return null;
		ArrayList<String> words=new ArrayList<>();
		StringBuilder w=new StringBuilder();
		for (char c:s.toCharArray()) {
			if (pSeparators.indexOf(c)>=0) {
				if (w.length()>0) {words.add(w.toString());w.setLength(0);}
			} else w.append(c);
		}
		if (w.length()>0) words.add(w.toString());
		int i= n>0 ? n-1 : words.size()+n;
		return i>=0 && i<words.size() ? words.get(i) : null;
	}

	public static String RTrim(String s) {return RTrim(s," ");}

	public static String RTrim(String s,String pSet) {
		if (s==null) return null;
		int e=s.length();
		while (e>0 && pSet.indexOf(s.charAt(e-1))>=0) e--;
		return s.substring(0,e);
	}

	public static String LTrim(String s) {return LTrim(s," ");}

	public static String LTrim(String s,String pSet) {
		if (s==null) return null;
		int b=0;
		while (b<s.length() && pSet.indexOf(s.charAt(b))>=0) b++;
		return s.substring(b);
	}

	public static String withCapitalLetter(String s) {
		if (is_null(s)) return s;
		return s.substring(0,1).toUpperCase()+s.substring(1).toLowerCase();
	}

	public static Integer String2Integer(String s,Integer pDefault) {
		try {return Integer.valueOf(s.trim());} catch (Exception ex) {return pDefault;}
	}

	/** Puts back the braces that the parser masked and drops the other characters XML 1.0 cannot carry. */
	public static String MaskAncillaryChars(String s) {
		if (s==null) return null;
		return s.replaceAll("[\u0001\u0003]","{").replaceAll("[\u0002\u0004]","}").replaceAll("[\u0000-\u0008\u000B\u000C\u000E-\u001F]","");
	}

	/** Index of the occurrence-th pSub from pStart; a negative occurrence counts from the end. */
	public static int InStr(String s,String pSub,int pStart,int pOccurrence) {
		if (s==null || pSub==null || pOccurrence==0) return -1;
		int pos= pOccurrence>0 ? pStart-1 : s.length();
		for (int k=0;k<Math.abs(pOccurrence);k++) {
			pos= pOccurrence>0 ? s.indexOf(pSub,pos+1) : s.lastIndexOf(pSub,pos-1);
			if (pos<0 || pos<pStart) return -1;
		}
		return pos;
	}

	/** Index of the pClose that matches the pOpen at pOpenPos, nesting included, or -1. */
	public static int Pair(String s,String pOpen,String pClose,int pOpenPos) {
		int depth=0;
		for (int i=pOpenPos;i<s.length();i++) {
			if (s.startsWith(pOpen,i)) depth++;
			else if (s.startsWith(pClose,i) && --depth==0) return i;
		}
		return -1;
	}

	/** The table that the word (or "alias.") at the cursor names in the query's FROM/JOIN list, or null. */
	public static String GetTableAndAliasFromCursor(String pQuery,int pCursor) {
		if (pQuery==null) return null;
		int c=Math.max(0,Math.min(pCursor,pQuery.length()));
		int b=c;
		while (b>0 && (Character.isLetterOrDigit(pQuery.charAt(b-1)) || "_$.".indexOf(pQuery.charAt(b-1))>=0)) b--;
		int e=c;
		while (e<pQuery.length() && (Character.isLetterOrDigit(pQuery.charAt(e)) || "_$".indexOf(pQuery.charAt(e))>=0)) e++;
		String word=Extract_Word(pQuery.substring(b,e),1,".");
		if (word==null) return null;
		Matcher m=Pattern.compile("(?i)(?:from|join|,)\\s*([\\w$.]+)(?:\\s+(?:as\\s+)?(?!where\\b|join\\b|on\\b|left\\b|right\\b|inner\\b|order\\b|group\\b)(\\w+))?").matcher(pQuery);
		while (m.find()) {
			String table=m.group(1);
			if (word.equalsIgnoreCase(m.group(2)) || word.equalsIgnoreCase(table) || word.equalsIgnoreCase(Extract_Word(table,-1,"."))) return table;
		}
		return null;
	}

	public static String Filter(String s,String pAllowed) {
		if (s==null) return null;
		StringBuilder sb=new StringBuilder();
		for (char c:s.toCharArray()) if (pAllowed.indexOf(c)>=0) sb.append(c);
		return sb.toString();
	}
}
