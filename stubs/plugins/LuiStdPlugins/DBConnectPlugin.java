// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): DBConnect, opens a user DB connection.
package LuiStdPlugins;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import CalroZo.LuiException;

import selveren.LuiAppProp;

import java.sql.SQLException;

/** "DBConnect:CODE;NAME:..;MODE:..;USERNAME:..;PASSWORD:..;URL:..;SCHEMA:..;" (CODE: and USER: are accepted too). */
public class DBConnectPlugin extends LuiStdPlugin {
	public void execute(String s,LuiAppProp p) throws LuiException,SQLException {
		LuiCollection_2 c=new LuiCollection_2("DBConnect:"+s);
		app.addUserDbConnection(LuiString.NVL(c.get("CODE"),c.get("DBConnect")),c.get("NAME"),c.get("MODE"),
				LuiString.NVL(c.get("USERNAME"),c.get("USER")),c.get("PASSWORD"),c.get("URL"),c.get("SCHEMA"));
	}
}
