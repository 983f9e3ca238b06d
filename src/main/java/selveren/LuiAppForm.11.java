package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * This file is an excerpt of the LuiAppForm class. It covers the code that adds addon actions and
 * their parameters to a form, builds the system menu from template elements, creates groups and
 * actions, loads a user's saved configurations and query conditions, and lists the available configurations.
 * Members used here but declared elsewhere in the class:
 *   public String getCode() throws LuiException, SQLException
 *   public String getConfigCode() throws LuiException, SQLException
 *   public String getType() throws LuiException, SQLException
 *   public LuiAppElement addElement(String pCode, String pType, Integer pSeq, String pName, String pParent) throws LuiException, SQLException
 */
public class LuiAppForm extends LuiAppWFE {

 public LuiApplication application;

/** Form elements by element code */
 public HashMap<String, LuiAppElement> elements;

/** Query-by-example conditions: row number -> (column code -> condition) */
 public HashMap<String,HashMap<String,String>> listQBE;

 public String code="";

 	/** Adds the addons linked to this form as actions with their parameters */
 private void prepareAddons() throws LuiException, SQLException{
	 LuiDbConn lc=application.metaConnPool.GetFree(application.NLS.currentLang.locale,application.NLS.currentLang.code,application.code,application.getLuiSessionID(),application.getAppUser());
	 	try{
	 		ArrayList<LuiCollection_2> AddonsProps=lc.getSelectAllRowsValMap("select "+
"an.form_type,af.keys,af.addon_code,af.formtype_code,af.title,af.parent,af.is_auto,af.list_is_toolbar,af.list_is_button,"+
"an.form_code,an.config_code,an.icon, nls(an.name) \"name\",nls(an.description) \"description\", is_active "+			
"from lui_t_addon2form af,lui_t_addon an where af.app_code='"+quoteLiteral(application.code)+
"' and af.config_code='"+quoteLiteral(getProperty("ConfigCode"))+"' and af.form_code='"+quoteLiteral(getProperty("MetadataCode"))+"'"+
" and af.app_code=an.app_code and an.form_code is not null and af.addon_code=an.code");
			if (AddonsProps==null)return;
			if (AddonsProps.size()<1)return;
			String parent=null;
			String icon=null;
			String prompt=null;
			String visible=null;
			String role=null;
			String button=null;
			String icon_in_toolbar=null;
			int seq=0;
			String requery=null;
			String active=null;
			String command_type=null;
			
			String is_active=null;
			String keys=null;
			String tmp=null;
			for (int i=0;i<AddonsProps.size();i++){
				LuiCollection_2 AddonProps=AddonsProps.get(i);
				   // linked-file addons are shown only if the user has rights on at least one of their file types
				   if (AddonProps.Get_Element("form_code").equals("LUI_L_LINKED_FILE")){
					   		tmp=lc.getSelectResult("select 'Y' from lui_t_addon_filetype where app_code='"+quoteLiteral(application.code)+"' and addon_code='"+
					   				quoteLiteral(AddonProps.Get_Element("addon_code"))+"' and lui_f_get_effective_right('FILES',filetype_code,'%','"+
					   				quoteLiteral(application.getProperty("AppUser"))+"','"+quoteLiteral(application.code)+"')='Y' limit 1");	
					   		// A null result means no right on any file type.
					   		if (LuiString.NVL(tmp,"N").equals("N"))continue;
				   }
				parent=AddonProps.Get_Element("parent");
				// A parent that is not an element of this form falls back to Form.
				if (!elements.containsKey(parent))
						parent="Form";
				icon=AddonProps.Get_Element("icon");
				role=null;
				button=null;
				visible="Y";
				prompt=AddonProps.Get_Element("name");
				button=null;
				active=null;
				requery=null;
				command_type=null;
				is_active=null;
				keys="";
				// By default the icon shows only while ACTIVE is "Y". The list branch replaces
				// this with an "EXIST" check.
				icon_in_toolbar="{JS:if(\"{Property:ACTIVE}\"==\"Y\")\""+icon+"\";else \"\";}";
				seq=0;
				// The JSON array of key codes is unpacked with its quotes removed and sorted by
				// code.
				ArrayList<LuiCollection_2> keyElements=lc.getSelectAllRowsValMap("select replace(value::text,'\"','') \"CODE\" from json_array_elements('"+
						quoteLiteral(AddonProps.Get_Element("keys"))+"') order by 1");
				// If the keys query returns null, this addon gets no action.
				if (keyElements==null)continue;
				int ji=0; 
				for (int k=0;k<keyElements.size();k++){
					String code=keyElements.get(k).Get_Element("CODE");
					if (elements.containsKey(code)){
						if (ji>0)keys+=",";
						keys+="\"{F:"+code+"}\"";
						ji+=1;
					}
				}
				// Only key codes that exist on this form are used. For example, keys A and B with
				// only A present give ["{F:A}"], and no match gives "[]".
				keys="["+keys+"]";
				is_active=AddonProps.Get_Element("is_active");
					// Fills the placeholders in the stored is_active expression.
					is_active=is_active.replace("{AppCode}", application.code);
					is_active=is_active.replace("{AddonCode}", AddonProps.Get_Element("addon_code"));
					is_active=is_active.replace("{Keys}", keys);
				switch (getType()){
				case "BLANK":
						// The action is enabled only when every present key field is non-empty.
						// For example, keys A and B give {JS: if ("{F:A}" &&
						// "{F:B}")"<is_active>";else "N";}.
						visible="{JS: if (";
						ji=0; 
						for (int k=0;k<keyElements.size();k++){
							String code=keyElements.get(k).Get_Element("CODE");
							if (elements.containsKey(code)){
							if (ji>0)visible+=" && ";
							visible+="\"{F:"+code+"}\"";
							ji+=1;
							}
						}
						visible+=")\""+is_active+"\";else \"N\";}";
						// ACTIVE takes the expression before an auto addon resets visible to "N".
						active=visible;
						// Any is_auto other than "N" hides the action and gives it role AUTO. "R"
						// runs it as BLANK and "B" as LIST. Other values keep formtype_code
						// through NVL below.
						if (!AddonProps.Get_Element("is_auto").equals("N")){
							button=null;
							icon=null;
							visible="N";
							prompt=null;
							icon_in_toolbar=null;
							role="AUTO";
							parent="Form";
							if (AddonProps.Get_Element("is_auto").equals("R"))command_type="BLANK";
							if (AddonProps.Get_Element("is_auto").equals("B"))command_type="LIST";
						} 
					break;
				case "LIST":
					icon_in_toolbar="{JS:if(\"{Property:ACTIVE}\"==\"EXIST\")\""+icon+"\";else \"\";}";
					// The toolbar icon is dropped only when list_is_toolbar is "N" and the action
					// sits directly on Form.
					if (AddonProps.Get_Element("list_is_toolbar").equals("N") && parent.equals("Form"))icon_in_toolbar=null;
					prompt="[ico:"+icon+"]"+prompt;
					if (AddonProps.Get_Element("list_is_button").equals("Y"))button="[ico:"+icon+"]"+AddonProps.Get_Element("name");
						if (!AddonProps.Get_Element("is_auto").equals("N")){
							button=null;
							icon=null;
							visible="N";
							prompt=null;
							icon_in_toolbar=null;
							role="AUTO";
							parent="Form";
							if (AddonProps.Get_Element("is_auto").equals("R"))command_type="BLANK";
							if (AddonProps.Get_Element("is_auto").equals("B"))command_type="LIST";
						} 
					// Only actions placed directly on Form get a button.
					if (!parent.equals("Form"))button=null;
					// List addons go 10 past the highest action seq. BLANK forms keep seq 0.
					seq=getNewSeq("ACTION")+10; 
					// In lists, is_active "Y" maps to "EXIST", which is the value the toolbar icon
					// expression checks.
					active="{JS:if(\""+is_active+"\"==\"Y\")\"EXIST\";else \"N\";}";
					requery="CURRENT";
					break;
				default:
					break;
				}
				
				// The command runs form_code with config_code. The command type is the auto type
				// if one was set, else formtype_code.
				LuiAppElement el=addAction("ADDON$"+AddonProps.Get_Element("addon_code"),seq,AddonProps.Get_Element("name"),
						parent,prompt,AddonProps.Get_Element("description"),
						active,visible,null,
						LuiString.NVL(command_type,AddonProps.Get_Element("formtype_code")),
							AddonProps.Get_Element("form_code")+"(CONFIG:"+AddonProps.Get_Element("config_code")+")","N",null,null,role,requery,"","",icon_in_toolbar,button,"N");
				
				// Parameter codes use the row index i, not the addon code. i also counts skipped
				// rows, so each row's codes stay distinct.
				LuiAppElement pel=addElement("ADDON$"+String.valueOf(i)+"APPCODE","PARAM",getNewSeq("PARAM"),"AppCode",el.getCode());
				pel.addProperty("Value",application.code);
				pel.addProperty("VALUE",application.code);
				pel.addProperty("NAME","P_APPCODE");
								
				pel=addElement("ADDON$"+String.valueOf(i)+"ADDCODE","PARAM",getNewSeq("PARAM"),"AddonCode",el.getCode());
				pel.addProperty("Value",AddonProps.Get_Element("addon_code"));
				pel.addProperty("VALUE",AddonProps.Get_Element("addon_code"));
				pel.addProperty("NAME","P_ADDONCODE");
				
				pel=addElement("ADDON$"+String.valueOf(i)+"ADDNAME","PARAM",getNewSeq("PARAM"),"AddonName",el.getCode());
				pel.addProperty("Value",AddonProps.Get_Element("name"));
				pel.addProperty("VALUE",AddonProps.Get_Element("name"));
				pel.addProperty("NAME","P_ADDONNAME");
				
				pel=addElement("ADDON$"+String.valueOf(i)+"KEYS","PARAM",getNewSeq("PARAM"),"Keys",el.getCode());
				// Unlike the keys above, P_KEYS lists every key, including codes not on the form.
				// For example, A and B give ["{F:A}","{F:B}"], and no keys give "[]".
				String kv="[";
				for (int k=0;k<keyElements.size();k++){
					String code=keyElements.get(k).Get_Element("CODE");
					kv+="\"{F:"+code+"}\",";
				}
				kv=LuiString.RTrim(kv,",")+"]";
				pel.addProperty("Value",kv);
				pel.addProperty("VALUE",kv);
				pel.addProperty("NAME","P_KEYS");
				
				pel=addElement("ADDON$"+String.valueOf(i)+"TITLE","PARAM",getNewSeq("PARAM"),"Title",el.getCode());
				pel.addProperty("Value",AddonProps.Get_Element("title"));
				pel.addProperty("VALUE",AddonProps.Get_Element("title"));
				pel.addProperty("NAME","P_TITLE");				
			}
			
		} catch (SQLException ex) {
				String s=ex.getMessage();
				 s="here";
				return;
		} finally{
			// The connection goes back to the pool on every path, including the early returns.
			application.metaConnPool.SetFree(lc);
		}
 }
 
