/*
 * Loads the enabled languages for one application code from lui_t_language into langList, keyed by
 * language code, and picks the current language. The default is the row flagged is_def 'Y';
 * failing that, the first key in HashMap iteration order is used. Both NLS methods read the entry
 * for one language from a multi-language text parsed by LuiCollection_2, so setCurrentLang must
 * have run first. The one-argument NLS falls back along each language's parentLangCode chain,
 * which comes from the language_code column. langs holds "code:name;" pairs whose names are
 * rendered in the current language.
 */
package GalveRex;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import java.sql.SQLException;
import java.util.HashMap;

public class GalveRex_2 {
  public HashMap<String,LuiLang> langList;
  public LuiLang currentLang;
  public String langs;

//-------------------------------------------------------------------------------
  public GalveRex_2(LuiDbConn pConn, String pAppSysCode) throws SQLException {
    Integer cursor_id = null;
    langList = new HashMap<>();
    langs = "";

    String cl = "";
    try {
      // Single quotes in the application code are doubled so the value stays inside the SQL string
      // literal.
      cursor_id = pConn.CursorOpen("select code,name,language_code,is_def,locale from lui_t_language where enable='Y' and app_code='"+String.valueOf(pAppSysCode).replace("'", "''")+"'");
      while (pConn.CursorNextRow(cursor_id)) {
        langList.put(pConn.CursorGetRow(cursor_id).get(0), new LuiLang(pConn.CursorGetRow(cursor_id).get(0), pConn.CursorGetRow(cursor_id).get(1), pConn.CursorGetRow(cursor_id).get(2),pConn.CursorGetRow(cursor_id).get(4)));
        // If several rows are flagged 'Y', the last one read becomes the default.
        if (pConn.CursorGetRow(cursor_id).get(3).equals("Y")) cl = pConn.CursorGetRow(cursor_id).get(0);
      }
    } finally {
      if (cursor_id != null && pConn.CursorisOpen(cursor_id)) {
        pConn.CursorClose(cursor_id);
      }
    }
    // With no default row, HashMap order decides. With no rows at all, cl stays empty and
    // setCurrentLang finds no language for it.
    if ("".equals(cl)) {
      for (String k : langList.keySet()) {
        cl = k;
        break;
      }
    }
    setCurrentLang(cl);
    StringBuilder aLangsBuilder = new StringBuilder();
    for (String lk : langList.keySet()) {
       // Each language name is rendered in the current language; NVL falls back to the language's
       // own code if the current code is null.
       aLangsBuilder.append(lk).append(':').append(NLS(langList.get(lk).name,LuiString.NVL(currentLang.code,lk))).append(';');
    }
    langs=aLangsBuilder.toString();
  }

  //-------------------------------------------------------------------------------
  public void setCurrentLang(String pLangCode) {
    currentLang = langList.get(pLangCode);
    if(currentLang.code.equals("RUS")){
    }
    // langs is rebuilt here so that switching languages also re-renders every language name.
    langs = "";
    for (String lk : langList.keySet()) {
      langs += lk + ":" + NLS(langList.get(lk).name,LuiString.NVL(currentLang.code,lk)) + ";";
    }
  }

  //-------------------------------------------------------------------------------
  public String NLS(String pMultiLangText, String pLangPref) {
    if (LuiString.is_null(pMultiLangText)){
       return "";
    }else{
      String l = currentLang.code;
      // A non-empty pLangPref overrides the current language for this one lookup.
      if (pLangPref != null && !pLangPref.equals("")) l = pLangPref;
      return (new LuiCollection_2(pMultiLangText)).Get_Element(l);
    }
  }

  //-------------------------------------------------------------------------------
  public String NLS(String pMultiLangText) {
    String res = null;
    String fr  = null;

    String lc = currentLang.code;
    LuiCollection_2 c = new LuiCollection_2(pMultiLangText);
    // Text that parses to no entries is treated as plain text and returned unchanged.
    if (c.size() == 0) {
      return pMultiLangText;
    }

    // At most langList.size() steps are taken, so a cyclic parent chain cannot loop forever. For
    // example, current language A has parent B, A's entry is "" and B's is "x": the first pass
    // sets fr to "" and moves to B, and the second pass returns "x".
    for (int i = 0; i < langList.size(); i++) {
      res = c.get(lc);
      if (res != null) {
        if (i == 0) fr = "";
        if (!res.equals("")) return res;
      }

      String pl = langList.get(lc).parentLangCode;
      // Can return null when the chain ends without any language having an entry. A parent that
      // is not loaded (disabled) ends the chain too.
      if (pl == null) return res != null ? res : fr;
      if (pl.equals("") || !langList.containsKey(pl)) return res != null ? res : fr;
      lc = langList.get(lc).parentLangCode;
    }

    // If the starting language had an entry, even an empty one, "" is returned; otherwise the
    // original text is returned.
    if (fr != null) return fr;
    return pMultiLangText;
  }
}
