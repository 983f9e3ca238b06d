// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): NLS, the current language's text, or the language given as "(LANG)text".
package LuiStdPlugins;

import LuiCollection.LuiString;

import selveren.LuiAppProp;

public class NLSPlugin extends LuiStdPlugin {
	public String compute(String s,LuiAppProp p) {
		int e=s.indexOf(')');
		if (s.startsWith("(") && e>0) return LuiString.NVL(app.NLS.NLS(s.substring(e+1),s.substring(1,e)),"");
		return app.NLS.NLS(s);
	}
}
