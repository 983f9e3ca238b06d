// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): Property and P: a property of the owner object.
package LuiStdPlugins;

import selveren.LuiAppProp;
import selveren.LuiAppWFE;

public class PropertyPlugin extends LuiStdPlugin {
	protected LuiAppWFE holder(String s,LuiAppProp p) {return p.ownerObj;}
}
