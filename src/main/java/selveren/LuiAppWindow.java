/*
 * A window owned directly by the application object. The constructor stores WindowID and ParentID,
 * a default Position of "Cascade" and an empty Title. show, hide, enable and disable set
 * ShowStatus and AbleStatus. close advances the application SCN and then closes the master forms
 * whose WindowID variable matches this window.
 */
package selveren;

import LuiCollection.LuiString;

import CalroZo.LuiException;

import java.sql.SQLException;

public class LuiAppWindow extends LuiAppWFE{
  LuiApplication application;
	public LuiAppWindow(LuiAppWFE pOwnerObj, String pWindowID,String pParentWindowID) {

		ownerObj    = pOwnerObj;
		// The owner must be a LuiApplication. The field is assigned before the setProperty calls
		// below because each new LuiAppProp calls getApplication, which this class answers from
		// the field.
		application = (LuiApplication)ownerObj;
		
		setProperty("WindowID",pWindowID);
		setProperty("ParentID",pParentWindowID);
		setProperty("Position","Cascade");
		setProperty("Title","");
	}
//--------------------------------------------------------------------------------	
	public String getWinID() throws LuiException, SQLException{
		return getProperty("WindowID"); 
	}

//--------------------------------------------------------------------------------	
	public String getParentID() throws LuiException, SQLException{
		return getProperty("ParentID"); 
	}

//--------------------------------------------------------------------------------
	public void show(){
		setProperty("ShowStatus","Show");
	}
  
//--------------------------------------------------------------------------------
	public void hide(){
		setProperty("ShowStatus","Hide");
	}
  
//--------------------------------------------------------------------------------
	public void disable(){
		setProperty("AbleStatus","Disable");
	}

//--------------------------------------------------------------------------------	
	public void enable(){
		setProperty("AbleStatus","Enable");
	}
//------------------------------------------------------------------------------------------------------------------------------
	public void close() throws LuiException, SQLException {
		application.changeSCN("CloseWindow");
		if(application.forms == null) return;
		if(application.forms.size()<1) return;
		
		boolean  b=true;
		// After running an action or closing a form through the action path, the scan breaks and
		// restarts from a fresh iteration, because that work can change the forms map.
		while(b) {
			b=false;
			for(String frmc:application.forms.keySet()){
  			LuiAppForm frm=application.forms.get(frmc);
  			if(LuiString.compareString(frm.getVal("WindowID"),getWinID())) {
  				// Forms already in Closing status are skipped.
  				if(!LuiString.compareString(frm.getVal("Status"),"Closing")) {
  					// Only master forms are closed here. Read-only ones are closed with "CLOSE"
  					// and the scan continues without restarting.
  					if(LuiString.compareString(frm.getVal("MasterForm"),"Y")) {
  						if(LuiString.compareString(frm.getVal("ReadOnly"),"Y")) {
  							frm.close("","CLOSE");
                continue;
              }else { 
                // If the form has a CLOSE hotkey action, it runs first, and the form is closed
                // only if the action did not already put it into Closing.
                String ActionCode=frm.checkHotKey("CLOSE", "Form");
                if(LuiString.is_not_null(ActionCode)) {
                  frm.runAction(ActionCode);
                  if(LuiString.compareString(frm.getVal("Status"),"Closing")) {
                    // form is already closing
                  }else {
                    frm.close("","");
                  }  
                  b=true;
                  break;
                }else{
                  frm.close("","");
                  b=true;
                  break;
                }
              }  
            }
          }
        }
      }
    }
  }
//--------------------------------------------------------------------------------	
	public String getGenesis(){
		// Lookup errors give an empty location string.
		try{
			return ownerObj.getGenesis()+"Window:"+getWinID()+";";
		}catch (LuiException ex){ 
			return "";
		} catch (SQLException ex){
			return "";
		}
	}
	
  public LuiApplication getApplication() {
    return application;
  }

}