 	/** Copies the system menu actions and their parameters from the form type template */
private void prepareSysMenu() throws LuiException, SQLException{
	    	String tfrmcode=getType()+"_TEMPLATE";
	    	String visible="N";
	    	// Both bases are read once before copying, so every copied element is offset from the
	    	// same base. getNewSeq ignores FromTemplate and SYSMENU$ elements, so a rerun gives
	    	// the same base. For example, base 5 plus template seq 3 gives 8.
	    	int aseq=this.getNewSeq("ACTION");
	    	int pseq=this.getNewSeq("PARAM");
	    	if (application.formTemplates.containsKey(tfrmcode)){
	        	LuiAppForm tfrm=application.formTemplates.get(tfrmcode);
		    		for (String telcode:tfrm.elements.keySet()){
		    			if (tfrm.elements.get(telcode).getType().equals("ACTION") &&
		    					tfrm.elements.get(telcode).getParent().equals("Form") &&
		    					(LuiString.like(telcode,"SYSMENU$%")
		    								|| LuiString.like(telcode,"SYSACTION$%")
		    								|| LuiString.like(telcode,"COLMENU$%")
		    								|| LuiString.like(telcode,"CELLMENU$%")
		    								|| LuiString.like(telcode,"QBE$ITEM%")
		    								)){
		    					if (!elements.containsKey(telcode)){
		    				    LuiAppElement tel=tfrm.elements.get(telcode);
		    					LuiAppElement el=addElement(telcode,"ACTION",aseq+tel.sourceSeq,tel.getProperty("Name"),"Form");
		    	    			el.addProperty("FromTemplate",tfrm.code+"."+telcode);
		    					for (String pk:tel.properties.keySet()){
		    							// Parent and Code are not copied, so the element keeps its
		    							// own code and parent Form.
		    							if (!pk.equals("Parent") && !pk.equals("Code")) 
		    							    el.addProperty(pk,tel.properties.get(pk).getNonCompValue());
		    					}
		    					
		    					for (String tpelcode:tfrm.elements.keySet()){
		    						if (tfrm.elements.get(tpelcode).getType().equals("PARAM") && tfrm.elements.get(tpelcode).getParent().equals(telcode)){
		    						LuiAppElement tpel=tfrm.elements.get(tpelcode);
		    						// If the parameter code is already taken, the template
		    						// sourceSeq is appended to keep the code distinct.
		    						if (elements.containsKey(tpelcode))tpelcode+=String.valueOf(tpel.sourceSeq);
		    						LuiAppElement pel=addElement(tpelcode,"PARAM",pseq+tpel.sourceSeq,tpel.getProperty("Name"),el.getCode());
		    						pel.addProperty("FromTemplate",tfrm.code+"."+tpelcode);
		    						for (String pk:tpel.properties.keySet()){
			    							if (!pk.equals("Parent") && !pk.equals("Code")) 
			    								pel.addProperty(pk,tpel.properties.get(pk).getNonCompValue());
		    							}
		    					  }}
		    					
		    					// Column and cell menu actions are moved under a parent chosen at
		    					// run time by a form property.
		    					if (LuiString.like(telcode,"COLMENU$%") && el.getProperty("Parent").equals("Form"))el.addProperty("Parent","{FormProperty:Var ColumnMenu}");
		    					if (LuiString.like(telcode,"CELLMENU$%") && el.getProperty("Parent").equals("Form"))el.addProperty("Parent","{FormProperty:Var CurrentColumn}");
		    				} else {
		    				    // An element that already exists is not copied again. It only gets
		    				    // the template's position relative to the new base.
		    				    LuiAppElement el=elements.get(telcode);
		    				    LuiAppElement tel=tfrm.elements.get(telcode);
		    					el.sourceSeq=aseq+tel.sourceSeq;
		    					el.mutSeq=aseq+tel.sourceSeq;
		    				}}}}

		    	
		    	// SysMenu becomes "Y" if any top-level SYSMENU$ action has a computed ACTIVE or an
		    	// ACTIVE other than "N". Otherwise it stays "N".
		    	for (String elcode:elements.keySet()){
		    		if (LuiString.like(elcode,"SYSMENU$%") && elements.get(elcode).getType().equals("ACTION") &&  elements.get(elcode).getParent().equals("Form"))   
		    		{
		    			LuiAppElement el=elements.get(elcode);
		    			if (el.properties.get("ACTIVE").recalculate!=null)visible="Y";
		    			if (!el.properties.get("ACTIVE").currentValue.equals("N"))visible="Y";
		    		}} 
		    	this.setVal("SysMenu", visible); 
}

/* Next free sequence number for elements of the given type, ignoring template and system menu elements */
 public int getNewSeq(String pElType) throws LuiException, SQLException{
	 Integer newseq=null;
	 for (String elCode:elements.keySet()){
		 if (elements.get(elCode).properties.containsKey("FromTemplate"))continue; 
		 if (LuiString.like(elCode,"SYSMENU$%"))continue; 
		 if (elements.get(elCode).getType().equals(pElType)){
			 // Returns the highest sourceSeq of that type plus one, or 1 if there is none. For
			 // example, 10 and 20 give 21.
			 if (newseq==null)newseq=elements.get(elCode).sourceSeq;
			 if (newseq < elements.get(elCode).sourceSeq)
				 newseq=elements.get(elCode).sourceSeq;
		 }
	 }
	 if (newseq==null)return 1;
	 return (newseq=newseq+1); 
 };

/* Adds a group */
 public LuiAppElement addGroup(String pCode,String pPrompt,String pVisible,Integer pSeq,
				String pNotes,String pGtype,String pParentGroup,String pPromptPos) throws LuiException, SQLException {
		  
	 		LuiAppElement el=null; 
	 		el=addElement(pCode,"GROUP",pSeq,pPrompt,pParentGroup);
	 				if (LuiString.is_null(pGtype)){ 
		 					 	// With no group type given, a BLANK form uses TAB and other forms
		 					 	// use OVERFLOW.
		 					 	if (getType().equals("BLANK")){pGtype="TAB";} else{pGtype="OVERFLOW";} 
	 				}
		 		  el.addProperty("GROUP_TYPE",pGtype);
		 		  el.addProperty("TITLE",pPrompt);
		 		  el.addProperty("SEEABLE",pVisible);
		 		  el.addProperty("POSITION",pPromptPos);
	 		 	  el.addProperty("GROUP_NOTES",pNotes);
	 		  
	 		return el;
 }

/* Adds an action */
 public LuiAppElement addAction(String pCode, int pSeq,String pName, String pParent,String pPrompt,
				 String pHint,String pActive,String pVisible,String pActionPre,String pActionType,String pActionCommand,
				 String pIsCheck,String pActionQuestion,String pNotes,String pRole,String pRequery,
				 String pCloseTransaction,String pActionPost,String pActionIcon,String pButton,String pLock) throws LuiException, SQLException {
	 
		  LuiAppElement el=null; 
		  el=addElement(pCode,"ACTION",pSeq,pName,pParent); 
		  // Null arguments leave the matching property unset.
		  if (pPrompt!=null)el.addProperty("PROMPT",pPrompt); 
		  if (pHint!=null)el.addProperty("EXPLANATION",pHint); 
		  if (pActive!=null)el.addProperty("ACTIVE",pActive); 
		  if (pVisible!=null)el.addProperty("DISPLAY",pVisible); 
		  if (pRole!=null) el.addProperty("ROLE",pRole);
		  if (pActionQuestion!=null)el.addProperty("QUESTION",pActionQuestion);
		  if (pIsCheck!=null)el.addProperty("VERIFICATION",pIsCheck); 
		  if (pActionPre!=null)el.addProperty("PROC_INITIALLY",pActionPre); 
		  if (pActionType!=null)el.addProperty("COMMAND_TYPE",pActionType);
		  if (pActionCommand!=null)el.addProperty("COMMAND",pActionCommand); 
		  if (pActionPost!=null)el.addProperty("PROC_FINALLY",pActionPost); 
		  if (pCloseTransaction!=null)el.addProperty("CHILD_COMMIT",pCloseTransaction);
		  if (pRequery!=null)el.addProperty("AFTER",pRequery);
		  if (pActionIcon!=null)el.addProperty("ICON",pActionIcon);
		  // An action coded "OK" with an empty ROLE gets DBLCLICK.
		  if (pCode.equals("OK") && LuiString.is_null(el.properties.get("ROLE").getCurrentValue()))el.addProperty("ROLE","DBLCLICK");  
		  if (pButton!=null)el.addProperty("BUTTON",pButton);
		  if (pLock!=null)el.addProperty("LOCK",pLock);
		  return el;
 	 }

/* Loads the user's default configuration if none is loaded yet */
 public void loadUserPrefs() throws LuiException, SQLException{
	 	
		LuiDbConn c=null;
		// Without an application user nothing is loaded.
		if (LuiString.is_null(application.getAppUser()))return;	 	
		// The default configuration is loaded only while no configuration is set.
		if (LuiString.is_null(getVal("UserConfiguration"))){
		try {
			 	c=application.metaConnPool.GetFree(application.NLS.currentLang.locale,application.NLS.currentLang.code,application.code,application.getLuiSessionID(),application.getAppUser());
			 		String defCid =c.getSelectResult("Select p.value from lui_t_user_pref p where p.user_name='"+quoteLiteral(application.getAppUser())+
			 				"' and p.form_code='"+quoteLiteral(getProperty("FEATURE"))+
			 				"' and p.config_code='"+quoteLiteral(getConfigCode())+
			 				"' and p.app_code='"+quoteLiteral(application.code)+"' and p.property_code='DEF_USER_CFG' and p.element_code is null");
			 	 if (LuiString.is_not_null(defCid))loadUserConfig(defCid);
		 	}finally{
				 	// Errors while releasing the connection are ignored so they cannot hide the
				 	// outcome.
				 	if (c!=null) try{application.metaConnPool.SetFree(c);}catch(Exception e2){};
			 	};
		}
 }

/* Loads a user configuration: query conditions and sort order */
 public void  loadUserConfig(String pUserConfId) throws LuiException, SQLException{
	 	
		LuiDbConn c=null;
		if (LuiString.is_null(application.getAppUser()))return;	 	
		try {
			
		 	c=application.metaConnPool.GetFree(application.NLS.currentLang.locale,application.NLS.currentLang.code,application.code,application.getLuiSessionID(),application.getAppUser());
			 	// With no id given, the user's stored default id is used instead.
			 	if (LuiString.is_null(pUserConfId)){ // fall back to the user's default configuration
			 		String defCid =c.getSelectResult("Select p.value from lui_t_user_pref p where p.user_name='"+quoteLiteral(application.getAppUser())+
			 				"' and p.form_code='"+quoteLiteral(getProperty("FEATURE"))+
			 				"' and p.config_code='"+quoteLiteral(getConfigCode())+
			 				"' and p.app_code='"+quoteLiteral(application.code)+"' and p.property_code='DEF_USER_CFG' and p.element_code is null");
			 	 if (LuiString.is_not_null(defCid))pUserConfId=defCid; 
			 	}
				// the id goes into the SQL text unquoted, so only numeric ids are accepted
				if (LuiString.is_not_null(pUserConfId) && pUserConfId.trim().matches("\\d+")){
					ArrayList<String> confal=c.getSelectFirstRowValList("Select order_by,name,parent_Form,parent_Config from lui_t_user_config where id="+pUserConfId);
					if (confal!=null){
						
						// The configuration is applied only if it was saved for this same form and
						// config code. Otherwise it is ignored without a message.
						if (confal.get(3).equals(getConfigCode()) && confal.get(2).equals(getProperty("FEATURE"))){
							setVal("UserConfiguration",pUserConfId);
							setVal("UserConfigurationName",confal.get(1));
							// Old conditions are cleared before the stored ones load, so nothing
							// from a previous configuration remains.
							this.listQBE.clear();
							ArrayList<ArrayList<String>> qbe=c.getSelectAllRowsValList("select column_code,condition from lui_t_user_condition where usrcfg_id="+pUserConfId+" order by row_number");
							if (qbe!=null){
								for (int ri=0;ri<qbe.size();ri++){
									ArrayList<String> qberow=qbe.get(ri);
									if (elements.containsKey(qberow.get(0)) &&   
											   elements.get(qberow.get(0)).getType().equals("ITEM")){ 
									HashMap<String,String> hmc=new HashMap<String,String>(); 
									hmc.put(qberow.get(0),qberow.get(1)); 
									// QBE rows are keyed by their 1-based position in the query
									// result. Skipped rows still use up a number, so keys can have
									// gaps.
									listQBE.put(String.valueOf(ri+1),hmc);
								}
								}
							} 
							String QBE_NOT=c.getSelectResult("select value from lui_t_user_pref prf where prf.property_code='QBE_NOT' and prf.element_code is null and prf.usrcfg_id="+pUserConfId);
							if (LuiString.is_not_null(QBE_NOT))
								addProperty("QBE_NOT",QBE_NOT);
							LuiCollection_2 lc=new LuiCollection_2(confal.get(0));
							int n=0;
							for(String ec:lc.keySet()){
								 
								if (elements.containsKey(ec) &&    elements.get(ec).getType().equals("ITEM")){	 
									n++;
									// Each SORT value is the stored value times the item's 1-based
									// position among accepted items. For example, stored values 1
									// and -1 become 1 and -2, so the sign is kept and the
									// magnitude follows the order. Stored values must be integer
									// strings.
									Integer so=Integer.valueOf((String) lc.get(ec)).intValue()*n;  
									  elements.get(ec).setProperty("SORT",so.toString());
								 
								}}
						}
					}
			 	};
			} catch (SQLException ex) {
				// SQL errors are reported through msgWriter and not rethrown.
				application.msgWriter.write("LUI-00024",pUserConfId,(getProperty("FEATURE")+"."+getConfigCode()),ex.getLocalizedMessage());
			}finally{
			 	if (c!=null) try{application.metaConnPool.SetFree(c);}catch(Exception e2){};
		 	};
		

	 return;		
  }

/* Escapes a value for use inside a single-quoted SQL string literal */
 private static String quoteLiteral(String pValue){
	 // Doubles single quotes and keeps null as null. For example, it's becomes it''s.
	 return pValue==null?null:pValue.replace("'","''");
 }

/* List of the user's configurations as "id:name;" pairs, the current one without its id */
 public String  getUsrConfigList() throws LuiException, SQLException{

	String retVal=null;

	// Entry 0 is always the localized base configuration.
	retVal="0:"+application.NLS.NLS("RUS:\u0411\u0430\u0437\u043e\u0432\u0430\u044f \u043a\u043e\u043d\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u044f;ENG:Base configuration;")+";"; 

	retVal+=getVal("UsrConfList");

	String curconf=LuiString.NVL(getVal("UserConfiguration"),"0"); 

	LuiCollection_2 cc=new LuiCollection_2(retVal); 
	retVal=""; 
	// The list stays empty unless it has more than the base entry or UserConfigurationShow is "Y".
	// The current entry loses its id, so with current 5 you get "0:Base configuration;:Mine;".
	if (cc.size()>1 || getVal("UserConfigurationShow").equals("Y"))
	for (String key:cc.keySet()){
	if (key.equals(curconf)) 
		 retVal+=":"+cc.Get_Element(key)+";"; 
	else
		 retVal+=key+":"+cc.Get_Element(key)+";";
	}   
	

	 return retVal;

 };


}
