// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): ApplicationProperty: a property of the application; "Var X" reads the variable X.
package LuiStdPlugins;

import selveren.LuiAppProp;
import selveren.LuiAppWFE;

public class ApplicationPropertyPlugin extends LuiStdPlugin {
	protected LuiAppWFE holder(String s,LuiAppProp p) {return app;}
}
