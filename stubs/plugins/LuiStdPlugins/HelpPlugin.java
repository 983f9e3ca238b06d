// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): Help (F1), shows the form's title and path.
package LuiStdPlugins;

import CalroZo.LuiException;

import selveren.LuiAppForm;
import selveren.LuiAppProp;

import java.sql.SQLException;

public class HelpPlugin extends LuiStdPlugin {
	public void execute(String s,LuiAppProp p) throws LuiException,SQLException {
		LuiAppForm f=form(p);
		message("Help","Info",s,f==null?s:f.getFullPath().trim());
	}
}
