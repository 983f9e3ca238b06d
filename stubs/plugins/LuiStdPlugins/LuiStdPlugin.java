// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): the base of its plug-ins.
package LuiStdPlugins;

import CalroZo.LuiException;

import selveren.LuiAppForm;
import selveren.LuiAppProp;
import selveren.LuiAppWFE;
import selveren.LuiApplication;
import selveren.LuiClCommand;
import selveren.LuiPlugin;

import java.sql.SQLException;

/**
 * A plug-in that reads a property names its holder and code; compute returns the value and records
 * that pProp depends on it, so a change of the source clears pProp.
 */
public abstract class LuiStdPlugin implements LuiPlugin {
	protected LuiApplication app;

	public void setContext(LuiApplication pApp) {app=pApp;}

	protected LuiAppWFE holder(String s,LuiAppProp p) throws LuiException,SQLException {return null;}

	protected String code(String s) {return s;}

	public String compute(String s,LuiAppProp p) throws LuiException,SQLException {
		LuiAppWFE o=holder(s,p);
		if (o==null) return null;
		findDependency(s,p);
		return java.util.Objects.toString(o.getProperty(code(s)),"");
	}

	public void execute(String s,LuiAppProp p) throws LuiException,SQLException {compute(s,p);}

	public void findDependency(String s,LuiAppProp p) throws LuiException,SQLException {
		LuiAppWFE o=p==null?null:holder(s,p);
		LuiAppProp src=o==null?null:o.properties.get(code(s));
		if (src!=null && src!=p) src.setDepend(p);
	}

	/** The form of the property's owner; without a property, the application's current form. */
	protected LuiAppForm form(LuiAppProp p) {return p==null?app.getForm():p.ownerObj.getForm();}

	protected LuiAppWFE element(String c,LuiAppProp p) {
		LuiAppForm f=form(p);
		return f==null?null:f.elements.get(c);
	}

	protected LuiClCommand message(String pGroup,String pType,String pTitle,String pText) {
		LuiClCommand c=app.commandWriter.addGroup(pGroup).addCommand("Message");
		c.addScaPar("Type",pType);
		c.addScaPar("Title",pTitle);
		c.addScaPar("Text",pText);
		return c;
	}
}
