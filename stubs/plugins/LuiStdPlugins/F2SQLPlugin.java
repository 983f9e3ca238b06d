// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): F2SQL, an element's value as an SQL literal.
package LuiStdPlugins;

import LuiCollection.LuiString;

import CalroZo.LuiException;

import selveren.LuiAppProp;

import java.sql.SQLException;

public class F2SQLPlugin extends FieldPlugin {
	public String compute(String s,LuiAppProp p) throws LuiException,SQLException {
		String v=super.compute(s,p);
		if (v==null) return null;
		return LuiString.is_null(v)?"null":"'"+v.replace("'","''")+"'";
	}
}
