// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): FormProperty: a property of the owner's form.
package LuiStdPlugins;

import selveren.LuiAppProp;
import selveren.LuiAppWFE;

public class FormPropertyPlugin extends LuiStdPlugin {
	protected LuiAppWFE holder(String s,LuiAppProp p) {return form(p);}
}
