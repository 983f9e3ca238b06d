// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): F, Field, Column and Param, the value of an element of the owner's form.
package LuiStdPlugins;

import selveren.LuiAppProp;
import selveren.LuiAppWFE;

public class FieldPlugin extends LuiStdPlugin {
	protected LuiAppWFE holder(String s,LuiAppProp p) {return element(s,p);}

	protected String code(String s) {return "Value";}
}
