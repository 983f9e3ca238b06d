// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): ElementProperty "EL.PROP", a property of an element of the owner's form.
package LuiStdPlugins;

import selveren.LuiAppProp;
import selveren.LuiAppWFE;

public class ElementPropertyPlugin extends LuiStdPlugin {
	protected LuiAppWFE holder(String s,LuiAppProp p) {return s.indexOf('.')<0?null:element(s.substring(0,s.indexOf('.')),p);}

	protected String code(String s) {return s.substring(s.indexOf('.')+1);}
}
