// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): JS, JavaScript (Nashorn) with App bound to the application.
package LuiStdPlugins;

import CalroZo.LuiException;

import selveren.LuiAppForm;
import selveren.LuiAppProp;
import selveren.LuiApplication;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class JSPlugin extends LuiStdPlugin {
	/** The application's engine: the command writer and the menu code use it too. */
	public void setContext(LuiApplication pApp) {
		super.setContext(pApp);
		app.JSengine=new NashornScriptEngineFactory().getScriptEngine();
		app.JSengine.put("App",app);
	}

	public String compute(String s,LuiAppProp p) throws LuiException,SQLException {
		Object r=eval(s,p);
		if (r instanceof Double && (Double)r==Math.rint((Double)r) && !((Double)r).isInfinite()) r=((Double)r).longValue();
		return r==null?"":r.toString();
	}

	/** A global the program assigns under the code of an element of the owner's form sets that element's value. */
	public void execute(String s,LuiAppProp p) throws LuiException,SQLException {
		eval(s,p);
		LuiAppForm f=form(p);
		Bindings b=app.JSengine.getBindings(ScriptContext.ENGINE_SCOPE);
		if (f!=null) for (String k:new ArrayList<>(b.keySet())) if (f.elements.containsKey(k)) f.elements.get(k).setValue(String.valueOf(b.remove(k)),false,"N",false);
	}

	/** A value placed inside an open JavaScript string is escaped for it. */
	public String quoteMask(String pPrefix,String pValue) {
		char q=0;
		for (int i=0;i<pPrefix.length();i++) {
			char c=pPrefix.charAt(i);
			if (q!=0 && c=='\\') i++;
			else if (q==0 && (c=='\'' || c=='"')) q=c;
			else if (c==q) q=0;
		}
		return q==0?pValue:pValue.replace("\\","\\\\").replace(""+q,"\\"+q).replace("\n","\\n").replace("\r","\\r");
	}

	/** A LuiException or SQLException of a Java call in the program, which the engine wraps, is handed on as it is. */
	private Object eval(String s,LuiAppProp p) throws LuiException,SQLException {
		try {return app.JSengine.eval(s);}
		catch (ScriptException ex) {throw new LuiException("JS",ex.getMessage(),s,"E",null,p==null?"":p.getGenesis(),app);}
		catch (RuntimeException ex) {
			if (ex.getCause() instanceof LuiException) throw (LuiException)ex.getCause();
			if (ex.getCause() instanceof SQLException) throw (SQLException)ex.getCause();
			throw ex;
		}
	}
}
