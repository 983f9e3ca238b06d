/*
 * Plain holder for one language row: its code, a display name that is resolved through NLS, the
 * parent code used for fallback, and a locale string.
 */
package GalveRex;

public class LuiLang {
    public String code;
    public String name;
    public String parentLangCode;
    public String locale;

  //-------------------------------------------------------------------------------
  public LuiLang(String pCode, String pName, String pParentLangCode, String pLocale) {
    code = pCode;
    name = pName;
    parentLangCode = pParentLangCode;
    locale = pLocale;
  }
}
