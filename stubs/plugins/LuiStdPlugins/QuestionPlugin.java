// Stands in for the standard LUI plug-in library (LuiStdPlugins.jar): Question, asks the client and returns the answer.
package LuiStdPlugins;

import LuiCollection.LuiCollection_2;

import CalroZo.LuiException;

import selveren.LuiAppProp;
import selveren.LuiClEvent;

/**
 * "question;Y:Yes;N:No;" goes out as Message Type=Question with Variants; the client's next line
 * must hold the event Answer with Value, the chosen key.
 */
public class QuestionPlugin extends LuiStdPlugin {
	public String compute(String s,LuiAppProp p) throws LuiException {
		LuiCollection_2 c=new LuiCollection_2("Question:"+s);
		String q=c.remove("Question");
		message("Question","Question","",q).addScaPar("Variants",c.toString());
		app.commandWriter.flush();
		app.eventReader.readEvents();
		String r=null;
		for (LuiClEvent ev=app.eventReader.getEvent();ev!=null;ev=app.eventReader.getEvent()) if (ev.name.equals("Answer")) r=ev.getParValue("Value");
		return r;
	}
}
