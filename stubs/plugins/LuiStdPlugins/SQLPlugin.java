// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): SQL, a query's first value or a program, on the form's or the application's connection.
package LuiStdPlugins;

import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;

import selveren.LuiAppConn;
import selveren.LuiAppForm;
import selveren.LuiAppProp;

import java.sql.SQLException;
import java.util.ArrayList;

public class SQLPlugin extends LuiStdPlugin {
	public String compute(String s,LuiAppProp p) throws LuiException,SQLException {return run(s,p,false);}

	public void execute(String s,LuiAppProp p) throws LuiException,SQLException {run(s,p,true);}

	/** A value placed inside an open '...' literal gets its quotes doubled. */
	public String quoteMask(String pPrefix,String pValue) {
		return (pPrefix.length()-pPrefix.replace("'","").length())%2==1?pValue.replace("'","''"):pValue;
	}

	/** "(CODE)" before the text names the connection; otherwise the form's Connection, or LUI$ when it is the only one. */
	private String run(String s,LuiAppProp p,boolean pExecute) throws LuiException,SQLException {
		LuiAppForm f=form(p);
		String fc=f==null?null:f.getProperty("Connection");
		if (LuiString.is_null(fc) && app.userDbConnections.size()==1) fc="LUI$";
		ArrayList<String> ac=app.getAppConnAndStmt(s,fc,f==null?null:f.getFormID());
		if (ac==null) return null;
		LuiAppConn c=app.userDbConnections.get(ac.get(0));
		boolean pooled=c.getSessionMode()=='C';
		LuiDbConn lc=pooled?c.connPool.GetFree(app.NLS.currentLang.locale,app.NLS.currentLang.code,app.code,app.getLuiSessionID(),app.getAppUser()):c.currentConnection;
		try {
			if (!pExecute) return LuiString.NVL(lc.getSelectResult(ac.get(1)),"");
			lc.executeDML(ac.get(1));
		} catch (SQLException ex) {
			app.msgWriter.sqlError(lc,ex,p,ac.get(1));
		} finally {
			if (pooled) c.connPool.SetFree(lc);
		}
		return null;
	}
}
