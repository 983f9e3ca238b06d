// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): DECR, a text encrypted with the server's key, decrypted.
package LuiStdPlugins;

import selveren.LuiAppProp;

public class DECRPlugin extends LuiStdPlugin {
	/** While the application logs a command (decr off), the text stays encrypted. */
	public String compute(String s,LuiAppProp p) {return app.decr?app.crypter.decrypt(s):s;}
}
