package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;
import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;
import GalveRex.LuiLang;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Form of an application. Fills form elements from a query result, prepares
 * blank fields, list items and template actions, and orders the list elements.
 * It builds client commands for closing, tree expansion and node state.
 */
public class LuiAppForm extends LuiAppWFE { //Пользовательская форма (как UI фронт)  и объект, и вся логика обработки

	public static final String CURSORSIGN = "¦";
	public static final String OFF$SET = "off$set";
	
	/**
	 * <…> placeholders are filled by plain text replacement, so every value must pass through
	 * quoteLiteral first.
	 */
	private static final String STMT4LOADFORMCONF = "select name FROM lui_t_config " + " where app_code='<app_code>' and form_code='<form_code>' and code='<config_code>'";

	private static final String STMT4LOADFORMELEM = "select code,name,etype,seq,element_code from lui_t_element where app_code='<app_code>' and form_code='<form_code>' order by seq";
	
	private String defIfSecond=""; // Непусто при повторной загрузке формы
	
	public LuiApplication application; // Ссылка на приложение внутри которого выполняется форма - для доступа к процедурам приложения и т.п. действиям проекта
	
	// UI - рабочие переменные компонентов формы
	public HashMap<String,LuiAppElement> elements;   // Идентификатор элемента - свойства и параметры (наборы(списки) с массивами)
	public ArrayList<LuiAppElement> elSortedList;
	public ArrayList<LuiAppElement> el4order;
	/** Query-by-example conditions: row number -> (column code -> condition) */
	public HashMap<String,HashMap<String,String>> listQBE;
	
	/**
	 * Field that was current on the previous pass, used to refresh it after the current field
	 * moves.
	 */
	private String lastCurrentField;
	
	public LinkedHashMap<LuiCollection_2,Boolean> checkRows;
	
	private boolean changeTotal = false; // в результате исполнения действия были изменения данных в базе
	
	public String code = "";

	public ScriptObjectMirror JSElements;
	public ScriptObjectMirror JSFormProps;
	
	public LuiSQLCondition SQLCondition;

	public LuiAppForm(LuiAppWFE pOwnerObj,String pCode,String pType) throws LuiException,SQLException {
		this.ownerObj=pOwnerObj;
		code = pCode;
		// ownerObj must be a LuiApplication, otherwise the cast throws.
		this.application = (LuiApplication) ownerObj;
        
		this.elements = new HashMap<String,LuiAppElement>();
		this.elSortedList = new ArrayList<LuiAppElement>();
		this.el4order = new ArrayList<LuiAppElement>();
		this.listQBE = new HashMap<String,HashMap<String,String>>();
		this.checkRows = new LinkedHashMap<LuiCollection_2, Boolean>();
		
		this.setProperty("FType",pType);
		this.setProperty("Parent", "Application");
		this.addProperty("Code", pCode);
		this.addProperty("FEATURE",pCode);
		
		this.setVal("UserConfiguration", "");
		this.setVal("UserConfigurationName", "");
		this.setVal("UsrConfList", "");
		this.setChangeFlag();
	};
	
	public String getCode() throws LuiException,SQLException {
		return this.code; 
	}
	
	public void setUsrConfigListProperty() throws SQLException,LuiException {
		LuiCollection_2 confColl = new LuiCollection_2("");
		// without an application user no query runs, and the lists come from an empty collection.
		if (LuiString.is_not_null(this.application.getAppUser())){
			LuiDbConn lc = this.application.metaConnPool.GetFree(this.application.NLS.currentLang.locale,this.application.NLS.currentLang.code,this.application.code,this.application.getLuiSessionID(),this.application.getAppUser());
			try { 
				// одинарные кавычки в значениях удваиваются, чтобы значения не выходили за пределы строковых литералов SQL
				confColl = lc.getSelectAllRowsTwoColsValMap("select id,name from lui_t_user_config where parent_app='"+String.valueOf(this.application.code).replace("'","''")+"' and parent_form='"+String.valueOf(this.getCode()).replace("'","''")+"' and parent_config='"+String.valueOf(this.getConfigCode()).replace("'","''")+"' and user_name='"+String.valueOf(this.application.getAppUser()).replace("'","''")+"' order by name");
			} 
			finally {
				this.application.metaConnPool.SetFree(lc);
			};
		};
		if (confColl==null) {
			this.setVal("UsrConfList", "");
			this.setVal("UsrConfNames", "");
		} else {	
			this.setVal("UsrConfList", confColl.toString());
			LuiCollection_2 names = new LuiCollection_2("");
			// UsrConfNames is keyed by name, with the name also as its value.
			for (String id:confColl.keySet()) {
				names.Add_Element(confColl.Get_Element(id),confColl.Get_Element(id));
			};
			this.setVal("UsrConfNames",names.toString());
		};
	} 
	
	public String getConfigCode() throws LuiException,SQLException {
		return this.getNonCompValue("ConfigCode");
	};
	
	public String getType() throws LuiException,SQLException {
		return this.getNonCompValue("FType");
	};
	
	public String getFormID() throws LuiException,SQLException {
		return this.getNonCompValue("FormID");
	};

	public String getParentID() throws LuiException,SQLException {
		return this.getVal("ParentFormID");
	};

	
	
	public String getTypeLB() throws LuiException,SQLException {
		// TREE forms share the LIST templates.
		String t = this.getType();
		if (t.equals("TREE")) {
			return "LIST";
		} else {
			return t;
		}
	};
	

	public LuiAppElement addElement(String pCode, String pType, Integer pSeq, String pName, String pParent) throws LuiException,SQLException {
		LuiAppElement el;
		// BLANK forms hold no ITEM elements; an ITEM is stored as FIELD.
		if(this.getType().equals("BLANK") && pType.equals("ITEM")) {pType="FIELD";};
		if (!this.elements.containsKey(pCode)) {
			if(pSeq==null) {pSeq = this.getNewSeq(pType);};
			el = new LuiAppElement(this,pType,pCode,pSeq);
			if (pType.equals("FIELD")) {
				el.addProperty("Value", "");
			};
			this.elements.put(pCode,el);
			
			if (this.application.formTemplates!=null && this.application.formTemplates.containsKey(this.getTypeLB())) {
				if (this.application.formTemplates.get(this.getTypeLB()).elements.containsKey(pType)) {
					for(String propcode:this.application.formTemplates.get(this.getTypeLB()).elements.get(pType).properties.keySet()){
						if (this.application.formTemplates.get(this.getTypeLB()).elements.get(pType).properties.get(propcode).is_meta) {
							String pv = this.application.formTemplates.get(this.getTypeLB()).elements.get(pType).getNonCompValue(propcode);
							el.addProperty(propcode,pv);
						};
					};
				};
			}; 
			
			el.addProperty("Code", pCode);
			el.addProperty("EType", pType);
			el.addProperty("Name", pName);
			el.addProperty("Parent",LuiString.NVL(pParent,"Form"));
			el.addProperty("Seq",String.valueOf(pSeq));
			this.setChangeFlag();
		} else {
			el = this.elements.get(pCode);

			// for an existing code, only the template meta properties are refreshed; Name and
			// Parent stay as first added.
			if (this.application.formTemplates!=null && this.application.formTemplates.containsKey(this.getTypeLB())) {
				if (this.application.formTemplates.get(this.getTypeLB()).elements.containsKey(pType)) {
					for(String propcode:this.application.formTemplates.get(this.getTypeLB()).elements.get(pType).properties.keySet()){
						if (this.application.formTemplates.get(this.getTypeLB()).elements.get(pType).properties.get(propcode).is_meta) {
							String pv = this.application.formTemplates.get(this.getTypeLB()).elements.get(pType).getNonCompValue(propcode); 
							el.addProperty(propcode,pv);
						};
					};
				};
			}; 
			
			
		};
		// a different seq resets both sourceSeq and mutSeq and marks the form changed.
		if (pSeq!=el.sourceSeq) {
			el.sourceSeq=pSeq;
			el.mutSeq=pSeq;
			el.addProperty("Seq",String.valueOf(pSeq));
			this.setChangeFlag();
		}; 

		
		return el;
	};


	// загрузка формы; добавить свойства элементов по шаблону формы.
	public void load(String app,String pParams) throws LuiException,SQLException {
		LuiDbConn conn = null;
		try {
			conn = this.application.metaConnPool.GetFree(this.application.NLS.currentLang.locale,this.application.NLS.currentLang.code,this.application.code,this.application.getLuiSessionID(),this.application.getAppUser());
			// app falls back to the AppCode property here, but to application.code for the element
			// query below.
			String confname = conn.getSelectResult(STMT4LOADFORMCONF.replace("<app_code>", quoteLiteral(LuiString.NVL(app, this.application.getProperty("AppCode")))).replace("<form_code>", quoteLiteral(this.getCode())).replace("<config_code>", quoteLiteral(this.getConfigCode())));
			
			if (LuiString.is_null(confname)) {
				this.application.metaConnPool.SetFree(conn);
				conn=null;
				this.application.msgWriter.write("LUI-00016", this.getCode(), this.getConfigCode());
			};
			addProperty("ConfigName",this.application.NLS.NLS(confname));

			if (this.getType().equals("LIST") || this.getType().equals("TREE")) {
				addProperty("CountSelected","{JS:App.forms.get(\"{Property:FormID}\").getCountMarkedRows();}");
				addProperty("RowsSelectedJSON","{JS:App.forms.get(\"{Property:FormID}\").getSelectedRowsJSON();}");
			}
			
			if (this.getType().equals("MENU")) {
				addProperty("ItemsSelectedJSON","{JS:App.forms.get(\"{Property:FormID}\").getSelectedMenuItemsJSON();}");
			}
			
			this.setVal("Logging","Y");
			
			//проверка и использование описателя данных кроме описаний самих элементов
			if (this.application.formTemplates!=null) {
				// when formTemplates is set, it must hold a template for getTypeLB(). Only meta
				// properties are loaded, and they are marked for recalculation. FEATURE also
				// replaces Code.
				for (String prcode:this.application.formTemplates.get(this.getTypeLB()).properties.keySet()) {
					if (this.application.formTemplates.get(this.getTypeLB()).properties.get(prcode).is_meta) {
						String prval=LuiMetaDataValue.get(app,this.application,conn,this.getCode(),this.getTypeLB(),this.getConfigCode(),null,null, null,prcode);
						if (LuiString.is_not_null(prval)){
							LuiAppProp p = this.addProperty(prcode,prval);
							p.recalculate=true;
							if (prcode.equals("FEATURE")){this.addProperty("Code", prval); };
						};
					};	
				};
			}

			ArrayList<ArrayList<String>> elems = conn.getSelectAllRowsValList(STMT4LOADFORMELEM.replace("<app_code>",quoteLiteral(LuiString.NVL(app,this.application.code))).replace("<form_code>", quoteLiteral(this.getCode())));
			if(elems!=null) {
				for(int i=0; i < elems.size(); i++) {
					String ec=elems.get(i).get(0);
					// row columns are code, name, etype, seq, element_code. element_code is the
					// parent, "Form" when null. A seq that is not a number aborts the rest of the
					// load via LUI-00014.
					LuiAppElement el =this.addElement(elems.get(i).get(0),elems.get(i).get(2),Integer.valueOf(elems.get(i).get(3)),this.application.NLS.NLS(elems.get(i).get(1)), LuiString.NVL(elems.get(i).get(4),"Form")); 
					
					if (this.application.formTemplates!=null) {
						
						switch (el.getType()) {
						  case "ITEM": case "PARAM": case "FIELD":
							  // TODO: а искусственные-то атрибуты почему затирают?
							  String elprval = LuiMetaDataValue.get(app,this.application,conn,this.getCode(),this.getTypeLB(),this.getConfigCode(), el.getCode(),el.getType(), null,"DATA_TYPE");
							  if (LuiString.is_not_null(elprval)) { el.addProperty("DATA_TYPE",elprval );  };
							  elprval = LuiMetaDataValue.get(app,this.application,conn,this.getCode(),this.getTypeLB(),this.getConfigCode(), el.getCode(),el.getType(), null,"ITEM_TEMPLATE");
							  if (LuiString.is_not_null(elprval)) { el.addProperty("ITEM_TEMPLATE",elprval );  };
						    break;
						  default:
						    break;
						}						
						
						// an element template must exist for every element type loaded, otherwise
						// the lookup fails and the whole load ends in LUI-00014.
						for (String elpropcode:this.application.formTemplates.get(this.getTypeLB()).elements.get(el.getType()).properties.keySet()) {
							
							if (elpropcode.equals("DATA_TYPE")) { continue; };
							if (this.application.formTemplates.get(this.getTypeLB()).elements.get(el.getType()).properties.get(elpropcode).is_meta) {
								String elprval = LuiMetaDataValue.get(app,this.application,conn,this.getCode(),this.getTypeLB(),this.getConfigCode(), el.getCode(),el.getType(), el.getProperty("ITEM_TEMPLATE"), elpropcode);
								// a form-level PARAM gets its VALUE meta moved to "Value", set to
								// an empty string when the metadata has none.
								if (el.getType().equals("PARAM") && elpropcode.equals("VALUE") && el.getParent().equals("Form")) {el.properties.remove("VALUE"); el.addProperty("Value", LuiString.NVL(elprval,""));} else
								if (LuiString.is_not_null(elprval)) {el.addProperty(elpropcode,elprval );};
							};	
						};
					}
				};
				
				// параметры
				if (LuiString.is_not_null(pParams)) {
					LuiCollection_2 pc = new LuiCollection_2(pParams);
					String K=null,V=null;
						for (String ck:pc.keySet()) {
							K=ck;
							V=pc.Get_Element(K);
							if ("LUI$LOG".equals(K)) {this.setVal("Logging",V);;}
							
							// a key that equals the NAME of a form-level PARAM is remapped to that
							// element's code; the first match in map order wins.
							for (String ec:elements.keySet()) {
								LuiAppElement el =this.elements.get(ec);
								if (el.getType().equals("PARAM") && el.getParent().equals("Form")) {
									if (K.equals(el.getProperty("NAME"))) {
										K=ec; break;
									};
								};
							};
							
							// unknown keys become new form-level PARAM elements marked isVariable.
							// This includes LUI$LOG, which also sets Logging above.
							if (!this.elements.containsKey(K)) {
								Integer paramSeq = this.getNewSeq("PARAM");
								LuiAppElement paramEl = this.addElement(K,"PARAM",paramSeq,K,"Form");
								paramEl.addProperty("isVariable","Y");
							};
							LuiAppElement paramEl = this.elements.get(K);
							String check = paramEl.getProperty("CHECK");
							
							if (LuiString.is_not_null(check)){}
							String parent;
							if (paramEl.properties.containsKey("Parent")) {
								parent = paramEl.getParent();  
							}else{
								paramEl.addProperty("Parent", "Form");
								parent="Form";
							};	
							paramEl.setProperty("Parent", parent);
							
							if (paramEl.properties.containsKey("VALUE")) {
								paramEl.properties.remove("VALUE");
								paramEl.addProperty("Value",V);
							};
							
							if (!paramEl.properties.containsKey("Value")) {
								paramEl.addProperty("Value",V);		
							};	
							paramEl.properties.get("Value").startedValue=V;
							
							// a value containing {…} is kept for recalculation, e.g.
							// "{Property:FormID}". Plain values such as "42" become currentValue
							// at once, and recalculate is cleared.
							if (LuiString.like(V, "%{%}%")) {
								paramEl.properties.get("Value").recalculate=true;
							} else {
								paramEl.properties.get("Value").currentValue=V;
								paramEl.properties.get("Value").recalculate=null;
							}
							
							if (LuiString.is_null(paramEl.getProperty("EType"))) {	paramEl.setProperty("EType", "PARAM"); }
														
						};
				};
				if (this.elements.containsKey("WINDOW_TYPE$") && this.elements.get("WINDOW_TYPE$").getParent().equals("Form") && this.elements.get("WINDOW_TYPE$").getType().equals("PARAM")) {
					addProperty("WindowType",this.elements.get("WINDOW_TYPE$").getValue());
				}; 
				
				// Connection is set only when the parameter names a known user database
				// connection.
				if (this.elements.containsKey("CONNECTION$") && this.elements.get("CONNECTION$").getParent().equals("Form") && this.elements.get("CONNECTION$").getType().equals("PARAM")
						&& this.application.userDbConnections!=null && this.application.userDbConnections.containsKey(this.elements.get("CONNECTION$").getValue())
					) {
					addProperty("Connection",this.elements.get("CONNECTION$").getValue());
				};
				
				
			}; 
			
		
		} catch(Exception exc) {
			// the release is wrapped so that a failing SetFree does not hide the LUI-00014
			// message. conn is cleared, so the finally block does not release it a second time.
			try {this.application.metaConnPool.SetFree(conn);} catch (Exception e) {};	
			conn=null;
			this.application.msgWriter.write("LUI-00014",this.getType(),this.getCode(), this.getConfigCode(), exc.getLocalizedMessage());
		} finally {	
			try {this.application.metaConnPool.SetFree(conn);} catch (Exception e) {};	
		}; 
		
		if (LuiString.is_not_null(this.getProperty("FEATURE"))) {
		};

		
		// runs after the try block, so it also runs when loading stopped partway. Only BLANK and
		// LIST forms copy verifier settings into their FIELD/ITEM elements.
		if(
		(this.getType().equals("BLANK") || this.getType().equals("LIST")) && 
		this.application.verifiers!=null && this.application.verifiers.size()>0
		) { 
			for (String elcode:this.elements.keySet()) {
				LuiAppElement el=this.elements.get(elcode);
				if ((el.getType().equals("FIELD") || el.getType().equals("ITEM")) && el.properties.containsKey("VERIFIER")) {
					String vrfCode = el.properties.get("VERIFIER").startedValue;
					if (LuiString.is_not_null(vrfCode)) {
						if (this.application.verifiers!=null && this.application.verifiers.containsKey(vrfCode)) {
							LuiAppForm vrfFrm=this.application.verifiers.get(vrfCode);
							if (vrfFrm.properties.containsKey("VERIFIER_SRV_PRG")) {
								// the verifier program's startedValue is preferred, and
								// currentValue is used when it is null.
								String srvVRF=LuiString.NVL(vrfFrm.properties.get("VERIFIER_SRV_PRG").startedValue,vrfFrm.properties.get("VERIFIER_SRV_PRG").currentValue);
								if (LuiString.is_not_null(srvVRF)) {
									el.addProperty("VERIFIER_SRV_PRG", srvVRF);
								};
							};
							
							for(int pind=0;pind<vrfFrm.elements.size();pind++){
								LuiAppElement pvrf=vrfFrm.elSort(pind);
								if (pvrf.getType().equals("PARAM") && pvrf.properties.containsKey("Value")) {
									// each PARAM of the verifier form is copied as
									// VERIFIER_PARAM.<code>, using its startedValue.
									el.addProperty("VERIFIER_PARAM."+pvrf.getCode(),pvrf.properties.get("Value").startedValue);
								};
							};
							
						};	
					};	
				};
			};

		};
		
	};
	
	/**
	 * orders ITEM/FIELD elements by the absolute value of SORT, ascending. The signed SORT is kept
	 * in OrderBy, e.g. A="-1", B="2", C="3" gives order A,B,C with values -1,2,3. min starts at
	 * -32767 so that the first pass accepts any absolute value.
	 */
	public void makeEl4order() throws LuiException, SQLException {
		LuiAppElement el=null;
		Integer m=null, min=-32767;
		this.el4order.clear();
		while(true){
			el = getNext4order(this.el4order,min,null);
			if (el==null) {break;};
			m = LuiString.String2Integer(el.getProperty("SORT"),null);
			if (m!=null) {min = m; if(min < 0) {min=0-min;}; this.el4order.add(el);};
		};	
		LuiCollection_2 order_by = new LuiCollection_2("");
		for (int i=0; i < this.el4order.size();i++) {
			order_by.Add_Element(this.el4order.get(i).getCode(), this.el4order.get(i).getProperty("SORT"));
		};
		this.setVal("OrderBy", order_by.toString());
	};
	
	/**
	 * builds a path key from the ancestor chain, e.g. parent P with sourceSeq 10 and no parent of
	 * its own gives "0.00010P". %05d keeps string order equal to seq order for seq 0..99999. The
	 * parent chain must end in a code that is not in elements, otherwise the recursion never
	 * stops.
	 */
	public String getParentsNo(LuiAppElement pEl) throws LuiException, SQLException {
		String p =pEl.getParent();
		if (!this.elements.containsKey(p)) {
			return "0";
		} else {
			return getParentsNo(this.elements.get(p))+"."+String.format("%05d", this.elements.get(p).sourceSeq)+this.elements.get(p).getCode();
		}
	};
	
	public LuiAppElement 	elSort(int pNum) throws LuiException, SQLException {
		double MINELSEQ = -1000000;
		// the sorted list is rebuilt only when elements holds more entries than the cached list. A
		// seq or LeftNeighbor change alone leaves the cached order as it is.
		if(this.elements.size()>this.elSortedList.size()) {
			this.elSortedList.clear();
				
			if (!this.getType().equals("BLANK")) { // пересчёт виртуальных позиций элементов по цепочке LeftNeighbor
				for (String ec:this.elements.keySet()) {
					LuiAppElement el =this.elements.get(ec);
					if (el.getType().equals("ITEM")) {
						el.mutSeq=el.sourceSeq;
						LuiAppElement ep=el; String LN=null;Double depth=null;int climit=0;
						// LeftNeighbor chains are followed for at most 10000 hops, so a chain that
						// loops back on itself still ends. Each hop adds 0.001 to depth, and the
						// item takes the mutSeq of the last neighbour reached plus that depth. For
						// example, with C→B→A and A at 20 with no LeftNeighbor, C gets 20.002.
						while(++climit <=10000 && ep.properties.containsKey("LeftNeighbor")) {
							if (depth==null) {
								depth=0.001;
							} else {
								depth=depth+0.001;
							};
							LN = LuiString.NVL(ep.getProperty("LeftNeighbor"),"");
							if (!this.elements.containsKey(LN)) {
								// if a neighbour code is not among elements, the item is placed
								// near MINELSEQ, ahead of the items that have a source seq:
								// -1000000 plus 0.001 per hop taken.
								el.mutSeq = MINELSEQ + depth;
								break;
							};
							el.mutSeq = this.elements.get(LN).mutSeq+depth;
							ep=this.elements.get(LN);	
						}; // while
					}; // if item
				}; // for all els
			}; // if not blank
			
			// selection pass. For each element not yet placed, getLeastThen walks down to an
			// unplaced element that no other unplaced one precedes by elComparator, and that
			// element is appended.
			while (this.elements.size()>this.elSortedList.size()) {
				for (String ec:this.elements.keySet()) {
					LuiAppElement el =this.elements.get(ec);
					if (!this.elSortedList.contains(el)) {
						el = getLeastThen(el);
						if (!this.elSortedList.contains(el)) {
							this.elSortedList.add(el);
						};
					};	
				};
			};	
			
		};
		return this.elSortedList.get(pNum);
	};
	
	/**
	 * returns pEl when no other unplaced element compares less than it. Otherwise it recurses from
	 * the smaller one, so the recursion depth can reach the number of elements.
	 */
	public LuiAppElement getLeastThen(LuiAppElement pEl) throws LuiException, SQLException {
		int cr;
		for (String ec:this.elements.keySet()) {
			if (!pEl.getCode().equals(ec)) {
				LuiAppElement el =this.elements.get(ec);
				if (!this.elSortedList.contains(el) ) {
					cr = this.application.elComparator.compare(el, pEl);
					if (cr<0){
						return getLeastThen(el);
					};
				};
			};
		};	
		return pEl;
	};
	
	
	/**
	 * picks the first unused candidate with |SORT| >= pSeq, then descends to any unused candidate
	 * with a smaller |SORT|. Returns null when no candidate is left, because every skipped entry
	 * resets el.
	 */
	private LuiAppElement getNext4order(ArrayList<LuiAppElement> el4o,Integer pSeq, String pParent) throws LuiException, SQLException {
		LuiAppElement el = null, elm= null;;
		Integer order;
		for (String key:this.elements.keySet()) {
				el = this.elements.get(key);
				if (LuiString.is_not_null(pParent) && !el.getParent().equals(pParent)) { el = null; continue;};
				if (LuiString.is_not_null(el.getProperty("SORT"))) {
					if (!el4o.contains(el)) {
						if (el.getType().equals("ITEM") || el.getType().equals("FIELD")) {
							order=LuiString.String2Integer(el.getProperty("SORT"),null);
							if (order!=null) {
								if(order < 0) {order=0-order;};
									if (order>=pSeq) {
									elm =null;
									elm = getLeast4order(order);
									if (elm!=null) { return elm; } else { return el; }
								} else {el=null; continue;}	
							} else {el=null; continue;}	
						} else {el=null; continue;}	
					} else {el=null; continue;}	
				} else {el=null; continue;}	
		};
		return el;
	};
	
	/**
	 * unlike getNext4order, this checks this.el4order and has no lower bound, so it relies on
	 * smaller values having been taken already.
	 */
	private LuiAppElement getLeast4order(int pSeq) throws LuiException, SQLException {
		LuiAppElement el = null, elm= null;;
		Integer order;
		for (String key:this.elements.keySet()) {
				el = this.elements.get(key);
				if (LuiString.is_not_null(el.getProperty("SORT"))) {
					if (!this.el4order.contains(el)) {
						if (el.getType().equals("ITEM") || el.getType().equals("FIELD")) {
							order=LuiString.String2Integer(el.getProperty("SORT"),null);
							if (order!=null) {
								if(order < 0) {order=0-order;};
								if (order<pSeq) {
									elm = null;
									elm = getLeast4order(order);
									if (elm!=null) { return elm; } else { return el; }
								} else {el=null; continue;}
							} else {el=null; continue;}	
						} else {el=null; continue;}	
					} else {el=null; continue;}	
				} else {el=null; continue;}	
		};
		return el;
	};

	
	//--------------------------------------------------------
	private String def (String defIfFirst){
		return LuiString.NVL(defIfSecond,defIfFirst);
	};

	private String def (){
		return def("");
	};

	// одинарные кавычки удваиваются, чтобы значение не выходило за пределы строкового литерала SQL
	private static String quoteLiteral(String pValue) {
		// Doubles single quotes and keeps null as null. For example, it's becomes it''s.
		return pValue == null ? null : pValue.replace("'", "''");
	};

    /**
     * Recomputes the form state and writes a ReloadForm command group for the client. The output
     * depends on the form type: LIST, BLANK, TREE, MENU, CHART or HOST.
     */
    public void reloadForm() throws LuiException, SQLException { // "Глобально" перегружаем форму с сервера

       LuiClCommandGroup XMLcg = null;
       LuiClCommand XMLcmd = null;
       LuiClCommand XMLcmdG = null;

       setVal("Changed", "N");

       // Form parameters are recomputed in two passes: all are cleared first and only then
       // computed. A parameter whose expression reads another form parameter therefore never sees
       // a value left over from before the reload, whatever order the map yields.
       for (String elKey: this.elements.keySet()){
         LuiAppElement el = this.elements.get(elKey);
         if (el.getType().equals("PARAM") && el.getProperty("Parent").equals("Form")){
           el.properties.get("Value").clearComputedValue(true);
         }
       }
       for (String elKey: this.elements.keySet()){
         LuiAppElement el = this.elements.get(elKey);
         if (el.getType().equals("PARAM") && el.getProperty("Parent").equals("Form")){
           el.properties.get("Value").getComputedProperty();
         }
       }

      // HOST forms only drop their computed property values and return. No XML is written, and
      // Status and Second are not set.
      if (this.getType().equals("HOST")){
        for (String prkey : this.properties.keySet()){
          this.properties.get(prkey).clearComputedValue(false);
        }
        return;
      }else{ // Остальное возьмем из пользовательских настроек
        if (this.getVal("Second").equals("Y")){
          // The one-character string makes defIfSecond non-empty on a repeat load. The else-if
          // branches guarded by it then send negative states (Disable, Hidden, Mandatory N)
          // explicitly instead of leaving them at their defaults.
          defIfSecond=new String(new byte[]{0}, Charset.forName("UTF8"));
        }
        // User preferences are loaded after the repeat-load marker is set and before list and
        // blank defaults are filled.
        loadUserPrefs();
        if (this.getType().equals("LIST")) {
          this.setVal("CurrentRow","");
          if (!this.properties.containsKey("Var CurrentColumn")) {
            this.setVal("CurrentColumn","");
          }
        }
        if (this.getType().equals("BLANK")) {
          if (!this.properties.containsKey("Var CurrentField")) {
            this.setVal("CurrentField", "");
          }
        }
      }//  Конец основных свойств формы

      prepareSysMenu(); // Подготавливаем меню по умолчанию, как оно есть в базе
      prepareAddons(); // Подготавливаем скрипты аддонов

      // ON_LOAD runs after menu and addon preparation and before blank or list preparation and
      // requery.
      if (this.properties.containsKey("ON_LOAD")) { // Процедура при загрузке формы
		LuiAppProp prop1 = this.properties.get("ON_LOAD");
		String prg = prop1.getComputedProperty();
        if (LuiString.is_not_null(prg)) {
          application.log.addRecord("ON_LOAD", application.NLS.NLS("RUS:Выполнение процедуры при загрузке формы ;ENG:Programm on load ;"), prg, getFormID());
          application.parser.execute(prg,prop1);
        }
      }

      if (this.getType().equals("BLANK")) {
        queryToBlank();
        prepareBlank();
      }

      if (this.getType().equals("LIST")) {
        prepareList();
      }

      //Определяемся с активностью кнопоки и заполняем нужные правила
      if (this.getType().equals("TREE") || this.getType().equals("MENU")) {
        for (String elCode: this.elements.keySet()){
          if (this.elements.get(elCode).getType().equals("ACTION")) {

            // When the RUN right is granted and the form is not read-only, the action is left as
            // it is. Otherwise it is deactivated.
            if (application.getEffectiveRight("UI_ELEMENT",getProperty("FEATURE")+"."+elCode, "RUN").equals("Y") && !getVal("ReadOnly").equals("Y")){
            }else{
              // The ACTIVE placeholder in DISPLAY is replaced by the current ACTIVE text before
              // ACTIVE is forced to N below. Reversing these steps would freeze "N" into DISPLAY.
              if (!getType().equals("MENU") && LuiString.like(this.elements.get(elCode).properties.get("DISPLAY").getNonCompValue(),"%{Property:ACTIVE}%")){
                String nd = this.elements.get(elCode).properties.get("DISPLAY").getNonCompValue();
                nd=nd.replace("{Property:ACTIVE}",this.elements.get(elCode).properties.get("ACTIVE").getNonCompValue());
                this.elements.get(elCode).setProperty("DISPLAY",nd);
              }
              this.elements.get(elCode).setProperty("ACTIVE", "N");
            }
          }
        }


        if (getType().equals("MENU")){
          elSort(0);
          // Ids of user configurations already attached, starting with "0" so the "not in" list is
          // never empty. After ids 5 and 7 it reads "0,5,7", so each configuration appears only
          // under the first matching menu item in sort order.
          String ucfgs="0";
          for (int i=0; i < this.elSortedList.size();i++){
            LuiAppElement mel = this.elSortedList.get(i);
            if (mel.getType().equals("ACTION") && !LuiString.like(mel.getCode(), "SYSMENU$%") && (!LuiString.like(mel.getProperty("ROLE"),"%CLOSE%") && !LuiString.like(mel.getProperty("ROLE"),"%RMB%")) ){

              String pcmd = mel.getProperty("COMMAND");
              // Only a trailing argument list is cut, e.g. "OPEN_X(a,b)" becomes "OPEN_X".
              if (LuiString.like(pcmd, "%(%)")) { //Отрезаем скобки
                int li = pcmd.indexOf("(");
                pcmd = pcmd.substring(0,li);
              }
              if (LuiString.is_not_null(pcmd)){
                String params="";
                params = getParamString(mel.getCode(), params);
				LuiCollection_2 paramCol = new LuiCollection_2(params);
				// A menu command without a CONFIG parameter matches configurations saved under
				// DEFAULT.
				String config =  LuiString.NVL(paramCol.Get_Element("CONFIG"),"DEFAULT");


                if (LuiString.is_not_null(application.getAppUser())) {

                  // The pool connection is returned in finally, even when the query throws.
                  LuiDbConn lc = application.metaConnPool.GetFree(this.application.NLS.currentLang.locale, this.application.NLS.currentLang.code, this.application.code, this.application.getLuiSessionID(),this.application.getAppUser());
                  try{
                    // Кавычки в значениях удваиваются
                    ArrayList<LuiCollection_2> ucfgArray = lc.getSelectAllRowsValMap("select id,name from lui_t_user_config where id not in ("+ucfgs+") and menu_appr='Y' and parent_form='"+pcmd.replace("'","''")+"' and parent_config='"+config.replace("'","''")+"' and parent_app='"+this.application.code+"' and user_name='"+this.application.getAppUser().replace("'","''")+"' order by name");
                    if (ucfgArray!=null){
                      for (int ci=0;ci < ucfgArray .size(); ci++) {
                        LuiCollection_2 ucfgR = ucfgArray .get(ci);
                        String ucfgId=ucfgR.Get_Element("id");
                        ucfgs=ucfgs+","+ucfgId;
                        String ucfgName=ucfgR.Get_Element("name");

                        // The new action copies the source item's properties under the code
                        // SOURCE-ID and takes the row index as its sequence.
                        LuiAppElement ucfgel = this.addAction(mel.getCode()+"-"+ucfgId, ci, ucfgName, mel.getCode(), ucfgName, this.application.NLS.NLS("RUS:Вызов пользовательской конфигурации;ENG:Call user saved configuration;")
                           , mel.properties.get("ACTIVE").getNonCompValue(), mel.properties.get("DISPLAY").getNonCompValue(), mel.properties.get("PROC_INITIALLY").getNonCompValue(), mel.properties.get("COMMAND_TYPE").getNonCompValue(), mel.properties.get("COMMAND").getNonCompValue(), "N"
                          , mel.properties.get("QUESTION").getNonCompValue(), null, mel.properties.get("ROLE").getNonCompValue(), mel.properties.get("AFTER").getNonCompValue(), mel.properties.get("CHILD_COMMIT").getNonCompValue(), mel.properties.get("PROC_FINALLY").getNonCompValue(), null, null, "N");
                        // Copied parameters are numbered from 1 in sort order. DefCfg reuses the
                        // last number, or 0 when the source item has none.
                        int pi=0;

                        for (int ip = 0; ip < this.elSortedList.size(); ip++) {
                          LuiAppElement mpel = this.elSortedList.get(ip);
                          if (mpel.getType().equals("PARAM") && mpel.getParent().equals(mel.getCode())){
                            pi++;
                            LuiAppElement newmpel = this.addElement(mpel.getCode()+ "-"+ ucfgId, "PARAM", pi, mpel.properties.get("Name").getNonCompValue(), ucfgel.getCode());
                            newmpel.addProperty("NAME", mpel.properties.get("NAME").getNonCompValue());
                            newmpel.addProperty("VALUE", mpel.properties.get("VALUE").getNonCompValue());
                          }
                        }
                        // DefCfg carries the configuration id to the called form.
                        LuiAppElement newmpel = this.addElement("DefCfg-"+ ucfgId, "PARAM", pi, "DefCfg", ucfgel.getCode());
                        newmpel.addProperty("NAME", "DefCfg");
                        newmpel.addProperty("VALUE", ucfgId);
                      }
                    }
                  }finally {
                    application.metaConnPool.SetFree(lc);
                  }
                }
              }
            }
          }
          // The sorted list is emptied after the menu pass.
          this.elSortedList.clear();
        }
      }else{
      	//Определяемся с активностью кнопоки и заполняем нужные правила
        for (String elCode: this.elements.keySet()){
          switch(this.elements.get(elCode).getType()){
            case "ACTION":
              // On a read-only form all actions are blocked except system, column and cell menu
              // entries, which keep their RUN right.
              if (!LuiString.like(elCode, "SYSMENU$%") && !LuiString.like(elCode, "COLMENU$%") && !LuiString.like(elCode, "COLMENU$%") && !LuiString.like(elCode, "CELLMENU$%") && getVal("ReadOnly").equals("Y")){
                this.elements.get(elCode).setProperty("Run", "N");
              }else{
                this.elements.get(elCode).setProperty("Run", application.getEffectiveRight("UI_ELEMENT",this.getProperty("FEATURE")+"."+elCode, "RUN"));
              }
            break;
            case "ITEM":
              this.elements.get(elCode).setProperty("Read", application.getEffectiveRight("UI_ELEMENT",this.getProperty("FEATURE")+"."+elCode, "READ"));
              // A stored LeftNeighbor preference overrides the element's own value only when
              // present.
              String tstr = getVisualPref(elCode,"LeftNeighbor",null);
              if (tstr!=null) this.elements.get(elCode).setProperty("LeftNeighbor",tstr);
            break;
            case "FIELD":
              this.elements.get(elCode).setProperty("UserChanged","");
              // A field becomes non-editable when the form is read-only or the UPD right is N.
              // Read is set either way.
              if (getVal("ReadOnly").equals("Y") || application.getEffectiveRight("UI_ELEMENT",this.getProperty("FEATURE")+"."+elCode, "UPD").equals("N")){
                this.elements.get(elCode).setProperty("CHANGING","N");
              }
              this.elements.get(elCode).setProperty("Read", application.getEffectiveRight("UI_ELEMENT",this.getProperty("FEATURE")+"."+elCode, "READ"));
            break;
            case "GROUP":
              this.elements.get(elCode).setProperty("Read", application.getEffectiveRight("UI_ELEMENT",this.getProperty("FEATURE")+"."+elCode, "READ"));
            break;
            case "PARAM":
            break;
          }
        }
      }

      // Change flags stay set while the reload builds its output and are cleared at the end.
      setAllChangeFlag(true);
      this.setVal("CurrentAction", "");

      // XML-file creation
      XMLcg=application.commandWriter.addGroup("ReloadForm");
      XMLcg.addParameter("FormID", this.getFormID());

      XMLcmd = XMLcg.addCommand("Form");
      XMLcmd.addScaParameter("Title",getProperty("HEADER") + getProperty("Var QBE_Title"),def());
      XMLcmd.addScaParameter("SplitterRight",getVisualPref("", "SplitterRight", ""),def());
      XMLcmd.addScaParameter("SplitterBottom",getVisualPref("","SplitterBottom",""),def());


      int toolBarDecade = 0;
      switch (this.getType())
      {
        case "LIST":
        {
          boolean totalstatus=false;
          XMLcmd.addScaParameter("ConfigList",getUsrConfigList(),def());
          XMLcmd.addScaParameter("FetchedRows","", def());
          //Clear the elements state
          clearElementsValue();
          //Grid options
          XMLcmdG = XMLcg.addCommand("Grid");
          String sm = getProperty("START_MODE");
          // INVERSION is shown to the client as multi-row selection, and any unknown START_MODE
          // becomes None.
          if ("MULTI_ROW".equals(sm)){
            sm = "Multi";
          } else if ("SINGLE_ROW".equals(sm)){
            sm = "Single";
          } else if ("INVERSION".equals(sm)){
            sm = "Multi";
          } else {
            sm = "None";
          }
          XMLcmdG.addScaParameter("OverflowWidth",getVisualPref("", "Overflow", ""),def());
          LuiCollection_2 defGTypes = new LuiCollection_2("");
          LuiCollection_2 toolBarButtons = makeSysToolBarBattonCollection();

          for (String ec: this.elements.keySet()){
            LuiAppElement el = this.elements.get(ec);
            if (el.getType().equals("ITEM")) {
              // The parent of a list item comes from the user's visual preferences, then the
              // element itself, then "Form".
              String elParent = LuiString.NVL(getVisualPref(el.getCode(),"Parent",el.getParent()),"Form");
              el.setProperty("Parent",elParent);
            }
          }

          this.elSortedList.clear();
          // The walk goes over the order taken before the loop: a group added below for a column
          // must not make it walk the rebuilt order again.
          ArrayList<LuiAppElement> els = new ArrayList<LuiAppElement>();
          for (int j=0; j<this.elements.size(); j++) els.add(elSort(j));

          int i=0;
          while (i<els.size()) {
            LuiAppElement el = els.get(i);
            switch (el.getType()) {
              case "ITEM":

                if (el.getProperty("Read").equals("Y")) {
                  String elParent = el.getParent();
                  if (!elParent.equals("Form") ){
                    if (!elements.containsKey(elParent)){
                      // A parent that is not an element of the form is treated as a GROUP_TYPE.
                      // The first group of that type (recorded in defGTypes by the GROUP branch)
                      // takes the column. If no such group has been seen yet in sort order, a
                      // group named after the type is created and sent.
                      if (!defGTypes.containsKey(elParent)){
                        XMLcmd = XMLcg.addCommand("Group");
                        XMLcmd.addScaParameter("Code",elParent, def());
                        XMLcmd.addScaParameter("Type",LuiString.withCapitalLetter(elParent),def());
                        XMLcmd.addScaParameter("State","Visible",def());
                        XMLcmd.addScaParameter("FieldsPromptPosition","Up",def());
                        this.addGroup(elParent,"","Y",null,"",elParent, "Form", "UP");
                      } else {
                        elParent=defGTypes.get(elParent);
                      }
                    }
                  }
                  XMLcmd = XMLcg.addCommand("Column");
                  XMLcmd.addScaParameter("Code", el.getCode(),def());
                  // Every "Form" substring is removed, so top-level columns get an empty group and
                  // "FormX" would become "X".
                  XMLcmd.addScaParameter("Group", elParent.replace("Form",""),def());
                  XMLcmd.addScaParameter("Title", el.getProperty("CAPTION"),def());
                  XMLcmd.addScaParameter("Alignment", LuiString.withCapitalLetter(el.getProperty("ALIGNMENT")),def("Left"));
                  if (el.getProperty("VISIBLE").equals("Y")){
                    XMLcmd.addScaPar("Enable", "Y");
                    String tstr = getVisualPref(el.getCode(), "ColWidth", null);
                    // Without a stored width, only the widths 0 and 6 are passed on. Any other
                    // WIDTH leaves the parameter null.
                    if (tstr==null){
                      if (el.getProperty("WIDTH").equals("0")) tstr="0";
                      if (el.getProperty("WIDTH").equals("6")) tstr="6";
                    }
                    XMLcmd.addScaPar("Width",tstr);
                    if (LuiString.is_not_null(el.getNonCompValue("TOTAL"))) totalstatus = true;
                    // The first visible column with positive width becomes the current column, and
                    // a null width counts as 1. A non-numeric ColWidth preference makes
                    // Integer.valueOf throw.
                    if (LuiString.is_null(getVal("CurrentColumn")) && LuiString.NVL(el.getProperty("VISIBLE"),"N").equals("Y") && Integer.valueOf(LuiString.NVL(tstr,"1"))>0){
                      setVal("CurrentColumn",el.getCode());
                    }
                  }else{
                    XMLcmd.addScaPar("Enable", "N");
                    XMLcmd.addScaPar("Width", "0");
                  }

                  XMLcmd.addScaParameter("Sort",el.getProperty("SORT"),def());

                  XMLcmd.addScaParameter("Hint",el.getProperty("HINT"),def());

                }
                break;
              case "ACTION":
                if (LuiString.like(el.getCode(), "SYSMENU$%") || LuiString.like(el.getCode(), "COLMENU$%") || LuiString.like(el.getCode(), "CELLMENU$%")){

                }else{
                  if (el.getProperty("Run").equals("Y") && !el.getNonCompValue("ACTIVE").equals("N")) {
                    // An active action that applies to rows raises selection None to Single but
                    // never downgrades Multi.
                    if (!"N".equals(el.getNonCompValue("ACTIVE")) && !"N".equals(el.getNonCompValue("APPLY_TO")) && !sm.equals("Multi")){
                      sm = "Single";
                    }
                    if (el.getParent().equals("Form")) {
                      if (LuiString.is_not_null(el.getProperty("ICON"))){
                        // An icon already in the system toolbar set is re-added with an empty
                        // explanation and takes no separator or decade change.
                        if (toolBarButtons.containsKey(el.getProperty("ICON"))) {
                          toolBarButtons.Add_Element(el.getProperty("ICON"),"");
                        }else{
                          // Toolbar buttons are grouped by tens of sourceSeq, and a separator is
                          // added when the decade changes. The separator key is toolBarDecade
                          // spaces, so each separator key differs. For example, seq 31 after
                          // decade 2 adds a two-space key and moves to decade 3.
                          if ((el.sourceSeq/10) != toolBarDecade){
                            String keySep="";
                            for (int j=0; j < toolBarDecade; j++) keySep=keySep+" ";
                            toolBarButtons.Add_Element(keySep, "");
                            toolBarDecade = el.sourceSeq / 10;
                          }
                          toolBarButtons.Add_Element(el.getProperty("ICON"), el.getProperty("EXPLANATION"));
                        }
                      }
                    }else {
                      if (LuiString.is_not_null(el.getNonCompValue("ICON"))) {
                        String aPa = el.getParent();
                        // A non-Form parent must be an element of this form. Its LocBut string
                        // grows by one "CODE:;" entry per icon action.
                        String LocBut = elements.get(aPa).getProperty("LocBut");
                        LocBut = LocBut + el.getCode() + ":;";
                        elements.get(aPa).setProperty("LocBut", LocBut);
                      }
                    }

                    if (LuiString.is_not_null(el.getNonCompValue("BUTTON"))) {
                      XMLcmd = XMLcg.addCommand("Button");
                      XMLcmd.addScaParameter("Code",el.getCode(), def());
                      XMLcmd.addScaParameter("Group",el.getParent(), "Form");
                      XMLcmd.addScaParameter("Hint",el.getProperty("EXPLANATION"),def());
                      XMLcmd.addScaParameter("Label",el.getProperty("BUTTON"),def());
                      // BUTTON passed the non-computed check above, but its computed value can
                      // still be empty; that hides the button.
                      if (LuiString.is_null(el.getProperty("BUTTON"))) {
                        XMLcmd.addScaParameter("State","Hidden",def());
                      } else if (el.isActionActive()) {
                        XMLcmd.addScaParameter("State","Active",def());
                      }else if (LuiString.is_not_null(defIfSecond)) {
                        XMLcmd.addScaParameter("State","Disable",def());
                      }

                    }
                    if (LuiString.like(el.getNonCompValue("ROLE"), "%TIME%")) {
                      setVal("Timer","Y");
                    }
                  }
                }
                break;
              case "GROUP":
                {
                  String groupType=el.getProperty("GROUP_TYPE");
                  XMLcmd = XMLcg.addCommand("Group");
                  XMLcmd.addScaParameter("Code",el.getCode(), def());
                  XMLcmd.addScaParameter("Type",getGroupNameForXML(groupType),def("Tab"));
                  XMLcmd.addScaParameter("Prompt",el.getProperty("TITLE"),def());
                  String pp = getPromptPositionForGroup(el.getCode());
                  // In lists AUTO always becomes UP, and an empty value falls back to LEFT.
                  pp = pp.replace("AUTO","UP");
                  pp = LuiString.NVL(pp,"LEFT");// Если все не заполнено, то слева
                  pp = LuiString.withCapitalLetter(pp);
                  XMLcmd.addScaParameter("FieldsPromptPosition", pp, def("Left"));
                  XMLcmd.addScaParameter("State", "Visible",def(""));
                  if (!defGTypes.containsKey(groupType)){
                    defGTypes.put(groupType, el.getCode());
                  }
                }
                break;
            }
            i++;
          }
          // SelectionMode is derived and sent only if the form has none set already.
          if (LuiString.is_null(getProperty("SelectionMode"))){
            this.setProperty("SelectionMode",sm);
        	XMLcmdG.addScaPar("SelectionMode",sm);
          }
          setVal("ToolBarButtons",toolBarButtons.toString());
          XMLcmd = XMLcg.addCommand("Form");
          if (!this.getProperty("ToolBar").equals("N")) {
            XMLcmd.addScaPar("ToolBarButtons",getVal("ToolBarButtons"));
          }
          // The underside panel height is sent only on a first load.
          if (LuiString.is_not_null(this.getNonCompValue("ADD_INFO")) && LuiString.is_null(this.getVal("Second"))) {
            String tstr = getVisualPref("","Underside","");
            if (LuiString.is_not_null(tstr)) {
              XMLcmd = XMLcg.addCommand("Underside");
              XMLcmd.addScaParameter("Height", tstr, def());
            }
          }
          if (totalstatus){
            XMLcmd = XMLcg.addCommand("Grid");
            XMLcmd.addScaParameter("Totals","Y",def());
            setVal("TotalStatus","Enable");
          }

          // A master form asks the client to trigger the requery through an event. Other forms
          // requery at once.
          if (this.getVal("MasterForm").equals("Y")) {
            XMLcmd = XMLcg.addCommand("Event");
            XMLcmd.addScaParameter("EventCode","Requery", def());
            XMLcmd.addScaParameter("MS","1", def());
            XMLcmd.addScaParameter("Params","FormID:"+this.getFormID()+";", def());
          } else {
            requery();
          }

          break;
        }
        case "BLANK":
        {
          // Counts FIELD elements per parent group; fields placed directly on the form are not
          // counted. The group branch below uses the counts.
          HashMap<String, Integer> grpFieldsCount = new HashMap<>();
          for (String elCode: this.elements.keySet()) {
            if (elements.get(elCode).getType().equals("FIELD")){
                elements.get(elCode).addProperty("Correct", "");
                if (!elements.get(elCode).getParent().equals("Form")) {
                  String gCode = elements.get(elCode).getParent();
                  Integer fldCnt = 1;
                  if (grpFieldsCount.containsKey(gCode)) {
                      fldCnt = grpFieldsCount.get(gCode);
                      fldCnt++;
                      grpFieldsCount.replace(gCode, fldCnt);
                  }else{
                      grpFieldsCount.put(gCode, fldCnt);
                  }
                }
            }
          }

          int i=0;
          while (i<this.elements.size()) {
            LuiAppElement el = elSort(i);
            switch (el.getType())
            {
              case "GROUP":
                XMLcmd = XMLcg.addCommand("Group");
                XMLcmd.addScaParameter("Group",el.getParent(), "Form");
                XMLcmd.addScaParameter("Code",el.getCode(),def());
                // A missing Read right counts as granted.
                if (LuiString.NVL(el.getProperty("Read"), "Y"). equals("Y")) {
                  XMLcmd.addScaParameter("Type",getGroupNameForXML(el.getProperty("GROUP_TYPE")),def("Tab"));
                  XMLcmd.addScaParameter("Prompt",el.getProperty("TITLE"), def());
                  if (el.isVisible()) {
                    XMLcmd.addScaParameter("State", "Visible",def());
                  }else if (LuiString.is_not_null(defIfSecond)) {
                    XMLcmd.addScaParameter("State", "Hidden",def());
                  }
                  String pp = getPromptPositionForGroup(el.getCode());
                  // AUTO becomes UP only for SIDE_BY_SIDE groups with more than one field: 2
                  // fields give "Up", while 1 field stays AUTO and is sent as "Auto".
                  if (pp.equals("AUTO") && el.getProperty("GROUP_TYPE").equals("SIDE_BY_SIDE")
                      && (grpFieldsCount.containsKey(el.getCode()) && grpFieldsCount.get(el.getCode())>1)) {
                    pp = "UP";
                  }
                  pp = LuiString.withCapitalLetter(pp);
                  XMLcmd.addScaParameter("FieldsPromptPosition", pp, def("Left"));
                }
                break;
              case "FIELD":
                if (LuiString.NVL(el.getProperty("Read"), "Y"). equals("Y")) {
                  XMLcmd = XMLcg.addCommand("Field");
                  if (el.getCode().equals("NODE_TEXT")){
                    el.getProperty("Value");
                  }
                  XMLcmd.addScaParameter("Code",el.getCode(), def());
                  XMLcmd.addScaParameter("Group",el.getParent(), "Form");
                  XMLcmd.addScaParameter("Prompt",el.getProperty("CAPTION"), def());
                  XMLcmd.addScaParameter("Hint",el.getProperty("HINT"), def());
                  XMLcmd.addScaParameter("HelperText",el.getProperty("HELPER_TEXT"), def());
                  XMLcmd.addScaParameter("Show",el.getFieldShow(), def());
                  XMLcmd.addScaParameter("Pattern",el.getProperty("PATTERN"), def());
                  if (el.properties.containsKey("StartCursor") && el.properties.containsKey("EndCursor") && el.getProperty("StartCursor").equals(el.getProperty("EndCursor"))){
                    XMLcmd.addScaPar("Cursor",el.getProperty("StartCursor"));
                  }

                  String Lines=el.getLines4view();
                  // Zero lines hides the field, and no type, read-only or verifier settings are
                  // sent for it.
                  if (Lines.equals("0")) {
                    XMLcmd.addScaParameter("Type","Hidden", def());
                  }else {
                    XMLcmd.addScaParameter("Lines",Lines, def("1"));
                    if (LuiString.is_not_null(el.getProperty("VERIFIER"))) {
                      String vrf = el.getProperty("VERIFIER");
                      if(this.application.verifiers!=null && this.application.verifiers.containsKey(vrf)) {
                        XMLcmd.addScaPar("Verifier", "fieldVerify."+vrf);
						LuiCollection_2 vrfParams = new LuiCollection_2("");
                        boolean vpp = false;
                        for (String vpC : el.properties.keySet()){
                          if (LuiString.like(vpC,"VERIFIER_PARAM.%")) {
                            vrfParams.Add_Element(vpC.replace("VERIFIER_PARAM.",""),el.getProperty(vpC));
                            vpp=true;
                          }
                        }
                        // Explicit VERIFIER_PARAM.* properties win. Without them, the verifier
                        // form's PARAM start values are copied into the element and then
                        // collected. On a later load they are found as explicit properties.
                        if (!vpp) {
                          LuiAppForm vrfFrm = this.application.verifiers.get(vrf);
                          if (vrfFrm.elements!=null && vrfFrm.elements.size()>0) {
                            for (int pind = 0; pind < vrfFrm.elements.size(); pind++) {
                              LuiAppElement pvrf = vrfFrm.elSort(pind);
                              if (pvrf.getType().equals("PARAM") && pvrf.properties.containsKey("Value")) {
                                  el.addProperty("VERIFIER_PARAM."+pvrf.getCode(), pvrf.properties.get("Value").startedValue);
                              }
                            }
                            for (String vpC : el.properties.keySet()){
                              if (LuiString.like(vpC,"VERIFIER_PARAM.%")) {
                                vrfParams.Add_Element(vpC.replace("VERIFIER_PARAM.",""),el.getProperty(vpC));
                              }
                            }
                          }
                        }
                        if (vrfParams.size()>0) {
                          XMLcmd.addScaPar("VerifierParams", vrfParams.toString());
                        }
                      }
                    }


                    if (el.getProperty("DATA_TYPE").equals("RICHTEXT")){
                      XMLcmd.addScaParameter("Type","RichText", def());
                      if (!el.getProperty("CHANGING").equals("Y")) {
                        XMLcmd.addScaParameter("ReadOnly", "Y",def());
                      }
                    }else{
                      // An unknown CHANGING code leaves the field read-only. "C" is read-only but
                      // still reachable by keyboard.
                      String tstr = "ReadOnly";
                      switch (el.getProperty("CHANGING")) {
                        case "Y" :
                          tstr = "Text";
                          break;
                        case "U" :
                          tstr = "Upper";
                          break;
                        case "H" :
                          tstr = "Passwd";
                          break;
                        case "B" :
                          tstr = "CheckBox";
                          break;
                      }
                      if (tstr.equals("ReadOnly")) {
                        XMLcmd.addScaParameter("Type","Text", def("Text"));
                        XMLcmd.addScaParameter("ReadOnly","Y", def());
                        if (!el.getProperty("CHANGING").equals("C")) {
                          XMLcmd.addScaParameter("KeyNavigable","N", def("Y"));
                        }
                      }else{
                        XMLcmd.addScaParameter("Type",tstr, def("Text"));
                        XMLcmd.addScaParameter("ReadOnly","N", def());
                        XMLcmd.addScaParameter("KeyNavigable","Y", def("Y"));
                      }
                    }
                  }
                  XMLcmd.addScaParameter("Style",el.getProperty("VISUALIZATION"), def());
                  if (LuiString.is_not_null(el.getProperty("MAKEUP"))) {
                    XMLcmd.addScaPar("MakeUp", LuiString.RTrim(el.getProperty("MAKEUP"), "\n"));
                  }

                  if (el.getProperty("OPTIONAL").equals("N")){
                    XMLcmd.addScaParameter("Mandatory","Y", def());
                  }else if (LuiString.is_not_null(defIfSecond)) {
                    XMLcmd.addScaParameter("Mandatory","N", def());
                  }

                  if (el.getProperty("CHANGING").equals("B")) {
                    XMLcmd.addScaParameter("Icon", el.getProperty("Value"),def());
                  }

                }
                break;
              case "ACTION":
                if (LuiString.like(el.getCode(), "SYSMENU$%")) {
                } else {
                  if (LuiString.NVL(el.getProperty("Run"), "Y").equals("Y")) {
                    String elParent = el.getParent(); //This parent might be a group or the field
                    String FormOrGroupOrField = elParent;
                    // The parent may be the form, a group or a field. Buttons are emitted for the
                    // form and groups, while field parents get an icon button inside the field.
                    if (!"Form".equals(elParent)&&elements.containsKey(elParent)) {
                      FormOrGroupOrField = elements.get(elParent).getType();
                    }
                    if (FormOrGroupOrField.equals("Form") || FormOrGroupOrField.equals("GROUP")){
                      XMLcmd = XMLcg.addCommand("Button");
                      XMLcmd.addScaParameter("Code",el.getCode(),def());
                      XMLcmd.addScaParameter("Group",elParent,def("Form"));
                      String prompt = el.getProperty("PROMPT");
                      String ico =    el.getProperty("ICON");
                      if (LuiString.is_not_null(ico)){
                        // The icon is prefixed to the label, e.g. ICON "save" and PROMPT "Ok" give
                        // "[ico:save]Ok".
                        prompt = "[ico:"+ico+"]"+prompt;
                      }
                      XMLcmd.addScaParameter("Label",prompt,def());
                      XMLcmd.addScaParameter("Hint",el.getProperty("EXPLANATION"),def());
                      if(el.getProperty("DISPLAY").equals("Y")) {
                        if (el.getProperty("ACTIVE").equals("Y")) {
                          XMLcmd.addScaParameter("State","Active",def());
                        }else if (LuiString.is_not_null(defIfSecond)) {
                          XMLcmd.addScaParameter("State", "Disable", def());
                        }
                      }else{
                        XMLcmd.addScaParameter("State","Hidden",def());
                      }
                    }else if (FormOrGroupOrField.equals("FIELD")) {
                      String icon = el.getProperty("ICON");
                      if (LuiString.is_not_null(icon)) {
                          el.setProperty("OldIcon", icon);
                          String fieldButtons=elements.get(elParent).getProperty("Buttons");
                          XMLcmd = XMLcg.addCommand("FieldButton");
                          XMLcmd.addScaParameter("Code",icon,def());
                          XMLcmd.addScaParameter("Field",elParent,def());
                          if (el.getProperty("ACTIVE").equals("Y")) {
                            XMLcmd.addScaParameter("State", "Active",def());
                          }else {
                            XMLcmd.addScaParameter("State","Hidden",def());
                          };
                          LuiCollection_2 cFieldButtons=new LuiCollection_2(fieldButtons);
                          if (cFieldButtons.Exists_Element(icon)) {
                            // An icon that another action of the field owns is kept with an empty owner.
                            if (LuiString.is_not_null(cFieldButtons.Get_Element(icon)) && !cFieldButtons.Get_Element(icon).equals(el.getCode())){
                              cFieldButtons.replace(icon,"");
                              elements.get(elParent).setProperty("Buttons",cFieldButtons.toString());
                            }
                          } else {
                            // A new icon is stored in the field's Buttons as icon mapped to action
                            // code, and only then gets a hint.
                            XMLcmd.addScaParameter("Hint",el.getProperty("EXPLANATION"),def());
                            cFieldButtons.Add_Element(icon,el.getCode());
                            fieldButtons=cFieldButtons.toString();
                            elements.get(elParent).setProperty("Buttons",fieldButtons);
                          }
                        }
                       }
                    }
                    if (LuiString.like(el.getNonCompValue("ROLE"), "%TIME%")) {
                      setVal("Timer","Y");
                    }
                 }
                 break;
            }
            i++;
          }
          // CurrentField is read again after setField.
          this.setField(getVal("CurrentField"));
          String cf = getVal("CurrentField");
          if (LuiString.is_not_null(cf)) {
            XMLcmd = XMLcg.addCommand("CurrentField");
            XMLcmd.addScaParameter("FormID",getFormID(),def());
            XMLcmd.addScaParameter("Field", cf,def());
          }
          this.checkFrmDetails();
          this.checkRunTimer();
          break;
        }
        case "TREE":
		  this.setVal("CurrentRow", "");
          this.setVal("FetchedRows", "");
          this.setProperty("SelectionMode", "Single");
          requery();
          break;
        case "MENU":
            showMenuItems("", null);
          break;
        case "CHART":
          this.prepareChart(XMLcg);
          this.chart(XMLcg);
          this.checkFrmDetails();
          this.checkRunTimer();
          break;
      }

      this.setVal("Status","Run");

      this.setAllChangeFlag(false);
      // Marks the next reload of this form as a repeat load.
      this.setVal("Second","Y");
  }

    /**
     * Builds the toolbar list from form-level ACTION elements and also emits a Button command per
     * element with a BUTTON value. It turns on the form timer when an action's ROLE asks for it.
     */
    public void prepareChart(LuiClCommandGroup pXMLcg) throws LuiException, SQLException  {
        LuiAppElement el=null;
        String aPa=null;
        String LocBut=null;
        LuiClCommand XMLcmd = null;
        //Toolbar
        LuiCollection_2 toolBarButtons = makeSysToolBarBattonCollection();
        int toolBarDecade = 0;
        for(String elcode : this.elements.keySet()) {
            el = this.elements.get(elcode);
            if (el.getType().equals("ACTION")) {
                if(!LuiString.like(el.getCode(),"SYSMENU$%") && el.getProperty("Run").equals("Y") && !el.getNonCompValue("ACTIVE").equals("N")) {
                    if (el.getParent().equals("Form")) {
                        if(LuiString.is_not_null(el.getProperty("ICON"))){
                            // An icon already in the list is added again with an empty text
                            // instead of getting a second slot.
                            if(toolBarButtons.containsKey(el.getProperty("ICON"))){
                                toolBarButtons.Add_Element(el.getProperty("ICON"), "");
                            } else {
                                // a new decade of sourceSeq starts a separator, keyed by a run of spaces
                                if (el.sourceSeq/10!=toolBarDecade) {
                                    String keySep = "";
                                    for (int j=0; j<toolBarDecade; j++) keySep=keySep+" ";
                                    toolBarButtons.Add_Element(keySep, "");
                                    toolBarDecade = el.sourceSeq / 10;
                                }
                                toolBarButtons.Add_Element(el.getProperty("ICON"), el.getProperty("EXPLANATION"));
                            }
                        }
                    } else {
                        if(LuiString.is_not_null(el.getNonCompValue("ICON"))) {
                            aPa = el.getParent();
                            // The parent must be an existing element. Each child with an icon
                            // appends "code:;" to the parent's LocBut list.
                            LocBut= this.elements.get(aPa).getProperty("LocBut");
                            LocBut = LocBut + el.getCode() + ":;";
                            this.elements.get(aPa).setProperty("LocBut", LocBut);
                        }
                    }
                    if( LuiString.is_not_null(el.getNonCompValue("BUTTON"))) {
                        XMLcmd = pXMLcg.addCommand("Button");
                        XMLcmd.addScaParameter("Code",el.getCode(),def());
                        XMLcmd.addScaParameter("Group",el.getParent(),"Form");
                        XMLcmd.addScaParameter("Hint",el.getProperty("EXPLANATION"),def());
                        XMLcmd.addScaParameter("Label",el.getProperty("BUTTON"),def());
                        // An empty BUTTON label hides the button whatever its active state.
                        if (LuiString.is_null(el.getProperty("BUTTON"))){
                            XMLcmd.addScaParameter("State","Hidden",def());
                        } else
                        if (el.isActionActive()) {
                            XMLcmd.addScaParameter("State","Active",def());
                        } else if(LuiString.is_not_null(defIfSecond)){
                            XMLcmd.addScaParameter("State","Disable",def());
                        }
                    }
                    // Only an unset or "N" Timer is raised to "Y". This means a later plain TIME
                    // role never turns an earlier "500" back into "Y".
                    if (LuiString.like(el.getNonCompValue("ROLE"),"%TIME%") && (LuiString.is_null(this.getVal("Timer")) || this.getVal("Timer").equals("N"))) {
                        this.setVal("Timer","Y");
                    }
                    // TIME500 also matches %TIME%, so the branch above sets "Y" first and this
                    // overrides it with "500".
                    if (LuiString.like(el.getNonCompValue("ROLE"),"%TIME500%")) {
                        this.setVal("Timer","500");
                    }
                }
                // This is rewritten on every ACTION element, so only the value after the loop is
                // complete.
                this.setVal("ToolBarButtons",toolBarButtons.toString());
            }
        }

        XMLcmd = pXMLcg.addCommand("Form");
        // ToolBar set to "N" suppresses the toolbar even though the list was built.
        if (! getProperty("ToolBar").equals("N")) {
            XMLcmd.addScaPar("ToolBarButtons",getVal("ToolBarButtons"));
        }
    }

    public void chart(LuiClCommandGroup pXMLcg) throws LuiException, SQLException  {
        // Click values from an earlier chart would otherwise be read by click actions on the new
        // one.
        for(String pc : this.properties.keySet()){
            if(LuiString.like(pc,"Click%")) {
                this.properties.get(pc).currentValue ="";
                this.properties.get(pc).startedValue ="";
            }
        }
        LuiClCommand XMLcmd = null;

        if(pXMLcg==null){pXMLcg = this.application.commandWriter.addGroup("Chart");}
        XMLcmd = pXMLcg.addCommand("Chart");
        XMLcmd.addScaPar("FormID", this.getFormID());
        // ChartStatus is read before it is set below. An existing chart gets setOption to update
        // in place, and a first call creates it.
        if (LuiString.is_not_null(getProperty("ChartStatus"))){XMLcmd.addScaPar("Command","setOption");}
        XMLcmd.addJPar("Data", this.getProperty("CHART_GENERATOR"));
        this.addProperty("ChartStatus","RUN");
    }

    public void chartClick(String pParams) throws LuiException, SQLException{
        // The raw parameters are kept even when only some fields can be read.
        addProperty("ClickJSONparams",pParams);
        JsonElement JSONRoot = application.JSONparser.parse(pParams);
        JsonElement JSONEl = JSONRoot.getAsJsonObject().get("componentType");
        // pParams must be a JSON object with componentType. Without it this call fails before any
        // action runs.
        addProperty("ClickComponentType",JSONEl.getAsString());
        JSONEl = JSONRoot.getAsJsonObject().get("seriesID");
        if (JSONEl!=null) {addProperty("ClickSeriesID",JSONEl.getAsString());}
        JSONEl = JSONRoot.getAsJsonObject().get("seriesName");
        // All data fields are taken only when the click names a series.
        if (JSONEl!=null) {
            addProperty("ClickSeriesName",JSONEl.getAsString());
            JSONEl = JSONRoot.getAsJsonObject().get("dataIndex");
            if (JSONEl!=null) {addProperty("ClickDataIndex",JSONEl.getAsString());}
            JSONEl = JSONRoot.getAsJsonObject().get("data");
            if (JSONEl!=null) {
                JsonElement JSONdataValue = null;
                JsonElement JSONdataName = null;
                addProperty("ClickData",JSONEl.toString());
                // data may be a primitive or an array. Then getAsJsonObject throws, name stays
                // null, and the whole data is used as the value.
                try{JSONdataName = JSONEl.getAsJsonObject().get("name");}catch(Exception e){}
                if (JSONdataName!=null){
                    if (!JSONdataName.isJsonNull()) {
                        addProperty("ClickDataName", JSONdataName.getAsString());
                        JSONdataValue = JSONEl.getAsJsonObject().get("value");
                        if (JSONdataValue != null) {
                            addProperty("ClickDataValue", JSONdataValue.toString());
                        }
                    } else {
                        // An object with a JSON-null name is used whole as the value. Its name and
                        // first dimension get the marker "nUlL".
                        JSONdataValue = JSONEl;
                        addProperty("ClickDataValue", JSONdataValue.toString());
                        addProperty("ClickDataValueDim"+0, "nUlL");
                        addProperty("ClickDataName", "nUlL");
                    }
                } else {
                    JSONdataValue = JSONEl;
                    addProperty("ClickDataValue", JSONdataValue.toString());
                }
                if (JSONdataValue != null && JSONdataValue.isJsonArray())
                {
                    JsonArray JSONdataArray = JSONdataValue.getAsJsonArray();
                    // Each array entry becomes ClickDataValueDim<i>. For [5,"a",null] that gives
                    // Dim0="5", Dim1="a", Dim2="nUlL". Indices beyond this array are not touched
                    // here. Only chart() and chartClear() reset Click values.
                    for(int i=0; i < JSONdataArray.size(); i++)
                    {
                        if (!JSONdataArray.get(i).isJsonNull()){
                            addProperty("ClickDataValueDim"+String.valueOf(i), JSONdataArray.get(i).getAsString());
                        } else {
                            addProperty("ClickDataValueDim"+String.valueOf(i), "nUlL");
                        }
                    }
                }
            }
        }
        //run actions
        for (int i=0; i < this.elements.size(); i++) {
            LuiAppElement el = this.elSort(i);
            if(el.getParent().equals("Form") && el.getType().equals("ACTION")
                    && LuiString.like(el.getProperty("ROLE"),"%CHART_CLICK%")
                    && el.getProperty("ACTIVE").equals("Y")
                    && el.getProperty("Run").equals("Y")) {
                this.runAction(el.getCode());
            }
        }
    }

    public void chartClear(LuiClCommandGroup pXMLcg) throws LuiException, SQLException  {
        LuiClCommand XMLcmd = null;
        // A clear command is sent only if a chart was created.
        if (LuiString.is_not_null(getProperty("ChartStatus"))) {
            if(pXMLcg==null){pXMLcg = this.application.commandWriter.addGroup("ChartClear");}
            XMLcmd = pXMLcg.addCommand("Chart");
            XMLcmd.addScaPar("FormID", this.getFormID());
            XMLcmd.addScaPar("Command","clear");
        }
        for(String pc : this.properties.keySet()){
            this.properties.get(pc).clearCompVal();
            if(LuiString.like(pc,"Click%")) {
                this.properties.get(pc).currentValue ="";
                this.properties.get(pc).startedValue ="";
            }
        }
        if(this.elements!=null) for(String ec : this.elements.keySet()){
            if(this.elements.get(ec).properties!=null) for(String pc : this.elements.get(ec).properties.keySet()){
                this.elements.get(ec).properties.get(pc).clearCompVal();
            }
        }
        // CLEAR is still non-empty, so the next chart() sends setOption rather than creating anew.
        this.setProperty("ChartStatus","CLEAR");
    }

    public void chartDestroy(LuiClCommandGroup pXMLcg) throws LuiException, SQLException {
        LuiClCommand XMLcmd = null;
        if (LuiString.is_not_null(getProperty("ChartStatus"))){
            if(pXMLcg==null){pXMLcg = this.application.commandWriter.addGroup("ChartDestroy");}
            XMLcmd = pXMLcg.addCommand("Chart");
            XMLcmd.addScaPar("FormID", this.getFormID());
            XMLcmd.addScaPar("Command","clear");
            XMLcmd = pXMLcg.addCommand("Chart");
            XMLcmd.addScaPar("FormID", this.getFormID());
            XMLcmd.addScaPar("Command","dispose");
        }
        // With ChartStatus gone, the next chart() creates a new chart and clear/destroy send
        // nothing until then.
        this.properties.remove("ChartStatus");
        for(String pc : this.properties.keySet()){this.properties.get(pc).clearCompVal();}
        if(this.elements!=null) for(String ec : this.elements.keySet()){
            if(this.elements.get(ec).properties!=null) for(String pc : this.elements.get(ec).properties.keySet()){
                this.elements.get(ec).properties.get(pc).clearCompVal();
            }
        }
    }

    public void saveChart() throws LuiException, SQLException {
        LuiClCommandGroup XMLcg = application.commandWriter.addGroup("SaveChart");
        LuiClCommand XMLcmd = null;
        XMLcmd = XMLcg.addCommand("SaveChart");
        XMLcmd.addScaPar("FormID", this.getFormID());
        // The file name falls back from HEADER to ConfigName to the form code.
        XMLcmd.addScaPar("FileName",(LuiString.NVL(LuiString.NVL(this.getProperty("HEADER"),this.getProperty("ConfigName")),code)));
    }

    public void showMenuItems(String pParent, String pContext) throws LuiException, SQLException {
        LuiClCommandGroup XMLcg = null;
        LuiClCommand XMLcmd = null;
        // At the root, the selection marker is reset so the first displayed item becomes selected
        // again.
        if(LuiString.is_null(pParent)){
            this.setVal("info4chageNode","");
        }
        // Existing children of the node are removed before they are sent again.
        XMLcg = application.commandWriter.addGroup("DeleteChilds "+pParent);
        XMLcmd = XMLcg.addCommand("DeleteChilds");
        XMLcmd.addScaPar("FormID", this.getFormID());
        XMLcmd.addScaPar("Node",pParent);

        XMLcg = application.commandWriter.addGroup("Menu "+pParent);
        XMLcg.addParameter("FormID", this.getFormID());
        XMLcg.addParameter("ParentNode", pParent);
        XMLcg.addParameter("Type", "ROW");
        XMLcg.addParameter("ContextID", this.getFormID());
        XMLcg.addParameter("ChildsContextID", this.getFormID());

        String trueParent = pParent;
        if(LuiString.is_null(trueParent)) {
            trueParent = "Form";
        } else {
            LuiAppElement pmel = null;
            // The node's context names the ACTION element whose children are listed. If it names
            // none, the node text itself is used as the parent code.
            LuiCollection_2 concol = new LuiCollection_2(pContext);
            if (this.elements.containsKey(concol.Get_Element("ACTION"))) {
                pmel = this.elements.get(concol.Get_Element("ACTION"));
            }
            if(pmel!=null){
                trueParent = pmel.getCode();
            }
        }
        // mute is the suffix that makes child ids unique per parent node. Parent "M1-4711" with
        // code "M1" gives "-4711", so child "C" becomes "C-4711".
        String mute = pParent.replace(trueParent, "");
        //fill menu items
        for (int i = 0; i < this.elements.size(); i++) {
            LuiAppElement el = this.elSort(i);
            if(el.getParent().equals(trueParent) && el.getType().equals("ACTION")
                    && !LuiString.like(el.getCode(),"SYSMENU$%")
                    && !LuiString.like(el.getProperty("ROLE"),"%CLOSE%")
                    && !LuiString.like(el.getProperty("ROLE"),"%RMB%")) {
                this.ShowMenuItem(el.getCode(), XMLcg, mute, pContext);
            }
        }
        // A non-root parent is shown expanded after its children are filled.
        if (LuiString.is_not_null(pParent)) {
            XMLcmd = XMLcg.addCommand("Node");
            XMLcmd.addScaPar("Node", pParent);
            XMLcmd.addScaPar("State","Expanded");
        }
        // At the root, the item selected during filling is opened through changeNode.
        if(LuiString.is_null(pParent) && LuiString.is_not_null(this.getVal("info4chageNode"))){
            LuiCollection_2 cncol = new LuiCollection_2(this.getVal("info4chageNode"));
            this.changeNode(cncol.Get_Element("Node"),cncol.Get_Element("State"),cncol.Get_Element("Type"),cncol.Get_Element("Context"),cncol.Get_Element("ContextID"),cncol.Get_Element("ChildsContextID"));
        }
    }

    /**
     * Returns true if any descendant ACTION, excluding CLOSE and RMB roles, has DISPLAY "Y" or an
     * SQL: display. The recursion follows parent links, so they must not form a cycle.
     */
    public boolean isVisibleSubNode(String pCode) throws LuiException, SQLException {
        for (String subel :this.elements.keySet()) {
            if (this.elements.get(subel).getParent().equals(pCode) && this.elements.get(subel).getType().equals("ACTION")
                    && !LuiString.like(this.elements.get(subel).getProperty("ROLE"), "%CLOSE%")
                    && !LuiString.like(this.elements.get(subel).getProperty("ROLE"), "%RMB%")) {
                if (this.elements.get(subel).getProperty("DISPLAY").equals("Y")
                        || LuiString.like(this.elements.get(subel).getProperty("DISPLAY"), "SQL:%")) {
                    return true;
                } else {
                    if (this.isVisibleSubNode(subel)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Context values overwrite only properties that were themselves made from menu context
     * (gen4menu). Static properties keep their value. ACTION is the lookup key and is not copied.
     */
    public void setDynamicMenuItemProperty(LuiAppElement el, LuiCollection_2 concol){
        boolean setted = false;
        for(String pc : concol.keySet()) {
            if(pc.equals("ACTION"))continue;
            if (el.properties.containsKey(pc)) {
                LuiAppProp p = el.properties.get(pc);
                if (p.gen4menu) {
                    p = el.addProperty(pc, concol.Get_Element(pc));
                    setted = true;
                    p.gen4menu = true;
                }
            } else {
                LuiAppProp p = el.addProperty(pc, concol.Get_Element(pc));
                setted = true;
                p.gen4menu = true;
            }
        }
        // Computed values are cleared so they are evaluated again with the new context.
        if(setted){for(String pc : el.properties.keySet()){el.properties.get(pc).clearCompVal();}}
    }

    public void ShowMenuItem(String elCode, LuiClCommandGroup coGr, String pMute, String pContext) throws LuiException, SQLException {
        LuiClCommandGroup XMLcg = null;
        LuiClCommand XMLcmd = null;
        // The item's context is the caller's context plus ACTION set to this element.
        LuiCollection_2 concol = new LuiCollection_2(LuiString.NVL(pContext, ""));
        concol.Add_Element("ACTION", elCode);
        LuiAppElement el = this.elements.get(elCode);
        setDynamicMenuItemProperty(el, concol);
        boolean vsn = isVisibleSubNode(elCode);
        if (coGr != null){
            XMLcg = coGr;
        } else {
            XMLcg = application.commandWriter.addGroup("Menu Item");
            XMLcg.addParameter("FormID", this.getFormID());
            String parent = el.getParent();
            // Form-level items go to the root, so no ParentNode is given.
            if(!parent.equals("Form")){
                XMLcg.addParameter("ParentNode", el.getParent());
            }
            XMLcg.addParameter("Type", "ROW");
            XMLcg.addParameter("ContextID", this.getFormID());
            XMLcg.addParameter("ChildsContextID", this.getFormID());
        }
        String AV = el.getProperty("DISPLAY");
        if (LuiString.like(AV, "SQL:%")) {
            // The text after the four-character "SQL:" prefix names the query run for this item.
            ArrayList<String> ac = application.getAppConnAndStmt(AV.substring(4), getProperty("Connection"), getFormID());
            LuiAppConn appConn =this.getApplication().userDbConnections.get(ac.get(0));
            LuiDbConn lc = null;
            try {
                // In session mode 'C' a pooled connection is borrowed and returned in finally.
                // Otherwise the current connection is used and never returned.
                if (appConn.getSessionMode() == 'C') {
                    lc = appConn.connPool.GetFree(application.NLS.currentLang.locale,application.NLS.currentLang.code, application.code, application.getLuiSessionID(), application.getAppUser());
                } else {
                    lc = appConn.currentConnection;
                }
                ArrayList<LuiCollection_2> propsArray = lc.getSelectAllRowsValMap(ac.get(1));
                if(propsArray!=null){for (int j = 0; j < propsArray.size(); j++) {
                    LuiCollection_2 props = propsArray.get(j);
                    // Every column becomes an element property. Only menu-generated ones are
                    // passed on in the context, so a column never overrides a static property
                    // there.
                    for(String propkey : props.keySet()){
                        boolean gen4menu = true;
                        LuiAppProp p;
                        if (el.properties.containsKey(propkey)) {
                            p = el.properties.get(propkey);
                            gen4menu = p.gen4menu;
                            p = el.addProperty(propkey, props.Get_Element(propkey));
                        } else {
                            p = el.addProperty(propkey, props.Get_Element(propkey));
                        }
                        p.gen4menu = gen4menu;
                        if (gen4menu) concol.Add_Element(propkey,props.Get_Element(propkey));
                    }
                    // These properties must exist on the element. They are recomputed for each row
                    // from that row's columns.
                    el.properties.get("PROMPT").clearCompVal();
                    el.properties.get("EXPLANATION").clearCompVal();
                    el.properties.get("ACTIVE").clearCompVal();
                    el.properties.get("ICON").clearCompVal();
                    el.properties.get("QUESTION").clearCompVal();
                    String Prompt = el.getProperty("PROMPT");
                    if (LuiString.is_not_null(Prompt)) {
                        XMLcmd = XMLcg.addCommand("Node");
                        // Rows are told apart by the hash of their prompt, so rows with equal
                        // prompts get the same node id. A row with an empty prompt gets no node.
                        XMLcmd.addScaPar("Node", el.getCode() + pMute + "-" + String.valueOf(Math.abs(Prompt.hashCode())));
                        concol.Add_Element("ACTION", el.getCode());
                        XMLcmd.addScaPar("Context", concol.toString());
                        XMLcmd.addScaPar("Label", Prompt);
                        XMLcmd.addScaPar("Icon", el.getProperty("ICON"));
                        XMLcmd.addScaPar("Hint", el.getProperty("EXPLANATION"));
                        if (!vsn) {
                            XMLcmd.addScaPar("State", "Leaf");
                        }else if (el.getProperty("AUTOEXPAND").equals("Y")) {
                            XMLcmd.addScaPar("State", "AutoExpand");
                        } else {
                            XMLcmd.addScaPar("State", "Collapsed");
                        }
                        // Only the first node shown while the marker is empty is selected, and its
                        // details are stored for showMenuItems.
                        if (LuiString.is_null(this.getVal("info4chageNode"))) {
                            XMLcmd.addScaPar("Selected", "Y");
                            LuiCollection_2 i4cn = new LuiCollection_2("");
                            i4cn.Add_Element("Node", XMLcmd.params.get("Node").get_value());
                            i4cn.Add_Element("Type", "ROW");
                            i4cn.Add_Element("Context", XMLcmd.params.get("Context").get_value());
                            i4cn.Add_Element("ContextID", this.getFormID());
                            i4cn.Add_Element("ChildsContextID", this.getFormID());
                            i4cn.Add_Element("FormID", this.getFormID());
                            this.setVal("info4chageNode", i4cn.toString());
                        }
                    }
                }}
            }
            finally {
                if (lc != null && appConn.getSessionMode() == 'C') appConn.connPool.SetFree(lc);
            }
        } else if (AV.equals("Y") || vsn) {
            XMLcmd = XMLcg.addCommand("Node");
            XMLcmd.addScaPar("Node", el.getCode() + pMute);
            XMLcmd.addScaPar("Context",concol.toString());
            XMLcmd.addScaPar("Label", el.getProperty("PROMPT"));
            XMLcmd.addScaPar("Icon", el.getProperty("ICON"));
            XMLcmd.addScaPar("Hint", el.getProperty("EXPLANATION"));
            if (!vsn) {
                XMLcmd.addScaPar("State", "Leaf");
            }else if (el.getProperty("AUTOEXPAND").equals("Y")) {
                XMLcmd.addScaPar("State", "AutoExpand");
            } else {
                XMLcmd.addScaPar("State", "Collapsed");
            }
            if(LuiString.is_null(this.getVal("info4chageNode"))) {
                XMLcmd.addScaPar("Selected", "Y");
                LuiCollection_2 i4cn = new LuiCollection_2("");
                i4cn.Add_Element("Node",XMLcmd.params.get("Node").get_value());
                i4cn.Add_Element("Type","ROW");
                i4cn.Add_Element("Context", XMLcmd.params.get("Context").get_value());
                i4cn.Add_Element("ContextID",this.getFormID());
                i4cn.Add_Element("ChildsContextID",this.getFormID());
                i4cn.Add_Element("FormID",this.getFormID());
                this.setVal("info4chageNode",i4cn.toString());
            }
        }
    }

    public void checkFrmDetails() throws LuiException, SQLException {
        // Details are not synchronised in QBE mode, while an action is in progress, or while the
        // form is closing.
        if (getVal("Is_QBE_Mode").equals("Y")) return;
        if (LuiString.is_not_null(getVal("CurrentAction"))) return;
        if (getVal("Status").equals("Closing")) return;
        boolean isCalledDetail=false;
        String menuItemcode="";
        // A MENU form considers only the action of the current menu item context. If that action
        // is unknown, nothing is done.
        if (getType().equals("MENU")) {
            LuiAppElement mel = null;
            LuiCollection_2 concol = new LuiCollection_2(getProperty("CurrentMenuItemContext"));
            if (elements.containsKey(concol.Get_Element("ACTION"))) {
                mel = elements.get(concol.Get_Element("ACTION"));
                setDynamicMenuItemProperty(mel, concol);
            }
            if (mel != null) menuItemcode = mel.getCode();
            else return;
        }

        for (int i=0; i < elements.size(); i++) {
            LuiAppElement el = elSort(i);
            // System, column and cell menu actions are skipped. A non-menu form takes the actions
            // whose parent is "Form".
            if (el.getType().equals("ACTION") && !LuiString.like(el.getCode(),"SYSMENU$%")
                                              && !LuiString.like(el.getCode(),"COLMENU$%")
                                              && !LuiString.like(el.getCode(),"CELLMENU$%")
                                              && (el.getParent().equals("Form") && !getType().equals("MENU")
                                              || getType().equals("MENU") && el.getCode().equals(menuItemcode))) {
                String calledFormID = el.getProperty("CalledFormID");
                String runFormStatus = "";
                if (LuiString.is_not_null(calledFormID) && application.forms.containsKey(calledFormID))
                    runFormStatus = application.forms.get(calledFormID).getVal("Status");
                String lastParamsHash = LuiString.NVL(el.getProperty("ParamsHash"), "");
                if (el.isActionActive() && LuiString.like(el.getProperty("ROLE"),"%AUTO%")) {
                    // The hash starts from the COMMAND text and adds the hash of each child
                    // PARAM's "code:value;" string. Because the parts are summed, the order of the
                    // parameters does not change the result. The int sum wraps on overflow, and
                    // the text form is what gets stored in ParamsHash and compared.
                    String currentParamsHash = String.valueOf(el.getProperty("COMMAND").hashCode());
                    for (int pi=0; pi < elements.size(); pi++) {
                        LuiAppElement par = elSort(pi);
                        if (par.getParent().equals(el.getCode()) && par.getType().equals("PARAM"))
                            currentParamsHash = String.valueOf(Integer.valueOf(currentParamsHash) +
                                                (par.getCode() + ":" + par.getProperty("VALUE") + ";").hashCode());
                    }

                    // A called form ID whose form has no status is treated as closed. Setting "-1"
                    // forces a mismatch, so the action runs again and reopens it.
                    if (LuiString.is_not_null(calledFormID) && LuiString.is_null(runFormStatus))
                        lastParamsHash = "-1";
                    if (!lastParamsHash.equals(currentParamsHash)) {
                        if (runFormStatus.equals("Run")) {
                            String closeAction = application.forms.get(calledFormID).checkHotKey("CLOSE", "Form");
                            if (LuiString.is_not_null(closeAction)) {
                                // The new hash is stored before the close action runs, so anything
                                // triggered by closing already sees the current parameters.
                                el.setProperty("ParamsHash", currentParamsHash);
                                application.forms.get(calledFormID).runAction(closeAction);
                            }
                        }
                        el.setProperty("ParamsHash", currentParamsHash);
                        runAction(el.getCode());
                        // If running the action changed the element's CalledFormID, the previously
                        // called form is no longer its detail and is closed.
                        if (LuiString.is_not_null(calledFormID) && !el.getProperty("CalledFormID").equals(calledFormID)
                                && application.forms.containsKey(calledFormID))
                            application.forms.get(calledFormID).close(null, null);
                        isCalledDetail = true;
                    }
                    else {
                        // The parameters are unchanged but the detail form is closing, so the
                        // action reruns to reopen it. For the same form ID, that form's pending
                        // command group is dropped.
                        if (runFormStatus.equals("Closing")) {
                            el.setProperty("ParamsHash", currentParamsHash);
                            runAction(el.getCode());
                            isCalledDetail = true;
                            if (el.getProperty("CalledFormID").equals(calledFormID))
                                application.commandWriter.removeGroup(calledFormID);
                        }
                    }
                }
                else {
                    // The action is inactive or not AUTO, so a running detail form is closed:
                    // through its CLOSE hot key if one exists, otherwise directly.
                    if (runFormStatus.equals("Run")) {
                        String closeAction = application.forms.get(calledFormID).checkHotKey("CLOSE", "Form");
                        if (LuiString.is_not_null(closeAction)) application.forms.get(calledFormID).runAction(closeAction);
                        else application.forms.get(calledFormID).close(null, null);
                    }
                }
            }
        }
        if (isCalledDetail) {
            // Earlier Focus commands are removed so that exactly one Focus is sent, pointing to
            // the root form or to this form.
            application.commandWriter.removeCommadFromAllGroups("Focus");
            LuiClCommandGroup XMLcg = application.commandWriter.addGroup("");
            LuiClCommand XMLcmd = XMLcg.addCommand("Focus");
            XMLcmd.addScaParameter("FormID", LuiString.NVL(getVal("RootFormID"),getFormID()), null);
        }
    }

    public void runAction(String pActionCode) throws LuiException, SQLException {
        if (!elements.containsKey(pActionCode)) return;
        String lastAction = getVal("CurrentAction");
        // The back list is cleared even when another action is already in progress and this call
        // does nothing more.
        application.backList.clear();
        if (LuiString.is_null(lastAction)) {
            lastAction = pActionCode;
            LuiAppElement el = elements.get(lastAction);
            // An action runs at most once per SCN. A second request within the same SCN is
            // ignored.
            if (!el.getProperty("LastRunSCN").equals(String.valueOf(getCurrentSCN()))) {
                el.makeRunSCN("LastRunSCN", String.valueOf(getCurrentSCN()));
                if (LuiString.NVL(el.getProperty("Run"), "Y").equals("Y")) {
                    // The computed ACTIVE value is cleared so that the activity check below is
                    // evaluated fresh.
                    el.properties.get("ACTIVE").clearComputedValue(false);
                    if (el.isActionActive()) {
                        application.setVal("LastButtonPressed", lastAction);
                        if (getType().equals("BLANK")) {
                            application.setVal("FieldsValues", getFieldsValues().toString());
                            application.setVal("JSONFieldsValues", getFieldsValues().ToJSON());
                            // The marker "(LUI$LOG:N;" in COMMAND suppresses the action log
                            // record.
                            if (el.getProperty("COMMAND").indexOf("(LUI$LOG:N;")<0)
                                application.log.addRecord("ACTION",
                                                        application.NLS.NLS("RUS:Выполнение действия;ENG:Run action;")+
                                                        " \""+ lastAction + "-" + el.getProperty("PROMPT") +"\"",
                                                        application.NLS.NLS("RUS:Значения полей;ENG:Field values;")+"=\n"+getFieldsValues().toMultiLineText(),
                                                        getFormID());
                            // CLOSE actions skip field verification even when VERIFICATION is "Y".
                            if (!LuiString.like(el.getProperty("ROLE"),"%CLOSE%") && el.getProperty("VERIFICATION").equals("Y"))
                                checkFields();
                            el.setProperty("Item", getVal("CurrentField"));
                        }
                        else if (getType().equals("LIST")) {
                            setVal("Mult", "N");
                            el.setProperty("Item", getVal("CurrentColumn"));
                            el.setProperty("UK", getUK().toString());
                            el.setProperty("Row",getVal("CurrentRow"));
                        }
                        else if (getType().equals("TREE")) {
                            el.setProperty("UK", getUK().toString());
                            el.setProperty("Row",getVal("CurrentRow"));
                        }
                        // The savepoint is taken before CurrentAction is set and before locking or
                        // asking.
                        savepoint();
                        setVal("CurrentAction", lastAction);
                        runActionLockAndAsk();
                    }
                }
            }
        }
    }

       public void runActionLockAndAsk() throws LuiException, SQLException {
        String lastAction = getVal("CurrentAction");
        if (LuiString.is_not_null(lastAction)) {
            LuiAppElement el = elements.get(lastAction);
            // Locking applies only to actions with ACTIVE "EXIST", and only when APPLY_TO is "N"
            // or when it is "PROGRESS" under single selection.
            if (el.getProperty("ACTIVE").equals("EXIST") && (el.getProperty("APPLY_TO").equals("N")
                    ||  getProperty("SelectionMode").equals("Single") && el.getProperty("APPLY_TO").equals("PROGRESS"))) {
                String lock = el.getProperty("LOCK");
                if (!lock.equals("N")) {
                    setVal("IsNeedLock", "Y");
                    // Without PROC_INITIALLY but with a COMMAND, the lock is taken with false. If
                    // a lock is still needed afterwards, a dummy insert is set as the COMMIT
                    // statement.
                    if (!LuiString.is_not_null(el.getNonCompValue("PROC_INITIALLY"))
                            && !LuiString.is_null(el.getNonCompValue("COMMAND"))) {
                        locking(false, lock);
                        if (getVal("IsNeedLock").equals("Y"))
                            application.setProperty("COMMIT", "'Insert into SY_T_DUMMY_COMMIT values (null)')");
                    }
                    else locking(true, lock);
                }
            }
            // A null answer counts as "Y", so an action without a QUESTION runs. Any other answer
            // breaks the action.
            if (LuiString.NVL(application.ask(el.getProperty("QUESTION"), null, null), "Y").equals("Y"))
                runActionExecutePre();
            else application.actionBreak();
        }
    }

    public void runActionExecutePre() throws LuiException, SQLException {
        String lastAction = getVal("CurrentAction");
        if (LuiString.is_not_null(lastAction)) {
            String tcm = getVal("CommitMode");
            // A form-level CommitMode overrides the application's COMMIT statement.
            if (LuiString.is_not_null(tcm))
                application.setProperty("COMMIT", tcm);
            exeProc(lastAction,"PROC_INITIALLY");
            // LastRunSCN is set again after PROC_INITIALLY, using the application's current SCN at
            // that point.
            elements.get(lastAction).setProperty("LastRunSCN",String.valueOf(application.getCurrentSCN()));
            runActionRunCommand();
        }
    }

    public void runActionRunCommand() throws LuiException, SQLException {
        String lastAction = getVal("CurrentAction");
        String params="";
        if (LuiString.is_not_null(lastAction)) {
            LuiAppElement el = elements.get(lastAction);
            String actionType = el.getProperty("COMMAND_TYPE");
            String actionCommand = el.getProperty("COMMAND");
            LuiClCommandGroup XMLcg = application.commandWriter.addGroup("RunCommand");
            // A trailing parenthesised part is cut off from the first "(", so "FORM1(LUI$LOG:N;)"
            // becomes "FORM1".
            if (LuiString.like(actionCommand, "%(%)")) {
                int i=actionCommand.indexOf("(");
                actionCommand = actionCommand.substring(0,i);
            }
            params = getParamString(lastAction, params);
            setVal("NewAfter", "NotDefined");
            setVal("NewRole", null);
            // A wizard action with a command type hides the current window.
            if (LuiString.is_not_null(actionType) && LuiString.like(el.getProperty("ROLE"), "%WIZARD%")) {
                LuiClCommand XMLcmd = XMLcg.addCommand("HideWindow");
                XMLcmd.addScaParameter("WindowID",getVal("WindowID"),"");
            }
            if (LuiString.is_not_null(actionCommand))
                switch (actionType) {
                case "TASK":
                    int point = actionCommand.indexOf(".");
                    String mdApp = application.code;
                    // A dot at index 2 or later splits off an application code, so "AB.TASK1"
                    // gives app "AB" and task "TASK1". A dot at index 0 or 1 leaves the command
                    // whole under the current application.
                    if (point > 1) {
                        mdApp = actionCommand.substring(0, point);
                        actionCommand = actionCommand.substring(point + 1);
                    }
                    LuiCollection_2 paramCol = new LuiCollection_2(params);
                    LuiCollection_2 newParamCol = new LuiCollection_2("");
                    String config = LuiString.NVL(paramCol.Get_Element("CONFIG"), "DEFAULT");
                    String stmt = "";
                    LuiDbConn lc = application.metaConnPool.GetFree(application.NLS.currentLang.locale, application.NLS.currentLang.code,
                                                                    application.code, application.getLuiSessionID(),
                                                                    application.getAppUser());
                    try {
                        // single quotes are doubled so the values stay inside their SQL literals
                        stmt = "select app_code from lui_t_form where app_code='"+mdApp.replace("'", "''")+"' and code='" + actionCommand.replace("'", "''") +
                                "' and formtype_code='TASK'";
                        String app_sign = lc.getSelectResult(stmt);
                        // If the task is not found in its own application, the LUI_COMMON group of
                        // the LUI application is tried.
                        if (LuiString.is_null(app_sign)) {
                            stmt = "select app_code from lui_t_form where app_code='LUI' and code='" + actionCommand.replace("'", "''") +
                                    "' and formtype_code='TASK' and formgroup_code='LUI_COMMON'";
                            app_sign = lc.getSelectResult(stmt);
                             if (LuiString.is_null(app_sign)) application.msgWriter.write("LUI-00015", actionCommand);
                        }

                        // A parameter whose code names an element of the task form is passed with
                        // a "$" suffix. All others keep their code.
                        for (String parcode : paramCol.keySet()) {
                            stmt = "select code from lui_t_element where app_code='" + app_sign + "' and form_code='" +
                                    actionCommand.replace("'", "''") + "' and code='" + parcode.replace("'", "''") + "'";
                            String elcode = lc.getSelectResult(stmt);
                            if (LuiString.is_not_null(elcode))
                                newParamCol.Add_Element(parcode + "$", paramCol.Get_Element(parcode));
                            else newParamCol.Add_Element(parcode, paramCol.Get_Element(parcode));
                        }
                    } catch (SQLException ex) {
                        application.msgWriter.sqlError(lc, ex, el.properties.get("COMMAND"), stmt);
                    }
                    finally {application.metaConnPool.SetFree(lc);}
                    newParamCol.Add_Element("P_TASKCODE", actionCommand);
                    newParamCol.Add_Element("P_CONFIGCODE", config);
                    newParamCol.Add_Element("CONFIG", "DEFAULT");
                    actionType = "BLANK";
                    // The task is run as a BLANK form named by FORM2RUN_SYNC_TASK, receiving the
                    // task code in P_TASKCODE.
                    actionCommand = application.getProperty("FORM2RUN_SYNC_TASK");
                    if (LuiString.is_null(actionCommand)) application.msgWriter.write("LUI-00107");
                    application.executeForm(actionCommand, newParamCol.toString(), getFormID(), actionType);
                    break;
                case "HOST":
                    application.HOST(actionCommand,params);
                    break;
                case "BLANK":
                case "CHART":
                case "LIST":
                case "TREE":
                case "MENU":
                    if (params.indexOf("LUI$LOG:N;")<0)
                        application.log.addRecord("ACTION",
                                application.NLS.NLS("RUS:Вызов формы;ENG:Call form;")+" "+actionType+" "+actionCommand,
                                application.NLS.NLS("RUS:Выходные параметры;ENG:Output paremeters;")+":\n"+params.replace(";","\n"),
                                getFormID());
                    application.executeForm(actionCommand, params, getFormID(), actionType);
                    break;
                case "LINK":
                case "URL":
                    LuiClCommand XMLcmd = XMLcg.addCommand("URL");
                    XMLcmd.addScaParameter("Address",actionCommand,"");
                    if (LuiString.is_not_null(params)) {
                        LuiCollection_2 parcol = new LuiCollection_2(params);
                        // Target is sent as a separate parameter and removed from the remaining
                        // parameter string.
                        if (parcol.containsKey("Target")) {
                            XMLcmd.addScaPar("Target", parcol.Get_Element("Target"));
                            parcol.Erase_Element("Target");
                            params = parcol.toString();
                        }
                        if (LuiString.is_not_null(params)) XMLcmd.addScaPar("Params", params);
                    }
                    break;
                case "APPLICATION":
                    XMLcmd = XMLcg.addCommand("Event");
                    XMLcmd.addScaPar("EventCode","Open");
                    XMLcmd.addScaPar("Params","APPCODE:" + actionCommand+";"+params);
                    XMLcmd.addScaPar("MS","1");
                    break;
                default:
                    if (LuiString.is_not_null(actionType))
                        application.msgWriter.write("LUI-00030", actionType);
                }
            // Post-processing and the detail refresh happen only when the action has no command
            // type, or when this form is still the application's current form after the command.
            if (LuiString.is_null(actionType) || application.getVal("FormID").equals(getFormID())) {
                runActionExecutePost("");
                if (!getVal("Is_QBE_Mode").equals("Y") && !getVal("Status").equals("Closing")) {
                    checkFrmDetails();
                }
            }
        }
    }

    private void sendCellInfo(LuiClCommandGroup XMLcg, String pElCode, String pOldValue, boolean pIsCurrentCell) throws LuiException, SQLException {
        LuiClCommand XMLcmd = XMLcg.addCommand("Cell");
        XMLcmd.addScaParameter("Code",pElCode,"");
        LuiAppElement el = elements.get(pElCode);
        String NewValue=el.getProperty("Value");
        // Show is sent only when the value changed. A change in a cell that has a TOTAL marks
        // totals for resending.
        if (!LuiString.compareString(NewValue, pOldValue)) {
            XMLcmd.addScaPar("Show",NewValue);
            XMLcmd.really=true;
            if (LuiString.is_not_null(el.properties.get("TOTAL").getNonCompValue()))
                changeTotal=true;
        }
        // Style, MakeUp and Hint are sent only for properties that have a recalculation.
        if (el.properties.get("VISUALIZATION").recalculate!=null)
            XMLcmd.addScaPar("Style",el.getProperty("VISUALIZATION"));
        if (el.properties.get("MAKEUP").recalculate!=null)
            XMLcmd.addScaPar("MakeUp", LuiString.RTrim(el.getProperty("MAKEUP"),"\n"));
        if (el.properties.get("HINT").recalculate !=null)
            XMLcmd.addScaPar("Hint",el.getProperty("HINT"));
        // The Edit flag is sent only for the current cell.
        if (pIsCurrentCell)
            if (el.isEditCell()) XMLcmd.addScaPar("Edit", "Y");
            else XMLcmd.addScaPar("Edit", "N");
        String LocBut = el.getProperty("LocBut");
        if (LuiString.is_not_null(LocBut)) {
            LuiCollection_2 Buttons = new LuiCollection_2("");
            LuiCollection_2 LB = new LuiCollection_2(LocBut);
            for (String butc : LB.keySet()) {
                LuiAppElement be = elements.get(butc);
                // All computed values of the button are cleared so that ICON and EXPLANATION are
                // computed anew. Buttons without an icon are left out.
                for (String pc : be.properties.keySet())
                    be.properties.get(pc).clearCompVal();
                String icon=be.getProperty("ICON");
                if (LuiString.is_not_null(icon))
                    Buttons.Add_Element(icon, be.getProperty("EXPLANATION"));
            }
            XMLcmd.addScaPar("Buttons",Buttons.toString());
        }
    }

  /**
   * Post-processing of an executed action: depending on the action's AFTER mode and the form type,
   * the form is requeried, refreshed, blanked, redrawn or closed, and the matching client commands are sent.
   */
  public void runActionExecutePost(String pActionCode) throws LuiException, SQLException {
    LuiClCommandGroup XMLcg = null;
    // An explicit action code wins over the form's CurrentAction value.
    String lastAction = LuiString.NVL(pActionCode, getVal( "CurrentAction" ));
    LuiAppElement el = elements.get(lastAction);
    boolean B = true;
    // changeTotal starts false on every call, so the total request below reflects only this
    // post-processing.
    changeTotal = false;
    if (LuiString.is_null(lastAction)) return;
    {
          // A form-level CommitMode overrides the application COMMIT property before the rollback
          // or finally step.
          String tcm =  getVal( "CommitMode" );
          if (LuiString.is_not_null(tcm)) application.setProperty( "COMMIT", tcm );
        
          String ARQ = el.getProperty("AFTER");
          String AHK = el.getProperty("ROLE");
          String newAfter = getVal("NewAfter");
          // A wizard action whose NewRole no longer contains WIZARD leaves the wizard, unless
          // NewAfter is "NotDefined". The role is cleared and AFTER becomes NewAfter, or EXIT when
          // that is null. B=false stops a rollback below from turning this into NONE.
          if (!"NotDefined".equals(newAfter) && LuiString.like(AHK,"%WIZARD%")  && !LuiString.like(LuiString.NVL(getVal( "NewRole" ),"!"),"%WIZARD%")) {
            AHK = "";
            ARQ = LuiString.NVL(newAfter,"EXIT");
            B = false;
          }
        
          // Rollback runs when NewAfter is CANCEL or IsNeedLock is Y. The RUN action of the
          // LUI_L_CONFIGS form is exempt from the CANCEL rule. In every other case the action's
          // PROC_FINALLY runs instead. A successful rollback sets ARQ to NONE, which matches no
          // refresh case below, but only when the wizard override did not apply.
          if((("CANCEL".equals(newAfter))&&(!(lastAction.equals("RUN") && code.equals("LUI_L_CONFIGS"))))||(getVal("IsNeedLock").equals("Y"))) {
            if(rollback() && B) ARQ = "NONE";
          } else exeProc(lastAction, "PROC_FINALLY");
        
          // EXIT and CANCEL close the form and return before endAction, so no requery below runs.
          if (ARQ.equals("EXIT") || ARQ.equals("CANCEL")) {
            close(AHK, ARQ);
            setVal( "CurrentAction", "" );
            return;
          } else if (ARQ.equals("REOPEN")) {
            // REOPEN looks for the master form of this window. If its parent form still exists and
            // has the element named by CallAction, the window is closed and that action is rerun
            // on the parent. If any lookup fails, processing continues with ARQ still REOPEN,
            // which matches no case below.
            String win = getVal( "WindowID" );
            if (application.windows.containsKey(win)) {
              for (String frmCode : application.forms.keySet()) {
                LuiAppForm wfrm = application.forms.get(frmCode);
                if (wfrm.getVal( "WindowID" ).equals(win) && wfrm.getVal("MasterForm").equals("Y")) {
                  String parentFormID = wfrm.getVal( "ParentFormID" );
                  if (LuiString.is_not_null(parentFormID))
                    if (application.forms.containsKey(parentFormID)) {
                      LuiAppForm pFrm = application.forms.get(parentFormID);
                      String callAction = wfrm.getVal( "CallAction" );
                      if (LuiString.is_not_null(callAction))
                        if (pFrm.elements.containsKey(callAction)) {
                          application.windows.get(win).close();
                          pFrm.runAction(callAction);
                          return;
                        }
                    }
                }
              }
            }
          } 
        
          // In close detail mode the action is cleared without endAction or any refresh.
          if (application.getVal( "Close Detail Mode" ).equals("Y")) {
            setVal("CurrentAction", "");
            return;
          }
          endAction();
        
          // NEXT_ACTION chains only for roles without AUTO, CLOSE, TIME, WIZARD, MATCH, POSTEDIT
          // or ALLEXPAND. For those roles NEXT_ACTION reaches the type switch and matches no case
          // there. CurrentAction is cleared first because the chained action runs through
          // runAction, possibly on another form, el.getForm().
          if (ARQ.equals("NEXT_ACTION") && !LuiString.like(AHK,"%AUTO%") && !LuiString.like(AHK,"%CLOSE%") && !LuiString.like(AHK,"%TIME%") && !LuiString.like(AHK,"%WIZARD%") &&
            !LuiString.like(AHK,"%MATCH%") && !LuiString.like(AHK,"%POSTEDIT%") && !LuiString.like(AHK,"%ALLEXPAND%") && LuiString.is_not_null(el.getProperty("NEXT_ACTION"))) {
            setVal("CurrentAction", "");
            el.getForm().runAction(el.getProperty("NEXT_ACTION"));
            return;
          } else switch (getType()) {
            case "BLANK":
              switch (ARQ) {
                case "REFRESH": {
                        reloadForm();
                    break;
                    }
                // ALL resets every field regardless of visibility, then falls through to CURRENT
                // and FIELD.
                case "ALL": {
                        for (String elfc : elements.keySet()) {
                          if (elements.get(elfc).getType().equals("FIELD")) {
                            LuiAppElement elf = elements.get(elfc);
                            elf.clearComputedValues();
                            elf.setProperty("UserChanged", "");
                            elf.setProperty("Value",elf.getProperty("DEFINITION"));
                          }
                        }
                    }
                    // falls through to CURRENT
                case "CURRENT": {
                        // reset the fields of visible groups to their definition
                        for (String elfc : elements.keySet()) {
                          if (elements.get(elfc).getType().equals("FIELD")) {
                            LuiAppElement elf = elements.get(elfc);
                            String parentelcode = elf.getParent();
                            String GS;
                            // Visibility rule: a field placed directly on "Form" is visible. Under
                            // a GROUP it takes CurrentState, and an empty state counts as
                            // Collapsed for BUNCH groups and Visible otherwise. Any other parent
                            // counts as visible. The parent code must exist in elements.
                            if (parentelcode.equals("Form")) GS = "Visible"; else {
                              LuiAppElement parentel = elements.get(parentelcode);
                              if (parentel.getType().equals("GROUP")) {
                                GS = parentel.getProperty("CurrentState");
                                String GT = parentel.getProperty("GROUP_TYPE");
                                if (LuiString.is_null(GS)) {
                                  if (GT.equals("BUNCH")) GS = "Collapsed"; else GS = "Visible";
                                }
                              } else GS = "Visible";
                            }
                            if (GS.equals("Visible")) {
                              elf.clearComputedValues();
                              elf.setProperty("UserChanged", "");
                              elf.setProperty("Value",elf.getProperty("DEFINITION"));
                            }
                          }
                        }
                        // This second pass runs only after every visible field has been reset.
                        // OldValue therefore records the reset value, and the change flag marks
                        // Value for sending.
                        for (String elfc : elements.keySet()) {
                          if (elements.get(elfc).getType().equals("FIELD")) {
                            LuiAppElement elf = elements.get(elfc);
                            String parentelcode = elf.getParent();
                            String GS;
                            if (parentelcode.equals("Form")) GS = "Visible"; else {
                              LuiAppElement parentel = elements.get(parentelcode);
                              if (parentel.getType().equals("GROUP")) {
                                GS = parentel.getProperty("CurrentState");
                                String GT = parentel.getProperty("GROUP_TYPE");
                                if (LuiString.is_null(GS)) {
                                  if (GT.equals("BUNCH")) GS = "Collapsed"; else GS = "Visible";
                                }
                              } else GS = "Visible";
                            }
                            if (GS.equals("Visible")) {
                              elf.setProperty("OldValue",elf.getProperty("Value"));
                              elf.properties.get("Value").setChangeFlag();
                            }
                          }
                        }
                    }
                    // falls through to FIELD
                case "FIELD": {
                        // FIELD resets only the field named by the action's Item property. Nothing
                        // happens when that code is not an element.
                        String CF = el.getProperty("Item");
                        if (elements.containsKey(CF)) {
                          LuiAppElement elf = elements.get(CF);
                          elf.clearComputedValues();
                          elf.setProperty("UserChanged", "");
                          // The cached DEFINITION value is dropped before it is read, so the field
                          // is set from a fresh computation.
                          elf.properties.get("DEFINITION").clearComputedValue(false);
                          elf.setValue(elf.getProperty("DEFINITION"), false, "N", false);
                          elf.setProperty("OldValue", elf.getProperty("Value"));
                          elf.properties.get("Value").setChangeFlag();
                        }
                    break;
                    }
              }
              break;
            case "MENU":
              switch (ARQ) {
                case "ALL":
                case "REFRESH": {
                        setProperty("CurrentMenuItem", "");
                        setProperty("CurrentMenuItemContext","");
                        closeDetails("Y");
                        clearChecking();
                        reloadForm();
                    break;
                    }
                case "CURRENT": {
                        LuiAppElement mel = null;
                        // CURRENT rebuilds the menu level that holds the item named by ACTION in
                        // CurrentMenuItemContext. Nothing happens when that item is not an
                        // element.
                        LuiCollection_2 concol = new LuiCollection_2(getProperty("CurrentMenuItemContext"));
                        if (elements.containsKey(concol.Get_Element("ACTION"))) mel = elements.get(concol.Get_Element("ACTION"));
                        if (mel!=null) showMenuItems(mel.getParent(), getProperty("CurrentMenuItemContext" ));
                    break;
                    }
              }
              break;
            case "CHART":
              switch (ARQ) {
                // XMLcg is always null here; it is assigned only in the LIST and TREE branches.
                case "ALL": chart(XMLcg);
                  break;
                case "REFRESH": {
                        setVal("Timer", "N");
                        closeDetails("Y");
                        chartClear(XMLcg);
                        reloadForm();
                    break;
                    }
              }
              break;

            case "LIST":
              // если выбор активных записей и выбрана апдейт
              if ((ARQ.equals("CURRENT"))&&(application.getProperty("SelectionMode").equals("Multi"))&&(!(el.getNonCompValue("APPLY_TO").equals("N"))))
                ARQ = "ALL";
              // analiza po prioritetam
              switch (ARQ) {
                case "CURRENT": {
                        // ili modifikacia polya ili peredavat tekusuju zapis
                        Integer lastRowNum, currentRowNum;

                        // Row is the grid row the action ran on. When it is empty or 0, nothing is
                        // refreshed.
                        if (LuiString.is_null(el.getProperty( "Row" ))) lastRowNum = 0; else lastRowNum = Integer.valueOf(el.getProperty( "Row" ));
                        if (lastRowNum > 0) {

                          if (LuiString.is_null(getVal("CurrentRow"))) currentRowNum = 0; else currentRowNum = Integer.valueOf(getVal("CurrentRow"));
                          // Same row: the row is requeried and every ITEM cell is sent with its
                          // value from before the update, with the current column flagged. If the
                          // row is no longer returned, CurrentRow becomes PrefferedRow, UK is
                          // cleared and the row is requeried again.
                          if (currentRowNum.intValue() == lastRowNum.intValue()) {
                  // pri sovpadeji tekusix strok
                            LuiCollection_2 CurrentContextStr = requeryRow(null);
                            if (CurrentContextStr.size() > 0) {
                              String currentColCode = getVal("CurrentColumn");
                              // запомним значения полей до фактического обновления для сравнения с новыми
                              LuiCollection_2 OldValues = getFieldsValues();
                              // применяем значения полей
                              setElementsValues(CurrentContextStr);
                              // подготовим пакет обновления гридов на клиенте
                              XMLcg = application.commandWriter.addGroup("ReQuery-Current");
                              XMLcg.addParameter("FormID", getFormID());
                              XMLcg.addParameter("RowNum", String.valueOf(lastRowNum));
                              for (String ccode : elements.keySet()) {
                                LuiAppElement cell = elements.get(ccode);
                                if (cell.getType().equals("ITEM")) {
                                  sendCellInfo(XMLcg, ccode, OldValues.Get_Element(ccode), ccode.equals(currentColCode));
                                }
                              }
                             }
                           else {
                                    // выполнение предпочтения
                                    setVal("PrefferedRow", getVal("CurrentRow"));
                                    setVal("UK", "");
                                    requeryRow(null);
                                }
                   // pri ne sovpadenii tekusix strok
                          } else {
                            // Different row: the last row is fetched by the UK stored on the
                            // action. Its values are loaded into the elements only long enough to
                            // send the cells, and then the active row's values, saved first, are
                            // put back.
                            LuiCollection_2 LastContextStr = requeryRow(new LuiCollection_2(el.getProperty("UK")));
                            if (LastContextStr.size() > 0) {
                              LuiCollection_2 CurrentContextStr = getFieldsValues();
                              //получаем значения для полей из последней модофицированной строки
                              setElementsValues(LastContextStr);
                              // шлем значения полей на грид
                              XMLcg = application.commandWriter.addGroup("ReQuery-Current");
                              XMLcg.addParameter("FormID", getFormID());
                              XMLcg.addParameter("RowNum", String.valueOf(lastRowNum));
                              for (String ccode : elements.keySet()) {
                                LuiAppElement cell = elements.get(ccode);
                                if (cell.getType().equals("ITEM")) {
                                  sendCellInfo(XMLcg, ccode, null,false);
                                }
                              }
                              // возвращаем значения полей из активной строки
                              setElementsValues(CurrentContextStr);
                            }
                          } // end проверка совпадения теку строк
                        } //lastrow > 0
                          break;
                      }
                case "FIELD": {
                        String lastColCode = el.getProperty("Item");
                        Integer lastRowNum = Integer.valueOf(el.getProperty("Row"));
                        if (LuiString.is_not_null(lastColCode) && lastRowNum > 0) {
                          String currentColCode = getVal("CurrentColumn");
                          Integer currentRowNum = Integer.valueOf(getVal("CurrentRow"));
                          if (currentColCode.equals(lastColCode) && currentRowNum.intValue() == lastRowNum.intValue()) {
                    // Pri sovpadenii tekusxix kaloneck
                            LuiCollection_2 CurrentContextStr = requeryRow(null);
                            if (CurrentContextStr.size() > 0) {
                              String OldValue = elements.get(currentColCode).getProperty("Value");
                              elements.get(currentColCode).setValue(CurrentContextStr.Get_Element(currentColCode), false, "N", false);
                              XMLcg = application.commandWriter.addGroup("ReQuery-Cell");
                              XMLcg.addParameter("FormID", getFormID());
                              XMLcg.addParameter("RowNum", String.valueOf(lastRowNum));
                              sendCellInfo(XMLcg, currentColCode, OldValue, true);
                            }
                    // Pri nesovpadenii tekusxix kaloneck
                          } else {
                            LuiCollection_2 LastContextStr = requeryRow(new LuiCollection_2(el.getProperty("UK")));
                            if (LastContextStr.size() > 0) {
                              LuiCollection_2 CurrentContextStr = getFieldsValues();
                              // устанавливаем на форму значения полей по последней измененной строке
                              if (currentRowNum.intValue() == lastRowNum.intValue())
                                      elements.get(lastColCode).setValue(LastContextStr.Get_Element(lastColCode), false, "N", false);
                              else setElementsValues(LastContextStr);
                              // Рассылаем сигнал на грид
                              XMLcg = application.commandWriter.addGroup("ReQuery-Cell");
                              XMLcg.addParameter("FormID", getFormID());
                              XMLcg.addParameter("RowNum", String.valueOf(lastRowNum));
                              sendCellInfo(XMLcg, lastColCode, null, false);
                              // Возвращаем теукущие значения- если они есть? а если их нет- чистим
                              if (CurrentContextStr.size() > 0) setElementsValues(CurrentContextStr); else clearElementsValue();
                            }
                          } // end проверка совпадения теку колонок
                        }
                      // conec otrabotki posle stroki spiska
                          break;
                      }
                case "REFRESH":
                        reloadForm();
                        break;
                case "QBE":
                        QBE();
                        break;
                case "ALL": {
                        // The current row is passed as PrefferedRow so the full requery can keep
                        // the position.
                        setVal("PrefferedRow", getVal("CurrentRow"));
                        requery();
                        break;
                  }
              }
              // общий блок для всех ARQ
              if (changeTotal && getVal("TotalStatus").equals("Executed")) {
                // Totals are re-requested only when this action changed data and totals were
                // already computed for the form.
                XMLcg = application.commandWriter.addGroup("ReQuery-Total");
                LuiClCommand XMLcmd = XMLcg.addCommand("Event");
                XMLcmd.addScaParameter("EventCode", "GetTotal", null);
                XMLcmd.addScaParameter("MS", "1", null);
                XMLcmd.addScaParameter("Params", "FormID:" + getFormID() + ";", null);
              }
              break;
            case "TREE":
              switch (ARQ) {
                case "CURRENT": {
                        // Tree nodes are addressed to the root form as "<FormID>#<row>", e.g. form
                        // F12 row 3 gives "F12#3".
                        Integer lastRowNum = Integer.valueOf(el.getProperty("Row"));
                        if (lastRowNum > 0) {
                          Integer currentRowNum = Integer.valueOf(getVal("CurrentRow"));
                          if (lastRowNum.intValue() == currentRowNum.intValue()) {
                  // When the current and last rows are the same
                            LuiCollection_2 CurrentContextStr = requeryRow(getUK());
                            if (CurrentContextStr.size() > 0) {
                              setElementsValues(CurrentContextStr);

                              XMLcg = application.commandWriter.addGroup("Refresh" + " Current" + " Tree" + " Node");
                              LuiClCommand XMLcmd = XMLcg.addCommand("Node");
                              XMLcmd.addScaParameter("FormID", getVal("RootFormID"), "");
                              XMLcmd.addScaParameter("Node", getFormID() + "#" + currentRowNum, "");
                              // With a null element code these read form-level properties, and
                              // only changed ones are added.
                              addCommandParam(XMLcmd, null, "NODE_TEXT", "Label", true);
                              addCommandParam(XMLcmd, null, "NODE_ICON", "Icon", true);
                              addCommandParam(XMLcmd, null, "NODE_VISUALIZATION", "Style", true);
                              addCommandParam(XMLcmd, null, "ADD_INFO", "Hint", true);
                              XMLcmd.addScaParameter("Context", CurrentContextStr.toString(), "");
                            } else {
                              // The node no longer exists, so the whole form is requeried, trying
                              // to stay on the same row.
                              setVal("PrefferedRow", currentRowNum.toString());
                              setVal("UK", null);
                              requery();
                            }
                          } else {
                            LuiCollection_2 LastContextStr = requeryRow(new LuiCollection_2(el.getProperty("UK")));
                            if (LastContextStr.size() > 0) {
                              LuiCollection_2 CurrentContextStr = getFieldsValues();
                              setElementsValues(LastContextStr);
                              XMLcg = application.commandWriter.addGroup("Refresh" + " Current" + " Tree" + " Node");
                              LuiClCommand XMLcmd = XMLcg.addCommand("Node");
                              XMLcmd.addScaParameter("FormID", getVal("RootFormID"), "");
                              XMLcmd.addScaParameter("Node", getFormID() + "#" + lastRowNum, "");
                              addCommandParam(XMLcmd, null, "NODE_TEXT", "Label", true);
                              addCommandParam(XMLcmd, null, "NODE_ICON", "Icon", true);
                              addCommandParam(XMLcmd, null, "NODE_VISUALIZATION", "Style", true);
                              addCommandParam(XMLcmd, null, "ADD_INFO", "Hint", true);
                              XMLcmd.addScaParameter("Context", LastContextStr.toString(), "");
                              setElementsValues(CurrentContextStr);
                            }
                          }
                        }
                          break;
                      }
                case "ALL": {
                        // CurrentRow is cleared so the full requery starts without a preferred
                        // position.
                        setVal("CurrentRow", null);
                        closeDetails("Y");
                        clearChecking();
                        requery();
                  }
              }
              break;
          }
          // Every path that does not return early clears CurrentAction and rechecks the timer.
          setVal( "CurrentAction", "" );
          checkRunTimer();
        }
      
  }

  /**
   * Adds a property as a scalar parameter, but only when the property has changed. The element's
   * property is used when pElCode names an element that has it; otherwise the form's own property
   * is used, and nothing is added if neither exists. The parameter name defaults to the property
   * code. pMakeCmdReally marks the command as really sent.
   */
  private void addCommandParam(LuiClCommand XMLcmd, String pElCode, String pPropCode, String pParamName, boolean pMakeCmdReally) throws LuiException, SQLException {
    LuiAppProp p = null;
    if (LuiString.is_not_null( pElCode ) && elements.containsKey(pElCode))
       p = elements.get(pElCode).properties.get(pPropCode);
    if (p == null) if (!properties.containsKey(pPropCode)) return; else p = properties.get(pPropCode);
    if (p.changed()) {
      XMLcmd.addScaPar(LuiString.NVL(pParamName, pPropCode), p.getComputedProperty());
      if (pMakeCmdReally) XMLcmd.really = true;
    }
  }

    /**
     * Requeries the form: builds the main query around QUERY_TEXT, reopens its cursor, fetches
     * rows again and restores the current row, cell or tree node on the client. Does nothing when
     * QUERY_TEXT is empty; a BLANK form only gets a new SCN and a rebuilt element order.
     */
    public void requery() throws LuiException, SQLException {
        if( LuiString.is_null( getProperty("QUERY_TEXT")))
            return;
        application.changeSCN( "Requery");
        makeEl4order();
        
        LuiAppConn ac = null;
        LuiDbConn lc = null;
        if( getType().equals("BLANK"))
            return;    

        LuiClCommandGroup XMLcg = application.commandWriter.addGroup("Requery");
		LuiClCommand XMLcmd;
        String rootFormID = LuiString.NVL( getVal("RootFormID"), getFormID());

        if( getType().equals( "LIST")){
			XMLcmd = XMLcg.addCommand("ClearGrid");
			XMLcmd.addScaParameter("FormID",getFormID(),"");
			XMLcmd = XMLcg.addCommand("Grid");
			XMLcmd.addScaParameter("FormID",getFormID(),"");
			XMLcmd.addScaParameter("SelectionMode", getProperty("SelectionMode"),"");
        }
        if( getType().equals( "TREE")){
            application.collapseNodeForms2( getFormID(), false);
			XMLcmd = XMLcg.addCommand("DeleteChilds");
			XMLcmd.addScaPar("FormID", rootFormID );
			XMLcmd.addScaPar("Node", getVal("ParentNode"));
        }
        
        int mainCursor = 0;
        String mq = makeMainQuery();
                
        ac = application.userDbConnections.get(getProperty("Connection"));

        try{

            // In session mode 'C' a pooled connection is borrowed for this call and must go back
            // to the pool. In other modes the session's own connection is used and the cursor
            // stays open between calls, keyed by MainCursor.
            if( ac.getSessionMode()=='C' ){
                lc = ac.connPool.GetFree(application.NLS.currentLang.locale,
                        application.NLS.currentLang.code, application.code,
                        application.getLuiSessionID(), application.getAppUser());
            }
            else
                lc = ac.currentConnection;

            if( lc==null )
                application.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!"); 

            String queryText = "Select ";
            // The optimizer hint is added only when the connection has no offset column.
            if( LuiString.is_null( lc.getOffsetColumn("off$set"))){

                String queryHint = getProperty("QUERY_HINT");
                if( LuiString.is_not_null( queryHint))
                    queryText += " /*+" + queryHint + " */";

            }

            // Opens the bare query once to read its column metadata before the wrapped query is
            // built.
            setColsInfo( lc, mq, "QUERY_TEXT" );


            queryText += " /* Main Query of " + getCode() + " */\n";
            String mainExp = makeMainExpression(lc);
            if( ac.getSessionMode()=='C' ){
                // The offset column is put first in the select list, and only in pooled mode.
                String offset = lc.getOffsetColumn("off$set");
                if( LuiString.is_not_null( offset))
                    mainExp = offset + "," + mainExp;
            }

            queryText += mainExp + "\n";

            // Result shape: Select [hint] expression From (Select * from (query)q$1 [where] [order
            // by])q$2.
            queryText += "From (Select * from (\n";
            queryText += mq+")q$1";
            String qbewhere = addWhere(lc);
            if( LuiString.is_not_null( qbewhere )){
                queryText += qbewhere + "\n";
            }
            String orderby = addOrderBy( lc, el4order );
            if( LuiString.is_not_null( orderby)){
                queryText += orderby + "\n";
            }
            queryText += ")q$2";	

            // The previous main cursor is closed before a new one is opened, so only one cursor
            // per form stays open.
            if( ac.getSessionMode()!='C' && LuiString.is_not_null( getVal("MainCursor"))){
                mainCursor = Integer.valueOf(getVal("MainCursor"));
                if( lc.CursorisOpen(mainCursor)){
                    lc.CursorClose(mainCursor);
                    setVal("MainCursor","");
                }
            }

            if( LuiString.is_not_null( queryText)){
                setVal("MainQuery", queryText);
                
                // In pooled mode no cursor is opened here and mainCursor stays 0; MainQuery alone
                // is stored for fetchRows.
                if( ac.getSessionMode()!='C'){
					application.log.addRecord("MAIN_QUERY", 
						application.NLS.NLS("RUS:Выполнение основного запроса;ENG:Main query;") , 
						queryText , getFormID() );
					
                    try{ mainCursor = lc.CursorOpen(queryText); }
                    catch( SQLException ex){
                        application.msgWriter.sqlError(lc, ex, properties.get("QUERY_TEXT"), queryText );
                    }


                    setVal("MainCursor", String.valueOf( mainCursor));
                }
            }
            // The old row is kept as PrefferedRow, and CurrentRow is reset to 0 so that fetchRows
            // decides the new position.
            setVal("PrefferedRow", getVal("CurrentRow"));        
            String safeCurrentRow = getVal("CurrentRow"); setVal( "CurrentRow", "0"); clearChecking();

            if( getProperty("START_MODE").equals("INVERSION"))
                setVal("Inversion","Y");
            else
                setVal("Inversion","N");
                
            setVal("IsLastPage", "N");
            setVal("FetchedRows", "0");

            // Totals are touched only when TotalStatus was already set. A query containing
            // CALCULATE_TOTAL_IMMEDIATE (any case) asks the client to fire GetTotal at once.
            if( LuiString.is_not_null( getVal("TotalStatus"))){
                setVal("TotalStatus", "Enable");
                if( LuiString.like( queryText.toUpperCase(), "%CALCULATE_TOTAL_IMMEDIATE%")){
                    setVal("TotalStatus", "Executed");
                    XMLcmd = XMLcg.addCommand("Event");
                    XMLcmd.addScaParameter( "EventCode", "GetTotal", "");
                    XMLcmd.addScaParameter( "MS", "1", "");
                    XMLcmd.addScaParameter( "Params", "FormID:" + getFormID() + ";","");
                }
            }

            // The pooled connection is released before fetching; lc is set to null so the finally
            // block does not release it a second time.
            if( ac!=null && ac.getSessionMode()=='C' && lc != null ){
                if( lc.CursorisOpen(mainCursor) )
                    lc.CursorClose(mainCursor);
                ac.connPool.SetFree(lc);			
                lc=null;
            }

            // QBE mode is off while fetching. If the fetch fails, QBE mode and CurrentRow are
            // restored and the exception is rethrown.
            String safeQBEmode = getVal("Is_QBE_Mode");
            setVal("Is_QBE_Mode", "N");
            try{ 
                fetchRows();
            } 
            catch( Exception QBEex){
                setVal("Is_QBE_Mode", safeQBEmode);
                setVal( "CurrentRow", safeCurrentRow);
                throw QBEex;
            }
            setVal("Is_QBE_Mode", "N");

            XMLcg = application.commandWriter.addGroup("");

            // A CurrentRow above 0 means the fetch positioned on a row; otherwise the element
            // values are cleared.
            if( Integer.valueOf(LuiString.NVL(getVal("CurrentRow"),"0")) > 0 ){
				if( getType().equals("LIST")){
					gotoCell( null, null, null, true);
					XMLcmd = XMLcg.addCommand( "CurrentRow");
					XMLcmd.addScaParameter( "FormID", getFormID(), null );
					XMLcmd.addScaParameter( "RowNum", getVal("CurrentRow"), null );									
					String curColumn = getVal("CurrentColumn");
					if( LuiString.is_not_null( curColumn)){
						XMLcmd.addScaParameter( "Cell", curColumn, null);
						if( elements.get(curColumn).isEditCell()){
							XMLcmd = XMLcg.addCommand( "Cell" );
							XMLcmd.addScaParameter( "FormID", getFormID(), null);
							XMLcmd.addScaParameter( "Code", curColumn, null);
							XMLcmd.addScaParameter( "Edit", "Y", null);
						}
					}
				}
                // InsideChangeNode is checked so that a requery started from changeNode does not
                // call changeNode on the root form again. CurrentNodeHash is cleared so that
                // changeNode does not skip an unchanged node.
                if( getType().equals( "TREE") && 
                    !application.forms.get(rootFormID).getVal( "InsideChangeNode").equals("Y")){
                    application.forms.get(rootFormID).setVal("CurrentNodeHash","");
					application.forms.get(rootFormID).changeNode(
						getFormID() + "#" + getVal("CurrentRow"), null, "ROW" , 
                        getFieldsValues().toString(), getFormID(), null );	

					XMLcmd = XMLcg.addCommand( "Node");
					XMLcmd.addScaParameter( "FormID", rootFormID, null );
					XMLcmd.addScaParameter( "Node", getFormID() + "#" + getVal("CurrentRow"),null);
					XMLcmd.addScaParameter( "Selected", "Y",null);
                }
            }
            else{ 
                String parentID = getVal("ParentFormID");
                if(LuiString.is_not_null( parentID )){
                    String parentAction = getVal("CallAction");
                    if(LuiString.is_not_null( parentAction ) && 
                        "AUTO".equals( application.forms.get(parentID).elements.get(parentAction).getProperty("ROLE") )){
                        if( LuiString.is_not_null(getNonCompValue("ADD_INFO")) ){
							XMLcmd = XMLcg.addCommand( "Underside");
							XMLcmd.addScaPar("FormID", getFormID() );
							XMLcmd.addScaPar("Content", "");
						}
                    }
                }               						

                clearElementsValue();
            }
        }
        finally
        {
            // Releases the pooled connection when an exception left lc set before the normal
            // release.
            if( ac.getSessionMode()=='C' ){  
                if( lc != null ){
                    if( lc.CursorisOpen(mainCursor) )
                        lc.CursorClose(mainCursor);					
                    ac.connPool.SetFree(lc);
                }
            }
        }		

        // Details are refreshed only when no action is in progress.
        if( LuiString.is_null( getVal("CurrentAction")))
            checkFrmDetails();	

        setVal("Status","Run");

    }
    
    /**
     * Attaches query column metadata to elements for a chart. A column matched by upper-cased
     * alias is kept unless its element is not an ITEM and pParent is "Form" or equals the
     * element's parent. The cursor is opened only for metadata and always closed, and close errors
     * are ignored.
     */
    public void setColsInfo4Chart( String pParent, LuiDbConn plc, String pQuery, LuiAppProp pProp)
        throws LuiException, SQLException
    {
        Integer c = null;
        try{
            
            c = plc.CursorOpen( pQuery );
            
            ArrayList<ColInfo> cols = plc.CursorGetColsInfo( c );
            for( int i=0; i< cols.size(); i++){
                ColInfo ci = cols.get(i);
                LuiAppElement el = null;
                if( elements.containsKey(ci.alias.toUpperCase())){
                    el = elements.get(ci.alias.toUpperCase());
                    if( (pParent.equals("Form") || el.getParent().equals(pParent)) && !el.getType().equals("ITEM"))
                        el = null;
                }
                if( el != null ){
                    ci.LuiDATATYPE = LuiString.NVL(el.getProperty("DATA_TYPE") , "CHAR");
                    ci.LuiFORMAT = LuiString.NVL(el.getProperty("FORMAT") , "");
                    el.colinfo = ci;
                    el.addProperty("JDBCDataType", ci.columnTypeName);
                }                
            }
        }
        catch( SQLException ex){
            application.msgWriter.sqlError( plc, ex, pProp, pQuery );
        }
        finally {
            if( c != null )
                if( plc.CursorisOpen( c))
                    try{ plc.CursorClose(c); } catch( SQLException e1){}
        }
    }
    
    /**
     * Attaches query column metadata to matching elements: ITEMs, FIELDs, and for a BLANK form its
     * Form-level PARAMs. On a BLANK form an unmatched column becomes a virtual Form PARAM with an
     * empty value.
     */
    public void setColsInfo( LuiDbConn plc, String pQuery, String pPropCode )
        throws LuiException, SQLException
    {
        Integer c = null;
        try{
            
            c = plc.CursorOpen( pQuery );
            
            ArrayList<ColInfo> cols = plc.CursorGetColsInfo( c );
            for( int i=0; i< cols.size(); i++){
                ColInfo ci = cols.get(i);
                LuiAppElement el = null;
                if( elements.containsKey(ci.alias.toUpperCase())){
                    el = elements.get(ci.alias.toUpperCase());
                    if( !el.getType().equals("ITEM") && !el.getType().equals("FIELD")){
                        if( !el.getType().equals("PARAM") || !getType().equals("BLANK") || !el.getParent().equals("Form") )
                            el = null;
                    }
                }
                
                if( el == null && getType().equals("BLANK"))
                {
                    el = addElement(ci.alias.toUpperCase(), "PARAM", null, "Virtual parameter", "Form" );
                    el.addProperty("Value","");
                }
                if( el != null ){
					
                    // A missing DATA_TYPE defaults to CHAR. That type must exist in
                    // dataConverter.LuiDataTypes, or the lookups below fail.
                    ci.LuiDATATYPE = LuiString.NVL(el.getProperty("DATA_TYPE") , "CHAR");
                    ci.LuiFORMAT = LuiString.NVL(el.getProperty("FORMAT") , "");
                    el.colinfo = ci;
                    el.addProperty("JDBCDataType", ci.columnTypeName);
                    
                    // When empty strings map to NULL, only the empty-string symbol is recorded;
                    // otherwise only the null symbol.
                    if( application.dataConverter.LuiDataTypes.get(ci.LuiDATATYPE).emptyStringFromLuiMode.equals("NULL"))
                        {
                            if( LuiString.is_not_null(application.dataConverter.LuiDataTypes.get(ci.LuiDATATYPE).emptyStringSpecialSymbol))
                                el.addProperty("EmptyStringSpecialSymbol", application.dataConverter.LuiDataTypes.get(ci.LuiDATATYPE).emptyStringSpecialSymbol);
                        }else
                            if( LuiString.is_not_null(application.dataConverter.LuiDataTypes.get(ci.LuiDATATYPE).nullSpecialSymbol))
                                el.addProperty("NullSpecialSymbol", application.dataConverter.LuiDataTypes.get(ci.LuiDATATYPE).nullSpecialSymbol);
                }
            }
        }
        catch( SQLException ex){
            application.msgWriter.sqlError( plc, ex, properties.get(pPropCode), pQuery );
        }
        finally {
            if( c != null )
                if( plc.CursorisOpen( c))
                    try{ plc.CursorClose(c); } catch( SQLException e1){}
        }
    }

	public void buttonPressed( String pCode) 
		throws LuiException, SQLException
	{
		application.changeSCN("ButtonPressed");
		
		runAction( pCode );
        application.checkDetails("");        	
	}
	
	/**
	 * Checks or unchecks a tree node in context form pContextID. A MENU form checks only that menu
	 * element. Other forms apply pContext, check the row by its unique key, clear their ITEM
	 * values again and switch to multi selection.
	 */
	public void checkNode( String pNode , String pState, String pContext, String pContextID, String pIsCheck  )
		throws LuiException, SQLException
	{
		application.changeSCN("CheckNode");
		
		setVal("CurrentNodeHash","");
		application.setVal( "FormID", pContextID );		
		if( application.forms.containsKey( pContextID )){
			LuiAppForm frm = application.forms.get( pContextID );	

         	if( frm.getType().equals("MENU")){            
				frm.setProperty("CurrentMenuItem","");
				LuiCollection_2 mic = new LuiCollection_2("");	
				mic.Add_Element( pNode, frm.findAndMute( pNode).getProperty("ACTIVE"));
				frm.checkRow( pIsCheck, mic );
				frm.checkFrmDetails();
				return;
			}

			frm.setVal( "CurrentRow", "");
			frm.setContext4Node( new LuiCollection_2(pContext), "");
				
			frm.checkRow(pIsCheck, frm.getUK());
			frm.setContext4Node( new LuiCollection_2(""), pContextID);
				
			frm.setVal("CurrentRow","");
			frm.setProperty("SelectionMode","Multi");				
		}
		
	}

	/**
	 * Moves the tree selection to pNode. The node is identified by a hash of context plus node,
	 * and an unchanged hash skips all work except the menu handling.
	 */
	public void changeNode( String pNode , String pState, String pNType, String pContext, String pContextID, String pChildsContextID  )
		throws LuiException, SQLException
	{
		application.changeSCN("ChangeNode");
		
		String OldWorkID = getVal( "ContextForkID");
		String OldNodeHash = getVal( "CurrentNodeHash");
		String NewNodeHash = String.valueOf( (pContext.toString() + " " + pNode).hashCode() );
        LuiAppForm oldfrm = null;
        LuiAppForm ctxfrm = null;
            
        LuiCollection_2 ContextColl = new LuiCollection_2(pContext);
		// InsideChangeNode is set when the context form changes, so that its requery does not call
		// back into changeNode.
		if( !OldWorkID.equals( pContextID ))
			setVal("InsideChangeNode","Y");

		try {
		application.setVal( "FormID", pContextID );
		if( LuiString.is_not_null(pContextID) && application.forms.containsKey( pContextID )){
			ctxfrm = application.forms.get( pContextID );
            
			if( ctxfrm.getType().equals("MENU")){            
				ctxfrm.setProperty("CurrentMenuItem",pNode);
				ctxfrm.setProperty("CurrentMenuItemContext", pContext );
				ctxfrm.clearChecking();
				LuiCollection_2 mic = new LuiCollection_2("");
				if( ctxfrm.elements.containsKey( pNode ) ){
					mic.Add_Element( pNode, ctxfrm.elements.get( pNode).getProperty("ACTIVE"));
					ctxfrm.checkRow( "Y", mic );
				}
			}
		}		

        if( ! LuiString.NVL(OldNodeHash,"!").equals(LuiString.NVL(NewNodeHash,"!")) ){

			setVal( "CurrentNodeHash", NewNodeHash );
        
			if( LuiString.is_not_null(OldWorkID) && application.forms.containsKey( OldWorkID )){
				oldfrm = application.forms.get( OldWorkID );
                String opn = oldfrm.getVal("ParentNode");
                String cpn = "";
				if( ctxfrm!=null ) cpn = ctxfrm.getVal("ParentNode");
                // The old form's details are closed only when its ParentNode differs from the new
                // one. The different null defaults ("*" and "+") mean two empty parents still
                // count as different.
                if( !LuiString.NVL( opn, "*").equals(LuiString.NVL(cpn,"+")) )					
					oldfrm.closeDetails( "N");
                    
                if( !oldfrm.getType().equals("MENU") ){
                    oldfrm.setVal("CurrentRow","");
                    oldfrm.clearChecking();
                    oldfrm.setProperty("SelectionMode","Single");
                }
            }

			if( ctxfrm!=null ){			
				if( !ctxfrm.getType().equals("MENU"))
				{
                    ctxfrm.clearChecking();
					ctxfrm.setProperty("SelectionMode","Single");
				}
				ctxfrm.setVal("CurrentNodeType",pNType);
			}

			setVal("ContextForkID","");
			
			if( LuiString.is_not_null( pNode ) ){
				// Node names have the form formID#row, as built in requery; the row number is
				// taken from them, keeping digits only.
				String NewRowNum = LuiString.Extract_Word( pNode, 1 );
				NewRowNum = LuiString.Extract_Word( NewRowNum, -1, "#");
				NewRowNum = LuiString.Filter( NewRowNum, "0123456789" );
                
                if( ctxfrm!=null ){
                
                    ctxfrm.setContext4Node( ContextColl, pChildsContextID );
                    

                    if( LuiString.is_not_null(NewRowNum) ){
                        ctxfrm.setVal( "CurrentRow",  NewRowNum );
                        ctxfrm.checkRow( "Y" , ctxfrm.getUK() );
                        ctxfrm.setVal( "UK", ctxfrm.getUK().toString());

                    }                  
                    
                    // With "Continue" the client drops the node and the context form fetches
                    // further rows.
                    if( LuiString.compareString( pState, "Continue")){
                        LuiClCommandGroup XMLcg = application.commandWriter.addGroup("");
                        LuiClCommand XMLcmd = XMLcg.addCommand("DeleteNode");
                        XMLcmd.addScaPar("FormID", getFormID() );
                        XMLcmd.addScaPar("Node", pNode );
                        
                        ctxfrm.fetchRows();
                        
                    }
                    else if( LuiString.NVL( pNType, "").equals("ROW") && 
                        ( LuiString.NVL( pState, "Collapsed" ).equals("Collapsed") || LuiString.NVL( pState, "Collapsed" ).equals("Leaf") 
                        || LuiString.NVL( pState, "Collapsed" ).equals("Expanded")) ){
                           
                        ctxfrm.checkFrmDetails();
                             	
                        // A ROW node is remembered as the context fork, so that the next node
                        // change can close its details.
                        setVal("ContextForkID",pContextID);
                    } 
                    else {
                        ctxfrm.checkFrmDetails();
                    }
                }
			}				
		}
		} finally {
		// Reset also when an exception is thrown above.
		setVal("InsideChangeNode","");		
		}
	}

	/**
	 * Sets this form's values from pContextStr. When pOpenFormID names a form, that form's
	 * CurrentRow is set to 0 and all its ITEM values are emptied.
	 */
	public void setContext4Node( LuiCollection_2 pContextStr, String pOpenFormID )
            throws LuiException, SQLException
	{
		LuiCollection_2 EmptyContext = new LuiCollection_2("");
		setElementsValues( pContextStr );
		if( LuiString.is_not_null(pOpenFormID) && application.forms.containsKey( pOpenFormID )){
            LuiAppForm ofrm = application.forms.get( pOpenFormID );
            
            ofrm.setVal("CurrentRow", "0");
            
			for( String ofrmelcode : ofrm.elements.keySet()){
				LuiAppElement oel = ofrm.elements.get(ofrmelcode);
				if( oel.getType().equals("ITEM"))
					EmptyContext.Add_Element( ofrmelcode, "");
			}
            
            application.setVal("FormID", pOpenFormID);

            ofrm.setElementsValues( EmptyContext );           
        }        
	}    

	public void gotoCell(String pRowNum, String pColCode,LuiCollection_2 pContext, boolean pFromRequery) throws LuiException, SQLException{
		application.changeSCN("GotoCell");
		String curColumn=getVal("CurrentColumn");
		boolean rowchanged=false;
		int oldRowNum=Integer.valueOf(LuiString.NVL(getVal("CurrentRow"),"0"));
		
		if(pContext!=null&&LuiString.is_not_null(pContext.toString())){
			setElementsValues(pContext);
			setVal("UK",getUK().toString());
		}						

		// pFromRequery forces the selection and underside refresh even when the row number is unchanged.
		// A non-numeric pRowNum throws here.
		if(LuiString.is_not_null(pRowNum)&& Integer.valueOf(pRowNum)!=oldRowNum){
			rowchanged=true;
		}
		if( rowchanged ||  pFromRequery)	{
			if(LuiString.is_not_null(pRowNum)){
				setVal("CurrentRow", pRowNum);
			}
			// Row 0 is the empty row, so the element values are cleared instead of kept from the
			// previous row.
			if( LuiString.is_not_null(pRowNum) && Integer.valueOf(pRowNum)==0){
				clearElementsValue();
			}
			if (!LuiString.NVL(getVal("Is_QBE_Mode"), "N").equals("Y")) { // если
                                                                          // не
                                                                          // QBE
				setUnderside();
				String sm = LuiString.NVL(getProperty("SelectionMode"),	"Single");
				if (sm.equals("Single") || sm.equals("None")) {	// invert checking
					setVal("Inversion", "N");
					// очистили весь множество выбранных строк
					clearChecking();
	
					// добавляем проверку для текущей строки
					int rownum;
					if (LuiString.is_not_null(pRowNum)) {
						rownum = Integer.valueOf(pRowNum);
					} else {
						rownum = oldRowNum;
					}
					if (rownum > 0) { // для пустой строки быть таковым не
										// может
						checkRow("Y", getUK());
					}
				}
			}
		}
		if(LuiString.is_not_null(pColCode) && ! LuiString.compareString(pColCode,curColumn)){
			setVal("CurrentColumn",pColCode);
			curColumn=pColCode;
		}
		if(!pFromRequery){
			if( LuiString.is_not_null(curColumn) && 
					!LuiString.NVL(getVal("Is_QBE_Mode"),"N").equals("Y")){
				// CurrentColumn must name an element of this form.
				if( (   elements.get (curColumn)).isEditCell()){
					LuiClCommandGroup XMLcg = application.commandWriter.addGroup("");
					LuiClCommand XMLcmd = XMLcg.addCommand("Cell");
					XMLcmd.addScaParameter("FormID",getFormID(), null);
					XMLcmd.addScaParameter("Code",curColumn, null);
					XMLcmd.addScaParameter ("Edit", "Y", null);
				}
			}
			if (!LuiString.NVL(getVal("Is_QBE_Mode"), "N").equals("Y")) {
				checkFrmDetails();
			}
		}	
	}
	
	//-------------------------------
	public void checkRow(String pNewCheck, LuiCollection_2 pUK){
		// checkRows stores only the rows that differ from the default. With Inversion "N" it holds
		// the checked rows; with "Y" every row counts as checked and it holds the unchecked ones.
		// The value is the Inversion flag in effect when the row was stored. A null UK changes
		// nothing, and an empty UK still resets the computed counters.
		boolean Inv=LuiString.NVL(getVal("Inversion"),"N").equals("Y");
		if(pUK!=null){
			if(!pUK.isEmpty()){
				if((Inv && pNewCheck.equals("Y")) ||
						(!Inv && pNewCheck.equals("N"))){
					checkRows.remove(pUK);
				} else {
					checkRows.put(pUK,Inv);
				}
			}
			// The selection-derived properties are cleared so they recompute from checkRows.
			if(properties.containsKey("CountSelected")){
				properties.get("CountSelected").clearComputedValue(false);
			}
			if(properties.containsKey("ItemsSelectedJSON")){
				properties.get("ItemsSelectedJSON").clearComputedValue(false);
			}
			if(properties.containsKey("RowsSelectedJSON")){
				properties.get("RowsSelectedJSON").clearComputedValue(false);
			}
		}	
	}
	public void clearChecking() throws LuiException, SQLException{
		//очистили весь множество выбранных строк
		checkRows.clear();
		if(properties.containsKey("CountSelected")){
			(properties.get("CountSelected")).clearComputedValue(false);
		}
		if(properties.containsKey("ItemsSelectedJSON")){
			(properties.get("ItemsSelectedJSON")).clearComputedValue(false);
		}
		if(properties.containsKey("RowsSelectedJSON")){
			(properties.get("RowsSelectedJSON")).clearComputedValue(false);
		}
	}
	
	//-------------------------------------------------
	public void setUnderside() throws LuiException, SQLException{
		if(LuiString.is_not_null(getNonCompValue("ADD_INFO"))){
			if((getVal("Is_QBE_Mode").equals("Y") || 
					LuiString.NVL(getVal("CurrentRow"),"0").equals("0")) &&
					properties.get("ADD_INFO").recalculate!=null){
				properties.get("ADD_INFO").setCurrentValue(null);
			}
			if(properties.get("ADD_INFO").changed()){
				String NewValue=LuiString.NVL((properties.get("ADD_INFO")).getComputedProperty());
				LuiClCommandGroup XMLcg = application.commandWriter.addGroup("");
				LuiClCommand XMLcmd = XMLcg.addCommand("Underside");
				XMLcmd.addScaPar("FormID",getFormID());
				NewValue=LuiString.LTrim(NewValue,"\n");
				NewValue=LuiString.RTrim(NewValue,"\n");
				// The replace runs twice, so a run of up to four newlines becomes one. "\n\n\n\n"
				// becomes "\n\n" and then "\n", but five newlines still leave two.
				NewValue=NewValue.replace("\n\n","\n");
				NewValue=NewValue.replace("\n\n","\n");
				XMLcmd.addScaPar("Content",NewValue);
			}
		}
	}
	public void fetchRows() throws LuiException, SQLException{
		if(getVal("IsLastPage").equals("Y")){
			return;
		}
		String queryText=LuiParser.reMask(getVal("MainQuery"));
		if(LuiString.is_null(queryText)){
			return;
		}
		String ChangingNode=null, PrevNode=null;

		// PORTION defaults to 32 rows per call.
		Integer pageSize=LuiString.String2Integer(getProperty("PORTION"), 32);
		Integer mainCursor=null;
		int fetchedRows=Integer.valueOf(LuiString.NVL(getVal("FetchedRows"),"0"));
		int prefRow=Integer.valueOf(LuiString.NVL(getVal("PrefferedRow"),"0"));
		String prefUK=getVal("UK");
	
		LuiCollection_2 finalRowContext=getFieldsValues();
		int finalRowNum=Integer.valueOf(LuiString.NVL(getVal("CurrentRow"),"0"));
		boolean Inv=LuiString.NVL(getVal("Inversion"),"N").equals("Y");
		String rootFormID=LuiString.NVL(getVal("RootFormID"),getFormID());
		
		int i;
		int n;
		String colCode;
		LuiAppElement el;
		String valBuffer;
		if(getType().equals("LIST") && LuiString.is_null(prefUK)){
			setVal("UK",getUK().toString());
		}

		////////////////////////////////////////
		//вычитываем страницу строк
		////////////////////////////////////////
		LuiAppConn ac=application.userDbConnections.get(getProperty("Connection"));
		LuiDbConn lc=null;//ниже берется из пула или из сессии
		try{
			// In session mode 'C' each call takes a pooled connection and reopens the query,
			// skipped past fetchedRows by the offset clause. In the other mode the cursor stays
			// open on the session connection between calls, and its id is kept in MainCursor.
			if (ac.getSessionMode()=='C') {
				lc=ac.connPool.GetFree(this.application.NLS.currentLang.locale, this.application.NLS.currentLang.code, this.application.code, this.application.getLuiSessionID(), this.application.getAppUser());
				queryText=lc.setOffsetClause(queryText, "off$set", getProperty("QUERY_HINT") , fetchedRows);
				// When the user pool is the metadata pool, the connection is returned while the
				// log record is written and taken again at 198.
				if( this.application.metaConnPool==ac.connPool){
					ac.connPool.SetFree(lc);
					lc=null;
				}		
				if(fetchedRows>0){
					application.log.addRecord("MAIN_QUERY",application.NLS.NLS("RUS:Выполнение основного запроса;ENG:Main query;") +
							"\n (" + application.NLS.NLS("RUS:Очередная порция строк;ENG:Next rows set;")+ ")",queryText ,getFormID());

				}else{
					application.log.addRecord("MAIN_QUERY",application.NLS.NLS("RUS:Выполнение основного запроса;ENG:Main query;") +
							"\n (" + application.NLS.NLS("RUS:Первая порция строк;ENG:First rows set;") + ")",
							queryText ,getFormID());
				}
				if( lc==null){// released above when the pool is the meta pool
					lc=ac.connPool.GetFree(this.application.NLS.currentLang.locale, this.application.NLS.currentLang.code, this.application.code, this.application.getLuiSessionID(), this.application.getAppUser());
				}
				mainCursor=lc.CursorOpen(queryText);
			}else{ 
				lc=ac.currentConnection; 
				mainCursor=Integer.valueOf(getVal("MainCursor"));
			}
			if(lc==null){
				this.application.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!");
			}
			ArrayList<ColInfo> colList=lc.CursorGetColsInfo(mainCursor);
			int colsN=lc.CursorGetCols(mainCursor);
			colCode="";
			LuiClCommandGroup XMLcg = application.commandWriter.addGroup("FechRows");
			XMLcg.addParameter("FormID",rootFormID);
			if(getType().equals("TREE")){
				XMLcg.addParameter("ParentNode",getVal("ParentNode"));
				XMLcg.addParameter("Type","ROW");
				XMLcg.addParameter("ContextID",getFormID());
			}

			for(i=1;i<=pageSize;i++){
				if(lc.CursorNextRow(mainCursor)){
					fetchedRows++;
					setVal("FetchedRows",String.valueOf(fetchedRows));
					// CurrentRow follows each fetched row while its values are being set.
					setVal("CurrentRow",String.valueOf(fetchedRows));
					LuiCollection_2 CTX=new LuiCollection_2("");
					for(n=0;n<colsN;n++){
						colCode=(colList.get(n)).alias;
						if(elements.containsKey(colCode)){
							el=elements.get(colCode);
							String ldt=el.getProperty("DATA_TYPE");
							// RICHTEXT columns are never read from the row and always start as
							// null.
							if(ldt.equals("RICHTEXT")){
								valBuffer=null;
							}else{
								valBuffer= lc.CursorGetRow(mainCursor).get(n) ;
							}
							
							// The type's special symbols stand in for a database null in
							// EMPTY_STRING mode and for an empty string in NULL mode, so both
							// reach the element as distinct values.
							if ((valBuffer == null)
									&& ("EMPTY_STRING".equals(application.dataConverter.LuiDataTypes.get(ldt).emptyStringFromLuiMode))
									&& 	(LuiString.is_not_null(application.dataConverter.LuiDataTypes.get(ldt).nullSpecialSymbol))
													) {
								valBuffer =application.dataConverter.LuiDataTypes.get(ldt).nullSpecialSymbol;
							}
							if (("".equals(valBuffer))
									&& ("NULL".equals(application.dataConverter.LuiDataTypes.get(ldt).emptyStringFromLuiMode))
									&&	(LuiString.is_not_null(application.dataConverter.LuiDataTypes.get(ldt).emptyStringSpecialSymbol))	) {
								valBuffer =application.dataConverter.LuiDataTypes.get(ldt).emptyStringSpecialSymbol ;
							}
							if(LuiString.NVL(el.getProperty("Read"),"Y").equals("Y")){
								el.setValue(valBuffer,false,"",false);
								if(getType().equals("TREE")){
									CTX.Add_Element(colCode, valBuffer);
								}								
							}
						}
					}
					if(getType().equals("LIST")){
						// Unless a preferred row is found, the first LIST row becomes current.
						if(fetchedRows==1){
							finalRowNum=1;
							finalRowContext=getFieldsValues();
						}
						LuiClCommand XMLcmd = XMLcg.addCommand("AddRow");
						// In Multi mode with inversion, rows default to checked. SPECIAL_ROWS "N"
						// records the row as an unchecked exception; otherwise the client is told
						// it is checked. Without inversion, SPECIAL_ROWS "Y" both records and
						// shows the row as checked.
						if(getProperty("SelectionMode").equals("Multi")){
							if(Inv){
								if(getProperty("SPECIAL_ROWS").equals("N")){
									checkRow("N",getUK());
								}else{
									XMLcmd.addScaParameter("Check","Y","");
								} 
							} else {
								if(getProperty("SPECIAL_ROWS").equals("Y")){
									checkRow("Y",getUK());
									XMLcmd.addScaParameter("Check","Y","");
								}
							}
						}						
						for(n=0;n<colsN;n++){
							colCode=(colList.get(n)).alias;
							if(elements.containsKey(colCode)){
								el=elements.get(colCode);
								if(LuiString.NVL(el.getProperty("Read"),"Y").equals("Y")){
									XMLcmd = XMLcg.addCommand("Cell");
									XMLcmd.addScaParameter("Code",colCode,"");
									valBuffer=el.getProperty("Value");//вычитываем обратно, а не используем valBuffer
									if(LuiString.is_not_null(valBuffer)){
										XMLcmd.addScaParameter("Show",	valBuffer, null);
									}
									valBuffer=el.getNonCompValue("VISUALIZATION");
									if(LuiString.is_not_null(valBuffer)){
										XMLcmd.addScaParameter("Style", el.getProperty("VISUALIZATION"), null);
									}
									valBuffer=el.getNonCompValue("MAKEUP");
									if(LuiString.is_not_null(valBuffer)){
										XMLcmd.addScaParameter("MakeUp",LuiString.RTrim(el.getProperty("MAKEUP"),"\n"), null);
									}
									if(el.properties.get("HINT").recalculate!=null){
										XMLcmd.addScaParameter("Hint",el.getProperty("HINT"), "\n");
									}
									if(LuiString.is_not_null(el.getProperty("LocBut"))){
										LuiCollection_2 LocBut=new LuiCollection_2(el.getProperty("LocBut"));
										String Buttons="";
										for (String locEl: LocBut.keySet()){
											String LocIcon=elements.get(locEl).getProperty("ICON");
											if(LuiString.is_not_null(LocIcon)){
												Buttons+=LocIcon+":"+elements.get(locEl).getProperty("EXPLANATION")+";";
											}
										}
										XMLcmd.addScaParameter("Buttons",Buttons, null);
									} 
								}
							}
						}
					}
					if(getType().equals("TREE")){
						LuiClCommand XMLcmd = XMLcg.addCommand("Node");
						XMLcmd.addScaParameter("Node",getFormID()+"#"+String.valueOf(fetchedRows), null);//пока уникальный ключ = формаИД#счетчик
						String State=LuiString.NVL(getProperty("NODE_STATE"),"Leaf");
						XMLcmd.addScaParameter("Label",	getProperty("NODE_TEXT"), null);
						XMLcmd.addScaParameter("Icon", getProperty("NODE_ICON"), null);
						XMLcmd.addScaParameter("Style", getProperty("NODE_VISUALIZATION"), null);
						XMLcmd.addScaPar("Hint", getProperty("ADD_INFO"));
						// Without NODE_STATE, a node is expandable only if the form has an active
						// LIST action outside the menus. A ROLE containing ALLEXPAND makes it
						// expand on its own.
						if(LuiString.is_null(getProperty("NODE_STATE"))){
							for (String elcode: elements.keySet()){
								el=elements.get(elcode);
								if(el.getType().equals("ACTION") && 
										!(LuiString.like(elcode,"SYSMENU$%") ||
												LuiString.like(elcode,"COLMENU$%")||
												LuiString.like(elcode,"CELLMENU$%") ) &&
										el.getProperty("ACTIVE").equals("EXIST") &&
										el.getProperty("COMMAND_TYPE").equals("LIST") ){
										State="Collapsed";
										if(LuiString.like(el.getProperty("ROLE"),"%ALLEXPAND%")){
											State="AutoExpand";
										}
										break;
								}
							}
						}
						XMLcmd.addScaParameter("State", State, null);
						XMLcmd.addScaParameter("Context", CTX.toString(), null);
						
						String CurrentLevel=null;
						if(CTX.containsKey("LEVEL")){
							CurrentLevel=CTX.Get_Element("LEVEL");
						}
						ChangingNode=null;
						if(LuiString.is_not_null(CurrentLevel)){
							// NodeLevels maps a level to its parent node id. The walk keeps the
							// parent of the highest recorded level not above LEVEL. For example,
							// with levels 1 and 2 recorded and row 5 at LEVEL 2, the parent is the
							// level-2 entry, and F#5 is recorded as the parent for level 3.
							LuiCollection_2 Levels2Parents= new LuiCollection_2(getVal("NodeLevels")); 
							LuiCollection_2 NewLevels2Parents= new LuiCollection_2(""); 
							String CurrentParent=getVal("ParentNode");
							for (String Level: Levels2Parents.keySet()) { 
								if(Integer.valueOf(Level)>Integer.valueOf(CurrentLevel)){
									break;
								}
								CurrentParent=Levels2Parents.get(Level);
								NewLevels2Parents.Add_Element(Level, CurrentParent);
							}
							// When the previous non-leaf node turns out to be this row's parent, a
							// second Node command for it is sent after this row.
							if(PrevNode!=null &&  PrevNode.equals(CurrentParent)){
								ChangingNode=PrevNode;
							}
							NewLevels2Parents.Add_Element(CurrentLevel, CurrentParent);
							PrevNode=getFormID()+"#"+fetchedRows;
							NewLevels2Parents.Add_Element(String.valueOf(Integer.valueOf(CurrentLevel)+1), PrevNode);
							if(State.equals("Leaf")){
								PrevNode=null;
							}
							setVal("NodeLevels",NewLevels2Parents.toString());
							XMLcmd.addScaParameter("ParentNode",CurrentParent, "\n");
						}
					}									
					// Matching the UK saved before the fetch makes that row the one restored as
					// current, even when it lands on a later row number.
					if(getUK().toString().equals(prefUK)){
						prefRow=fetchedRows;
					}
					if(fetchedRows==prefRow){
						finalRowNum=prefRow;
						finalRowContext=getFieldsValues();
					}
					if( LuiString.is_not_null(ChangingNode)){
						LuiClCommand XMLcmd2 = XMLcg.addCommand("Node");
						XMLcmd2.addScaParameter("Node",	ChangingNode, null);
						XMLcmd2.addScaParameter("State", "Leaf", null);
					}
				}else{
					setVal("IsLastPage","Y");
						lc.CursorClose(mainCursor);
						mainCursor=null;
						setVal("MainCursor","");
					if(getType().equals("LIST")){
						LuiClCommand XMLcmd = XMLcg.addCommand("Grid");
						XMLcmd.addScaParameter("FormID",getFormID(),"");
						XMLcmd.addScaParameter("IsLast","Y","");
						if(getVal("TotalStatus").equals("Enable")){
							XMLcmd = XMLcg.addCommand("Event");
							XMLcmd.addScaParameter("EventCode","GetTotal","");
							XMLcmd.addScaParameter("MS","1","");
							XMLcmd.addScaParameter("Params","FormID:"+getFormID()+";","");
						}
					}
					break;
				}
			}// i: row loop
			
			// The Continue node carries fetchedRows, so the client can ask for the next portion of
			// this parent.
			if(getType().equals("TREE") && !LuiString.NVL(getVal("IsLastPage"),"Y").equals("Y")){
				LuiClCommand XMLcmd = XMLcg.addCommand("Node");
				XMLcmd.addScaParameter("Node",getFormID()+"#Continue", null);
				XMLcmd.addScaParameter("ParentNode",getVal("ParentNode"), null);
				XMLcmd.addScaParameter("Type","CONTINUE", null);
				XMLcmd.addScaParameter("Label","...", null);
				XMLcmd.addScaParameter("State", "Continue", null);
				XMLcmd.addScaParameter("Context", String.valueOf(fetchedRows), null);
				XMLcmd.addScaParameter("ContextID", getFormID(), null);
			}	

			// Every fetched row overwrote the element values, so the chosen row's number, values
			// and UK are put back last.
			setVal("CurrentRow",String.valueOf(finalRowNum));
			setVal("PrefferedRow",null);
			setElementsValues(finalRowContext);
			setVal("UK",getUK().toString());
			checkRunTimer();
		}catch (SQLException sqlex) {
    		LuiAppProp p=properties.get("QUERY_TEXT");
    		application.msgWriter.sqlError(lc, sqlex, p, queryText);
      	} finally {
      		// Only mode 'C' closes the cursor and returns the connection here, so the session-mode
      		// cursor survives for the next page.
      		if(lc!=null && ac.getSessionMode()=='C'){  
				if( mainCursor!=null){
					lc.CursorClose(mainCursor);
					mainCursor=null;
					setVal("MainCursor","");
				}
				ac.connPool.SetFree(lc);
			}
      	}
		
	}
	//---------------- 
	public void setElementsValues(LuiCollection_2 pCollection) throws LuiException, SQLException{
		for (String key: pCollection.keySet()){
			if(elements.containsKey(key)){
				elements.get(key).setValue(pCollection.get(key),false,"N",false);	
			}
		}
	}

	public String addOrderBy(LuiDbConn lc, ArrayList<LuiAppElement> pEl4order) throws LuiException, SQLException { 
		
		String retVal = "" ;
		String sort = "";
		String dt="";
		String conv="";
		LuiAppProp p;
		LuiAppElement el;
		
		for (int i = 0; i < pEl4order.size(); i++) {
			if (LuiString.is_not_null(retVal)) {
				retVal += ",";
			}
			String v="";
			el=pEl4order.get(i);
			dt=LuiString.NVL(el.getProperty("DATA_TYPE"));
			v="\""+pEl4order.get(i).getCode()+"\"";//column name
			if("Y".equals(application.dataConverter.LuiDataTypes.get(dt).tl_order_by_clause)){
				conv=application.dataConverter.getConvString(el.colinfo, lc,true);
				if(LuiString.is_not_null(conv)){ 
					// v and f are set on the element before ColumnSQLClause is computed.
					el.addProperty("v", v);
					el.addProperty("f", el.getProperty("FORMAT"));
					p=el.addProperty("ColumnSQLClause", conv);
					conv=p.getComputedProperty();
					v=conv;
				}
			}	
			retVal +=v;	
			sort = pEl4order.get(i).getProperty("SORT").trim();
			// SORT "-..." gives desc and "-0..." adds nulls last. A SORT starting with "0" gives
			// asc nulls first. For SORT "-0" on A and "1" on B the result is ` order by "A" desc
			// nulls last ,"B" asc`.
			if (LuiString.like(sort,"-%")) {
				retVal += " desc";
				if(LuiString.like(sort,"-0%")){
					retVal+=" nulls last ";
				}
			} else {
				retVal += " asc";
				if((LuiString.like(sort,"0%"))){
					retVal+=" nulls first ";
				}
			}
		}
		if (LuiString.is_not_null(retVal)) {
			retVal = " order by " + retVal;
		}
		return retVal;
	}

    public String addWhere(LuiDbConn lc) throws LuiException, SQLException {
        String retVal = "";
        String condition;
        String qberow;
        LuiAppElement el;
        HashMap<String, String> rowQBE;

        condition = "";
        qberow = "";
        int qberows = 0;
        for (String rnqbe : listQBE.keySet()) {
            rowQBE = listQBE.get(rnqbe);
            int predicats_in_row = 0;
            qberow = "";
            for (String ColCode : rowQBE.keySet()) {
                String ColVal = rowQBE.get(ColCode);
                if (LuiString.is_not_null(ColVal)) {
                    el = elements.get(ColCode);
                    condition = el.getSQLCondition(lc, ColVal);

                    if (predicats_in_row > 0) {
                        qberow += " and ";
                    }
                    qberow += condition;
                    predicats_in_row++;
                }
            }
            if (predicats_in_row > 0) {
                if (predicats_in_row > 1) {
                    qberow = "(" + qberow + ")";
                }
                if (qberows > 0) {
                    retVal += " or ";
                }
                retVal += qberow;
                qberows++;
            }
        }

        if (LuiString.is_not_null(retVal)) {
            if (getProperty("QBE_NOT").equals("Y")) {
                retVal = " where not(" + retVal + ")";
                setVal("QBE_Title", LuiString.NVL(application.getProperty("QBE_TITLE"), " - NOT(QBE)"));
            } else {
                retVal = " where " + retVal;
                setVal("QBE_Title", LuiString.NVL(application.getProperty("QBE_TITLE"), " - QBE"));
            }
        } else {
            setVal("QBE_Title", "");
        }
        return retVal;
    }

    public LuiCollection_2 requeryRow(LuiCollection_2 pUK) throws LuiException, SQLException {
        LuiAppConn ac = application.userDbConnections.get(getProperty("Connection"));
        LuiDbConn lc = null;
        Integer cursor = null;
        String ldt = "";

        if (pUK == null) pUK = getUK();
        if (LuiString.is_null(pUK.toString())) pUK = getUK();

        LuiCollection_2 row = new LuiCollection_2("");

        String selectText = "";
        String stmt = "";
        try {
            if (ac.getSessionMode() == 'C') {
                lc = ac.connPool.GetFree(
                        application.NLS.currentLang.locale,
                        application.NLS.currentLang.code,
                        application.code,
                        application.getLuiSessionID(),
                        application.getAppUser());
            } else {
                lc = ac.currentConnection;
            }
            if (lc == null) {
                application.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!");
            }
            for (String ukcolcode : pUK.keySet()) {
                LuiAppElement el = elements.get(ukcolcode);
                String condition = el.getSQLCondition(lc, '=' + pUK.Get_Element(ukcolcode));
                if (LuiString.is_not_null(condition)) {
                    if (LuiString.is_not_null(selectText))
                        selectText += " and ";
                    selectText += condition;
                }
            }
            if (LuiString.is_not_null(selectText)) {
                stmt = "Select /* Requery Current Row of " + getCode() + "*/\n" + makeMainExpression(lc)
                        + "\n From (\n" + makeMainQuery() + ")q1 where " + LuiString.LTrim(selectText, " and");

                application.log.addRecord("ROW_REQUERY"
                        ,application.NLS.NLS("RUS:Перезапрос строки;ENG:Requery for row;")
                        ,stmt
                        ,getFormID());

                cursor = lc.CursorOpen(stmt);
                int cols = lc.CursorGetCols(cursor);
                ArrayList<ColInfo> colsInfo = lc.CursorGetColsInfo(cursor);
                if (lc.CursorNextRow(cursor)) {
                    ArrayList<String> r = lc.CursorGetRow(cursor);
                    for (int i = 0; i < cols; i++) {
                        String valBuffer = r.get(i);
                        if (elements.containsKey(colsInfo.get(i).alias)) {
                            ldt = elements.get(colsInfo.get(i).alias).getProperty("DATA_TYPE");
                            if (valBuffer == null
                                    && "EMPTY_STRING".equals(application.dataConverter.LuiDataTypes.get(ldt).emptyStringFromLuiMode)
                                    && LuiString.is_not_null(application.dataConverter.LuiDataTypes.get(ldt).nullSpecialSymbol))
                                valBuffer = application.dataConverter.LuiDataTypes.get(ldt).nullSpecialSymbol;
                            if ("".equals(valBuffer)
                                    && "NULL".equals(application.dataConverter.LuiDataTypes.get(ldt).emptyStringFromLuiMode)
                                    && LuiString.is_not_null(application.dataConverter.LuiDataTypes.get(ldt).emptyStringSpecialSymbol))
                                valBuffer = application.dataConverter.LuiDataTypes.get(ldt).emptyStringSpecialSymbol;
                        }
                        row.Add_Element(colsInfo.get(i).alias, valBuffer);
                    }
                }
                lc.CursorClose(cursor);
            }
        } catch (SQLException ex) {
            application.msgWriter.write("LUI-00034", "State:" + ex.getSQLState() + "\n" + ex.getLocalizedMessage() + " (" + stmt + ") ",
                    properties.get("QUERY_TEXT").getGenesis4msg());
        } finally {
            if (lc != null) {
                if (cursor != null && lc.CursorisOpen(cursor)) {
                    lc.CursorClose(cursor);
                }
                if (ac.getSessionMode() == 'C') {
                    ac.connPool.SetFree(lc);
                }
            }
        }
        return row;
    }

    public String getParamString(String pActionCode, String pParams) throws LuiException, SQLException {
        int i;
        int j;
        String command;

        LuiCollection_2 parCollection = new LuiCollection_2(pParams);
        LuiAppElement el = elements.get(pActionCode);
        command = el.getProperty("COMMAND");
        if (LuiString.like(command, "%(%:%;%)")) {
            i = command.indexOf("(");
            j = command.indexOf(")");
            String cp = command.substring(i + 1, j);

            LuiCollection_2 cpc =   new LuiCollection_2(cp);
            for (String pk : cpc.keySet()) {
                parCollection.Add_Element(pk, cpc.Get_Element(pk));
            }
        }

        LuiAppElement par;
        for (i = 0; i < elements.size(); i++) {
            par = elSort(i);
            if (par.getType().equals("PARAM") && par.getParent().equals(pActionCode)) {
                String cpar = par.getProperty("NAME");
                if (LuiString.is_not_null(cpar)) {
                    parCollection.Add_Element(cpar, par.getProperty("VALUE"));
                }
            }
        }

        String retVal = parCollection.toString();
        if (LuiString.like(retVal, "%{%}%")) {
            LuiAppProp p = el.properties.get("COMMAND");
            retVal = application.parser.compute(retVal, p);
        }
        return retVal;
    }

    public void exeProc(String pActionCode, String pPropCode) throws LuiException, SQLException {
        int i;
        String curValues;
        String prg;
        boolean b;

        LuiAppElement eli;
        LuiAppElement el = elements.get(pActionCode);
        String actionType = el.getProperty("APPLY_TO");
        curValues = "";
        prg = "";
        b = false;

        String selectionMode = getProperty("SelectionMode");
        if (LuiString.is_not_null(el.getProperty("DATA_TYPE"))) {
            selectionMode = "Single";
        }
        if (selectionMode.equals("Single")) {
            actionType = "N";
        }

        if (actionType.equals("PROGRESS")) {
            for (i = 0; i < elements.size(); i++) {
                eli = elSort(i);
                if (eli.getType().equals("ITEM") && (!eli.getProperty("FOR_UNIQUE_KEY").equals("N"))) {
                    prg = el.getNonCompValue(pPropCode);
                    if (LuiString.like(prg, "%{F:" + eli.getCode() + "}%")) {
                        b = true;
                    }
                    if (LuiString.like(prg, "%{F2SQL:" + eli.getCode() + "}%")) {
                        b = true;
                    }
                    if (LuiString.like(prg, "%{Field:" + eli.getCode() + "}%")) {
                        b = true;
                    }
                    if (LuiString.like(prg, "%{Column:" + eli.getCode() + "}%")) {
                        b = true;
                    }
                    if (LuiString.like(prg, "%{Param:" + eli.getCode() + "}%")) {
                        b = true;
                    }
                    curValues += LuiString.NVL(eli.getProperty("CAPTION"), eli.getCode()) + "={F:" + eli.getCode() + "};";
                }
            }
            if (!b) actionType = "N";
        }

        if (actionType.equals("PROGRESS")) {
            curValues = LuiString.RTrim(curValues, "; ");
            addProperty("ProgressWorkText", curValues);
            LuiCollection_2 tmpVals = getFieldsValues();
            application.log.addRecord("ACTION"
                    ,application.NLS.NLS("RUS:Выполнение программы в;ENG:Execute programm in;")
                                         + " " + pActionCode + "." + pPropCode
                    ,prg
                    ,getFormID()
            );
            exeProgress(pActionCode, pPropCode);
            setElementsValues(tmpVals);
            setVal("Mult", "Y");
        } else {
            LuiAppProp p = el.properties.get(pPropCode);
            String tmpValues = p.getComputedProperty();
            if (LuiString.is_not_null(tmpValues)) {
                application.log.addRecord("ACTION"
                        ,application.NLS.NLS("RUS:Выполнение программы в;ENG:Execute programm in;")
                                             + " " + pActionCode + "." + pPropCode
                        ,tmpValues
                        ,getFormID()
                );
                application.parser.execute(tmpValues, p);
            }
        }
    }

    public void checkAll() throws LuiException, SQLException {
        application.changeSCN("CheckAll");
        setVal("Inversion", "Y");
        clearChecking();
        checkFrmDetails();
    }

    public void unCheckAll() throws LuiException, SQLException {
        application.changeSCN("UnCheckAll");
        setVal("Inversion", "N");
        clearChecking();
        checkFrmDetails();
    }

    public int getCountMarkedRows() throws LuiException, SQLException {
        if (getType().equals("MENU")) {
            return checkRows.size();
        }

        if ("N".equals(LuiString.NVL(getVal("Inversion"), "N"))) {
            return checkRows.size();
        }

        String stmt = "select count(*) from(" + LuiParser.reMask(getVal("MainQuery")) + ")q$count4progress";
        application.log.addRecord("COUNT_QUERY"
                                              ,application.NLS.NLS("RUS:Подсчёт выделенных строк;ENG:Count marked rows;")
                                              ,stmt
                                              ,getFormID());
        ArrayList<String> acstmt = application.getAppConnAndStmt(getProperty("QUERY_TEXT"), "", getFormID());
        LuiAppConn ac = application.userDbConnections.get(acstmt.get(0));
        LuiDbConn lc = null;
        Integer cursor = null;

        int total;
        if (ac.getSessionMode() == 'C') {
            lc = ac.connPool.GetFree(
                    application.NLS.currentLang.locale,
                    application.NLS.currentLang.code,
                    application.code,
                    application.getLuiSessionID(),
                    application.getAppUser());
        } else {
            lc = ac.currentConnection;
        }
        if (lc == null) {
            application.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!");
        }
        try {
            total = Integer.valueOf(lc.getSelectResult(stmt));
            total -= checkRows.size();
        } finally {
            if (lc != null) {
                if (cursor != null && lc.CursorisOpen(cursor)) {
                    lc.CursorClose(cursor);
                }
                if (ac.getSessionMode() == 'C') {
                    ac.connPool.SetFree(lc);
                }
            }
        }
        return total;
    }

    public void exeProgress(String pActioncode, String pPropCode) throws LuiException, SQLException {
        LuiAppElement el = elements.get(pActioncode);

        LuiCollection_2 r;
        Integer total;
        String cmd = "";
        Integer curcnt = 0;

        String title = LuiString.NVL(el.getProperty("EXPLANATION"), el.getProperty("PROMPT"));
        title = LuiString.RemoveIco(title);
        boolean responce;

        if (!"N".equals(LuiString.NVL(getVal("Inversion"), "N"))) {
            // Inverted selection: walk the whole query and skip the rows that are marked
            total = checkRows.size();
            responce = application.progressBar.startProgress(title,
                    "Y",
                    curcnt.toString() + "/?????",
                    application.NLS.NLS("RUS:Подсчёт количества строк;ENG:Count the number of rows;"),
                    total,
                    curcnt);
            if (!responce) {
                application.progressBar.stopProgress();
                application.actionBreak();
                return;
            }

            total = Integer.valueOf(getProperty("CountSelected"));
            ArrayList<String> acstmt = application.getAppConnAndStmt(getProperty("QUERY_TEXT"), "", getFormID());
            LuiAppConn ac = application.userDbConnections.get(acstmt.get(0));
            LuiDbConn lc = null;
            Integer cursor = null;

            if (ac.getSessionMode() == 'C') {
                lc = ac.connPool.GetFree(
                        application.NLS.currentLang.locale,
                        application.NLS.currentLang.code,
                        application.code,
                        application.getLuiSessionID(),
                        application.getAppUser());
            } else {
                lc = ac.currentConnection;
            }
            if (lc == null) {
                application.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!");
            }

            try {
                String stmt = LuiParser.reMask(getVal("MainQuery"));

                cursor = lc.CursorOpen(stmt);
                ArrayList<ColInfo> ColsInfo = lc.CursorGetColsInfo(cursor);
                while (lc.CursorNextRow(cursor)) {
                    LuiCollection_2 valcol = new LuiCollection_2("");
                    String ec;
                    ArrayList<String> row = lc.CursorGetRow(cursor);
                    for (int i = 0; i < ColsInfo.size(); i++) {
                        ec = ColsInfo.get(i).alias;
                        valcol.Add_Element(ec, row.get(i));
                    }
                    setElementsValues(valcol);

                    LuiCollection_2 uk = getUK();
                    if (!checkRows.containsKey(uk)) {
                        curcnt++;
                        addProperty("ProcessingRowNumber", String.valueOf(curcnt));
                        LuiAppProp p = el.properties.get(pPropCode);
                        cmd = p.getComputedProperty();
                        if (LuiString.is_not_null(cmd)) {
                            application.parser.execute(cmd, p);
                        }
                        responce = application.progressBar.continueProgress(title,
                                "Y",
                                curcnt.toString() + "/" + total.toString(),
                                getProperty("ProgressWorkText"),
                                total,
                                curcnt);
                        if (!responce) {
                            application.progressBar.stopProgress();
                            application.actionBreak();
                            return;
                        }
                    }
                }
                application.progressBar.stopProgress();
            } finally {
                if (lc != null) {
                    if (cursor != null && lc.CursorisOpen(cursor)) {
                        lc.CursorClose(cursor);
                    }
                    if (ac.getSessionMode() == 'C') {
                        ac.connPool.SetFree(lc);
                    }
                }
            }
        } else {
            total = checkRows.size();
            responce = application.progressBar.startProgress(title,
                    "Y",
                    curcnt.toString() + "/" + total.toString(),
                    "",
                    total,
                    curcnt);
            if (!responce) {
                application.progressBar.stopProgress();
                application.actionBreak();
                return;
            }
            for (LuiCollection_2 k : checkRows.keySet()) {
                r = k;
                curcnt++;
                addProperty("ProcessingRowNumber", String.valueOf(curcnt));
                setElementsValues(r);
                LuiAppProp p = el.properties.get(pPropCode);
                cmd = p.getComputedProperty();
                if (LuiString.is_not_null(cmd)) {
                    application.parser.execute(cmd, p);
                }
                responce = application.progressBar.continueProgress(title,
                        "Y",
                        curcnt.toString() + "/" + total.toString(),
                        getProperty("ProgressWorkText"),
                        total,
                        curcnt);
                if (!responce) {
                    application.progressBar.stopProgress();
                    application.actionBreak();
                    return;
                }
            }
            application.progressBar.stopProgress();
        }
    }

    public void changeMode() throws LuiException, SQLException {
        application.changeSCN("ChangeMode");
        String currentMode = getProperty("SelectionMode");

        LuiClCommandGroup XMLcg = application.commandWriter.addGroup("ChangeMode");
        LuiClCommand XMLcmd = XMLcg.addCommand("Grid");
        XMLcmd.addScaPar("FormID", this.getFormID());

        if (LuiString.compareString(currentMode, "Multi")) {
            this.setProperty("SelectionMode", "Single");
            setVal("Inversion", "N");
            clearChecking();

            if (Integer.valueOf(LuiString.NVL(getVal("CurrentRow"), "0")) > 0)
                checkRow("Y", getUK());
        }

        if (LuiString.compareString(currentMode, "Single")) {
            this.setProperty("SelectionMode", "Multi");
            clearChecking();
        }
        addCommandParam(XMLcmd, null, "SelectionMode", "SelectionMode", true);
        checkFrmDetails();
    }

    public boolean isNoSelectedRows() throws LuiException, SQLException {
        if (getVal("Inversion").equals("Y")) {
            // Before the last page is fetched, more rows may exist, so the selection is never
            // treated as empty.
            if (getVal("IsLastPage").equals("N")) return false;
            // In inversion mode checkRows holds the rows left out of the selection, so nothing is
            // selected when every fetched row is in it. For example, 50 fetched rows with 50
            // entries gives 0. Missing FetchedRows counts as 0.
            Integer cnt = Integer.valueOf(LuiString.NVL(getVal("FetchedRows"), "0")) - checkRows.size();
            return (cnt == 0);
        } else {
            getProperty("CountSelected");
            Integer cnt = Integer.valueOf(LuiString.NVL(getProperty("CountSelected"), "0"));
            return (cnt == 0);
        }
    }

    public String makeMainExpression4ChartDimension(String pDimCode, LuiDbConn lc) throws LuiException, SQLException {
        //формирует выражение с полями, которые относятся к pDimCode размерности, используется при формировании графиков по размерностям

        String clause = "";
        LuiAppElement el;
        int cnt = 0;
        for(int i=0; i < elements.size(); i++) {
            el = elSort(i);
            // Only elements under pDimCode that have a column alias are included. The list is
            // comma-separated and in elSort order.
            if (el.getParent().equals(pDimCode) && el.colinfo != null && el.colinfo.alias != null) {
                if (cnt > 0) {
                    clause += ",";
                }
                ++cnt;
                clause += application.dataConverter.getColumnSelectClause(el, lc);
            }

        }
        return clause+" ";
    }

    public String makeMainExpression4Chart(LuiDbConn lc,String pParent, LuiAppProp pProp) throws LuiException, SQLException {
        //формирует выражение для основного запроса на основании списка полей формы
        String clause = "";
        LuiAppElement el;
        int cnt = 0;

        for(int i=0; i < elements.size(); i++) {
            el = elSort(i);

            //вывод всех полей или только для указанной подгруппы
            if ((pParent.equals("Form") || el.getParent().equals(pParent)) && el.colinfo != null && el.colinfo.alias != null) {
                if (cnt > 0) {
                    clause += ",";
                }
                ++cnt;
                clause += application.dataConverter.getColumnSelectClause(el, lc);
            }

        }
        return clause;
    }

    public String makeMainExpression(LuiDbConn lc) throws LuiException, SQLException {
        //формирует выражение для основного запроса на основании списка полей формы
        String clause = "";
        LuiAppElement el;
        int cnt = 0;
        for(int i=0; i < elements.size(); i++) {
            el = elSort(i);
            // Every element with a column alias is included. With none, the result is a single
            // space.
            if (el.colinfo != null && el.colinfo.alias != null) {
                if (cnt > 0) {
                    clause += ",";
                }
                ++cnt;
                clause += application.dataConverter.getColumnSelectClause(el, lc);
            }

        }
        return clause+" ";
    }

    public String makeMainQuery() throws LuiException, SQLException {
        // список полей ITEM подставляется вместо "*" в "select *" текста запроса формы
        String query = " ";

        LuiAppElement el;
        int cnt = 0;

        for(int i=0; i < elements.size(); i++) {
            el = elSort(i);
            if (el.getType().equals("ITEM")) {
                if (cnt > 0) {query += "  ,";}

                // An ITEM with no DEFINITION still gets its column, as a literal null, so the
                // column codes always match the ITEM list.
                query += LuiString.NVL(el.getProperty("DEFINITION"),"null")+" \""+el.getCode()+"\" \n";

                ++cnt;
            }
        }

        ArrayList<String> acStmt = application.getAppConnAndStmt(getProperty("QUERY_TEXT"), "", getFormID());
        String qt = acStmt.get(1);
        setProperty("Connection",acStmt.get(0));

        try {
            Pattern pattern = Pattern.compile("select([\\n ]+\\*[\\n ]+)", Pattern.CASE_INSENSITIVE+Pattern.MULTILINE);
            Matcher M = pattern.matcher(qt);
            if (M.find()) {
                // Group 1 holds the star with the whitespace around it. For example, "select *
                // from t" becomes "select" + " A_DEF \"A\" \n" + "from t". Only the first match is
                // replaced.
                query = qt.substring(0,M.start(1)) + query + qt.substring(M.end(1));
            }
        } catch (Exception ex) {
            // Used only when the regex fails. A star followed by a newline is turned into " * "
            // first, so the plain replace can find it.
            qt = qt.replace(" *\n"," * ");
            query = qt.replace(" * ",query);
        }
        return query;
    }

    public void getTotal() throws LuiException, SQLException {

        application.changeSCN("GetTotal");
        String queryText = "";

        setVal("TotalStatus","Executed");
        for (int i=0; i < elements.size(); i++) {
            LuiAppElement el = elSort(i);
            if (el.getType().equals("ITEM")) {
                String totalExpr = el.getProperty("TOTAL");
                if (LuiString.is_not_null(totalExpr)) {
                    String _format = el.getProperty("FORMAT");
                    if (LuiString.is_not_null(_format)) {
                        // A FORMAT makes the total come back as text formatted by to_char.
                        totalExpr = "to_char("+totalExpr+",'"+_format+"')";
                    }
                    queryText += ", "+totalExpr+" \""+el.getCode()+"\" \n";
                }
            }
        }

        if (LuiString.is_not_null(queryText)) {
            // Each total is prefixed with ", ", so only the leading comma is stripped.
            queryText = LuiString.LTrim(queryText, ",");
            // makeMainQuery must run before the Connection property is read below, because it
            // stores the connection code of the query text in that property.
            queryText = "select /*Total Row*/\n"+queryText+" from (\n"+ makeMainQuery() +"\n)q$total ";
            LuiDbConn lc = null;
            String accode = getProperty("Connection");
            // With no known connection the totals are silently skipped, although TotalStatus is
            // already set.
            if (LuiString.is_null(accode)) return;
            if (!application.userDbConnections.containsKey(accode)) return;
            LuiAppConn ac = application.userDbConnections.get(accode);
            try {
                if (ac.getSessionMode() == 'C') {
                    lc = ac.connPool.GetFree(application.NLS.currentLang.locale, application.NLS.currentLang.code, application.code, application.getLuiSessionID(), application.getAppUser());
                } else {
                    lc = ac.currentConnection;
                }
                queryText += addWhere(lc);
                application.log.addRecord("TOTALS_QUERY", application.NLS.NLS("RUS:Запрос итогов;ENG:Totals query;"), queryText, getFormID());
                HashMap<String, String> tot = lc.getSelectFirstRowValMap(queryText);
                if (tot != null) {
                    LuiClCommandGroup XMLcg = application.commandWriter.addGroup("ListTotal");
                    XMLcg.addParameter("FormID", getFormID());
                    // Only the first row is read. Each returned column becomes one TotalCell named
                    // by its quoted code.
                    for (String key: tot.keySet()) {
                        LuiClCommand XMLcmd = XMLcg.addCommand("TotalCell");
                        XMLcmd.addScaParameter("Code", key, "");
                        XMLcmd.addScaParameter("Show", tot.get(key), "");
                    }
                }
            } catch (SQLException ex) {
                application.msgWriter.sqlError(lc, ex, this.properties.get("QUERY_TEXT"), queryText);
            } finally {
                // Pooled connections are borrowed for this call and always returned. A session
                // connection stays with the session.
                if (ac.getSessionMode() == 'C') ac.connPool.SetFree(lc);
            }
        }
    }

    public void locking(boolean isGenEx, String pLock) throws LuiException, SQLException {
        ArrayList<ColInfo> ukcf = new ArrayList<ColInfo>();
        String stmt = "";
        if(!getVal("IsNeedLock").equals("Y")) {
            setVal("IsNeedLock","");
            return;    // "блокировать не нужно !!!"
        }
        LuiDbConn c = null;
        LuiAppConn appcon = null;
        String appcon_code = getProperty("Connection");
        if (application.userDbConnections.containsKey(appcon_code)) {appcon = application.userDbConnections.get(appcon_code);}
        if (appcon == null) {
            // With no connection of its own, the form uses the first connection other than LUI$ in
            // key iteration order.
            for (String acc : application.userDbConnections.keySet()) {// берем первое соединение, кроме LUI$
                if (!"LUI$".equals(acc)) {
                    appcon = application.userDbConnections.get(acc);
                    break;
                }
            }
        }
        if (appcon == null) {
            setVal("IsNeedLock","");
            return;  //the connection is undefined !!!
        }
        try {
            if (appcon.getSessionMode() == 'C') {
                c = appcon.connPool.GetFree(application.NLS.currentLang.locale, application.NLS.currentLang.code, application.code, application.getLuiSessionID(), application.getAppUser());
            } else {
                c = appcon.currentConnection;
            }
            String fuk, wstr;
            for (int i=0; i < elements.size(); i++) {
                LuiAppElement el = elSort(i);
                if (el.getType().equals("ITEM")) {
                    fuk = el.getProperty("FOR_UNIQUE_KEY");
                    // Any value other than "N" marks a key column. "Table.Column", with at least
                    // one character on each side of the dot, also supplies the table alias and
                    // column name.
                    if (!fuk.equals("N")) {
                        //fuk may be Table.Column, otherwise DEFINITION is used
                        if (!LuiString.like(fuk, "%_._%")) { fuk = el.getProperty("DEFINITION");}
                        if (LuiString.is_not_null(fuk)) {
                            el.colinfo.LuiDATATYPE = el.getProperty("DATA_TYPE");
                            el.colinfo.LuiFORMAT = el.getProperty("FORMAT");
                            wstr = application.dataConverter.getFromLuiConversion(el.getProperty("Value"),el, c);
                            // SQL "= null" never matches, so a null literal becomes "is null". The
                            // operator and literal are stored together in colinfo.value.
                            if (wstr.equals("null")) {wstr = "is "+wstr;} else {wstr = "="+wstr;}
                            el.colinfo.value = wstr;
                            ukcf.add(el.colinfo);
                            if (LuiString.like(fuk, "%_._%")) {
                                // Alias and name are filled only when still empty.
                                if (LuiString.is_null(el.colinfo.tableAlias)) { el.colinfo.tableAlias = LuiString.Extract_Word(fuk,1,".");}
                                if (LuiString.is_null(el.colinfo.name)) { el.colinfo.name = LuiString.Extract_Word(fuk,2,".");}
                            }
                        }
                    }
                }
            } //for
            if (ukcf.size() == 0) {
                setVal("IsNeedLock","");
                return;  // "блокировка не возможна"
            }
            ArrayList<String> s4u = new ArrayList<String>();
            // A pLock containing SELECT, UPDATE or BEGIN in any case is run as given. Any other
            // value makes the statements be generated from the main query and the key columns.
            if (LuiString.like(pLock.toUpperCase(),"%SELECT%") || LuiString.like(pLock.toUpperCase(),"%UPDATE%") || LuiString.like(pLock.toUpperCase(),"%BEGIN%")) {
                s4u.add(pLock);
            } else {
                s4u = c.select4update(makeMainQuery(),ukcf);
            }
            ArrayList<String> ac = new ArrayList<String>();
            ac.add("success");
            // ac starts as "success", so an empty statement list counts as a successful lock.
            int sn = 0;
            while (sn < s4u.size()) {
                stmt = s4u.get(sn);
                application.log.addRecord("ROW_LOCK", application.NLS.NLS("RUS:Блокировка строки;ENG:Row lock;")+"\n("+getUK().toString()+")", stmt, getFormID());
                ac = c.executeIfNoLocks(stmt);
                // Stops at the first statement that does not return success. Element 1 then
                // carries the message.
                if (!ac.get(0).equals("success")) {break;}
                sn++;
            }
            // On lock failure IsNeedLock is not cleared here, so a later call tries to lock again.
            if (ac.get(0).equals("success")) {
                setVal("IsNeedLock","");
                return;
            }
            if (isGenEx) {
                application.msgWriter.write("LUI-00028", ac.get(1));
            } else {
                application.msgWriter.write("LUI-00029", ac.get(1));
            }
        } catch (SQLException sqlex) {
            application.msgWriter.write("LUI-00038", code, sqlex.getMessage(), stmt);
        } finally {
            if (c != null && appcon != null && appcon.getSessionMode() == 'C') {appcon.connPool.SetFree(c);}
        }
    }

    public void savepoint() throws LuiException, SQLException {
        LuiAppConn ac = null;            String ac_code = getProperty("Connection");
        if (LuiString.is_not_null(ac_code) && application.userDbConnections.containsKey(ac_code)) {ac = application.userDbConnections.get(ac_code);}
        if (ac==null) {
            for (String acc : application.userDbConnections.keySet()) {
                if (!"LUI$".equals(acc)) {
                    ac = application.userDbConnections.get(acc);
                    break;
                }
            }
        }
        // Only connections whose session mode is not 'C' keep one connection across calls, so
        // savepoints are used only for them.
        if (ac != null && ac.getSessionMode() != 'C') {
            // If a global transaction is already open, this form only sets a savepoint named after
            // its quoted form ID. Otherwise the whole transaction belongs to this form and is
            // later rolled back in full.
            if (LuiString.is_not_null(application.getVal("Global Transaction"))) {
                ac.currentConnection.savepoint("\""+ getFormID() +"\"");
                setVal("Transaction","savepoint");
            } else {
                setVal("Transaction","rollback");
            }
            application.setVal("Global Transaction","Y");
        }
    }

    public boolean rollback() throws LuiException, SQLException {
        LuiAppConn ac = null;            String ac_code = getProperty("Connection");
        if (LuiString.is_not_null(ac_code) && application.userDbConnections.containsKey(ac_code)) {ac = application.userDbConnections.get(ac_code);}
        if (ac==null) {
            for (String acc : application.userDbConnections.keySet()) {
                if (!"LUI$".equals(acc)) {
                    ac = application.userDbConnections.get(acc);
                    break;
                }
            }
        }
        if (ac != null && ac.getSessionMode() != 'C') {
            LuiDbConn c = ac.currentConnection;
            switch (getVal("Transaction")) {
            // If rolling back to the savepoint fails, everything is rolled back and false is
            // returned. In that case CommitMode is not restored.
            case "savepoint" :                     if (!c.rollbackToSavepoint("\""+ getFormID() +"\"")) {c.rollback();
                                                                                                         endAction();
                                                                                                         return false;}
                             break;
            case "rollback":               c.rollback();
                            break;
            }
        }
        endAction();
        String tcm = getVal("CommitMode");
        // A non-empty CommitMode is copied back to the application's COMMIT property.
        if (LuiString.is_not_null(tcm)) {application.setProperty("COMMIT", tcm);}
        return true;
    }

    private void endAction() {
        // This reads Transaction before the next line clears it, so Global Transaction is cleared
        // only when this form opened the transaction itself.
        if (getVal("Transaction").equals("rollback")) {application.setVal("Global Transaction","");}
        setVal("Transaction","");
        setVal("IsNeedLock","");
    }

    public LuiCollection_2 getUK() throws LuiException, SQLException {

        String uk = getVal("UK");
        LuiCollection_2 ukc = null;

        if (LuiString.is_not_null(uk)) {
            // UK lists the key codes. Each one must name an element, whose current Value is taken.
            ukc = new LuiCollection_2(uk);
            for (String key : ukc.keySet()) {
                ukc.Add_Element(key, elements.get(key).getProperty("Value"));
            }
        } else {
            ukc = new LuiCollection_2("");
            for (int i=0; i < elements.size(); i++) {
                LuiAppElement el = elSort(i);
                // Without UK, every ITEM not marked FOR_UNIQUE_KEY "N" is a key column, in elSort
                // order.
                if (el.getType().equals("ITEM") && !el.getProperty("FOR_UNIQUE_KEY").equals("N")) {
                    ukc.Add_Element(el.getCode(), el.getProperty("Value"));
                }
            }
        }

        if (ukc == null) {return new LuiCollection_2("");}
        return ukc;
    }

    public void checkFields() throws LuiException, SQLException {
        String fieldValue;
        LuiDbConn lc = null;    LuiAppConn ac = null;    String ac_code = "";
        try {
            for (int i=0; i < elements.size(); i++) {
                LuiAppElement el = elSort(i);
                if ((el.getType().equals("ITEM")||el.getType().equals("FIELD")) && el.isVisible() && el.isFieldChangeable()) {
                    fieldValue = el.getProperty("Value");
                    // A required field is checked against its shown value, not its stored Value.
                    if (el.getProperty("OPTIONAL").equals("N") && LuiString.is_null(el.getFieldShow())) {
                        application.msgWriter.write("LUI-00026", el.getName4show(),el.getCode());
                    }

                    // Fields with CHANGING "C" skip conversion and verifier checks.
                    if (!el.getProperty("CHANGING").equals("C")) {
                        String fieldDatatype = el.getProperty("DATA_TYPE"); String AorF = application.dataConverter.LuiDataTypes.get(fieldDatatype).AlphabetOrFormat; String fieldFormat = el.getProperty("FORMAT");
                        if (AorF.equals("A")) { fieldValue = el.checkAlpha(fieldFormat, fieldValue, el.getName4show()); }
                        if (LuiString.is_not_null(fieldValue)) {
                            // A connection is taken only once, and only when a non-empty value
                            // needs converting.
                            if (lc == null) {
                                ac_code = getProperty("Connection");
                                if (LuiString.is_not_null(ac_code) && application.userDbConnections.containsKey(ac_code)) {ac = application.userDbConnections.get(ac_code);}
                                if (ac==null) {
                                    // This fallback does not skip LUI$ and keeps the last
                                    // connection in iteration order.
                                    for (String acc : application.userDbConnections.keySet()) {
                                        ac_code = acc; ac = application.userDbConnections.get(acc);
                                    }
                                }
                                if (ac != null) {
                                    if (ac.getSessionMode() == 'C') {
                                        lc = ac.connPool.GetFree(application.NLS.currentLang.locale, application.NLS.currentLang.code, application.code, application.getLuiSessionID(), application.getAppUser());
                                    } else {
                                        lc = ac.currentConnection;
                                    }
                                } else {
                                    lc = application.metaConnPool.GetFree(application.NLS.currentLang.locale, application.NLS.currentLang.code, application.code, application.getLuiSessionID(), application.getAppUser()); // если нет соединения, то берем метаданные
                                }
                            }

                            try {
                                fieldValue = application.dataConverter.convAndCheck(fieldValue, el, lc);
                            } catch(Exception ex) {
                                application.msgWriter.write("LUI-00027", el.getName4show(), fieldDatatype, el.getProperty("FORMAT"));
                            }
                            if (el.properties.containsKey("VERIFIER_SRV_PRG")) {
                                // recalculate is forced so the verifier runs again on every check.
                                // A non-empty result is a message code.
                                LuiAppProp p = el.properties.get("VERIFIER_SRV_PRG");    p.recalculate = true;
                                String mescode = p.getComputedProperty();
                                if (LuiString.is_not_null(mescode)) {
                                    application.msgWriter.write(mescode, LuiString.NVL(el.getProperty("CAPTION"),el.getProperty("Name")) );
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // The connection goes back to the pool it came from. A session connection is left
            // open.
            if (lc != null) {
                if (ac != null) {
                    if (ac.getSessionMode() == 'C') {
                        ac.connPool.SetFree(lc);
                    }
                } else {
                    application.metaConnPool.SetFree(lc);
                }
            }
        }
    }

    public LuiCollection_2 getFieldsValues() throws LuiException, SQLException {
        LuiCollection_2 fv = new LuiCollection_2("");
        for (int i=0; i < elements.size(); i++) {
            LuiAppElement el = elSort(i);
            if (el.getType().equals("FIELD") || el.getType().equals("ITEM")) {
                fv.Add_Element(el.getCode(),el.getValue());
            }
        }
        return fv;
    }

    public void setField(String pFieldCode) throws LuiException, SQLException {
        application.changeSCN("GotoField");

        // An unknown code leaves CurrentField unchanged. An invisible field clears it.
        if (elements.containsKey(pFieldCode)) {    lastCurrentField = getVal("CurrentField");
                                               if (elements.get(pFieldCode).isVisible()) {
                                                   setVal("CurrentField",pFieldCode);
                                               } else {
                                                   setVal("CurrentField", "");
                                               }
        }
    }

    /**
     * Sets the flag on the form's own properties and on every property of every element.
     */
    private void setAllChangeFlag(boolean pFlag) {
        for (String prcode : properties.keySet()) {
            properties.get(prcode).changeFlag = pFlag;
        }
        for (String elcode : elements.keySet()) {
            for (String prcode : elements.get(elcode).properties.keySet()) {
                elements.get(elcode).properties.get(prcode).changeFlag = pFlag;
            }
        }
    }

	private void queryToBlank() throws LuiException, SQLException
	{
		String qt = getProperty("QUERY_TEXT");
		LuiDbConn lc = null;
		Integer cursor = null;
		if (qt==null) {return;}
		if (qt.equals("")) {return;}
		ArrayList<String> al = application.getAppConnAndStmt(qt, "", getFormID());
		String cc = al.get(0);
		String stmt = al.get(1);
		LuiAppConn ac = application.userDbConnections.get(cc);

		try
		{
			// In mode 'C' a connection is taken from the pool and returned in finally. Otherwise
			// the session's current connection is used and left open.
			if (ac.getSessionMode()=='C')
					{lc = ac.connPool.GetFree(application.NLS.currentLang.locale, application.NLS.currentLang.code, application.code, application.getLuiSessionID(), application.getAppUser());
					} else
						{lc = ac.currentConnection;}

			if (lc==null) {application.msgWriter.write("LUI-00020",". Lui:Null pointer detected!");};
			try
			{
				setColsInfo(lc, stmt, "QUERY_TEXT");
				// The user query is wrapped as subquery q$1 so the main expression computes the
				// columns over it.
				stmt = "select " + makeMainExpression(lc) + "from (" + stmt + ")q$1";
				application.log.addRecord("MAIN_QUERY", application.NLS.NLS("RUS:Выполнение запроса;ENG:Execute query;"), stmt, getFormID());
				cursor = lc.CursorOpen(stmt);
			} catch(SQLException ex) {
				application.msgWriter.write("LUI-00034","State:"+ex.getSQLState()+"\n"+ex.getLocalizedMessage()+" ("+stmt+") ", properties.get("QUERY_TEXT").getGenesis4msg());
			}

			ArrayList<ColInfo> colsinfo = lc.CursorGetColsInfo(cursor);
			String elCode;
			String elVal;
			String ldt;
			int rowcount = 0;
			// The first row's raw values, compared with the later rows.
			HashMap<String, String> firstVals = new HashMap<String, String>();
			// The first row fills FIELD definitions and PARAM values. Diff=N marks a field as
			// matching all rows so far.
			if (lc.CursorNextRow(cursor))
			{
				for (int i = 0; i < lc.CursorGetCols(cursor); i++)
				{
					elCode = colsinfo.get(i).alias.toUpperCase();
					elVal = lc.CursorGetRow(cursor).get(i);
					if (elements.containsKey(elCode))
					{
						if (elements.get(elCode).getType().equals("FIELD"))
						{
							ldt = (elements.get(elCode).getProperty("DATA_TYPE"));
							firstVals.put(elCode, elVal);
							// A null value becomes the type's null symbol when its empty-string
							// mode is EMPTY_STRING, and an empty string becomes the empty-string
							// symbol when the mode is NULL, so the two stay distinguishable in
							// DEFINITION.
							if ((elVal==null)&&("EMPTY_STRING".equals(application.dataConverter.LuiDataTypes.get(ldt).emptyStringFromLuiMode))&&(LuiString.is_not_null(application.dataConverter.LuiDataTypes.get(ldt).nullSpecialSymbol))) elVal = application.dataConverter.LuiDataTypes.get(ldt).nullSpecialSymbol;
							if (("".equals(elVal))&&("NULL".equals(application.dataConverter.LuiDataTypes.get(ldt).emptyStringFromLuiMode))&&(LuiString.is_not_null(application.dataConverter.LuiDataTypes.get(ldt).emptyStringSpecialSymbol))) elVal = application.dataConverter.LuiDataTypes.get(ldt).emptyStringSpecialSymbol;
							elements.get(elCode).addProperty("DEFINITION", LuiParser.mask(elVal));
							elements.get(elCode).setProperty("Diff", "N");
						}
						if (elements.get(elCode).getType().equals("PARAM"))
						{
							elements.get(elCode).addProperty("Value", elVal);
						}
					}
				}

				// Clear fields whose values differ between rows
				boolean noneLeft = true;
				// Later rows blank every FIELD whose value differs from the first row and mark it
				// Diff=Y, so a field keeps a value only if all rows agree.
				while (lc.CursorNextRow(cursor))
				{
					noneLeft = true;
					for (int i = 0; i < lc.CursorGetCols(cursor); i++)
					{
						elCode = colsinfo.get(i).alias.toUpperCase();
						elVal = lc.CursorGetRow(cursor).get(i);
						if (elements.containsKey(elCode))
						{
							if ((elements.get(elCode).getType().equals("FIELD"))&&("N".equals(LuiString.NVL(elements.get(elCode).getProperty("Diff"),"N"))))
							{
								noneLeft = false;
								if (!LuiString.compareString(elVal, firstVals.get(elCode)))
								{
									elements.get(elCode).addProperty("DEFINITION", "");
									elements.get(elCode).setProperty("Diff", "Y");
								}
							}
						}
					}
					// Stop once no FIELD column still has Diff=N, since further rows cannot change
					// anything. This also ends after the second row when the query returns no
					// FIELD columns.
					if (noneLeft) break;
				}
			} else
			{
				// No rows: clear the computed values of the parameters
				for (int i = 0; i < lc.CursorGetCols(cursor); i++)
				{
					elCode = colsinfo.get(i).alias.toUpperCase();
					if (elements.containsKey(elCode))
							if ((elements.get(elCode).getType().equals("PARAM"))&&
									(elements.get(elCode).properties.containsKey("Value")))
									elements.get(elCode).properties.get("Value").clearCompVal();
				}
			}
		} finally
		{
			// The cursor is closed in all cases, and only pooled connections go back to the pool.
			if (lc != null)
			{
				if (cursor != null) {lc.CursorClose(cursor);}
				if (ac.getSessionMode()=='C') {ac.connPool.SetFree(lc);}
			}
		}
	}

	private void prepareBlank() throws LuiException, SQLException
	{
		HashMap<String, LuiAppElement> fields = new HashMap<String, LuiAppElement>();
		boolean b = true;
		LuiAppElement el;
		String Val = "";
		// Adding elements to the map while iterating its keySet would throw
		// ConcurrentModificationException. So the scan restarts whenever template actions were
		// added, and "fields" keeps processed codes from being handled twice.
		while (b)
		{
			b = false;
			for (String elCode : elements.keySet())
			{
				if (!fields.containsKey(elCode))
				{
					el = elements.get(elCode);
					if (el.getType().equals("FIELD"))
					{
						// Cursor position used to insert text into the value
						el.addProperty("StartCursor", "0");
						el.addProperty("EndCursor", "0");
						// Inserts a broken bar after the first EndCursor characters. For example,
						// Value "abc" with EndCursor 2 gives "ab¦c".
						el.addProperty("ValueWithCursor","{JS:\"{Property:Value}\".replace(/([\\s\\S]{{Property:EndCursor}})/, \"$1\u00A6\")}");
						fields.put(elCode,el);
						el.properties.get("DEFINITION").clearCompVal();

						b = prepareTmplAct4Item(elCode);
						if (b) break;
					}
				}
			}
		}

		LuiCollection_2 lcol;
		LuiAppElement lel;
		String gvi;
		for (String elCode : fields.keySet())
		{
			el = fields.get(elCode);

			if (el.getProperty("DATA_TYPE").equals("NLSTEXT"))
			{
				Val = LuiString.NVL(el.getProperty("DEFINITION"),"");
				lcol = new LuiCollection_2(Val);
				// A value that does not parse as a collection has size 0.
				if (lcol.size()==0)
				{
					lcol = new LuiCollection_2("");
					lcol.Add_Element(application.NLS.currentLang.code, application.NLS.NLS(Val));
					// A value that is not an NLS collection is set for the current language
					el.setValue(Val = lcol.toString(), false, "N", false);
				};
				if (LuiString.is_null(Val))
				{
					lcol = new LuiCollection_2("");
					lcol.Add_Element(application.NLS.currentLang.code,"");
					Val = lcol.toString();
				};

				if (!elements.containsKey(application.NLS.currentLang.code+"-"+el.getCode()))
				{

					gvi = el.getNonCompValue("VISIBLE");

					// With one language no group is made, and the single per-language field takes
					// over the original's caption, sequence and parent.
					if (application.NLS.langList.size()>1) addGroup("G-"+el.getCode(), el.getNonCompValue("CAPTION"), gvi, el.sourceSeq, el.getNonCompValue("NOTES"), "SIDE_BY_SIDE", el.getNonCompValue("Parent"), "UP");

					String ItemValues = "";
					String UserChanged = "";
					int lseq = 0;
					for (String langCode : application.NLS.langList.keySet())
					{
						LuiLang lang = application.NLS.langList.get(langCode);
						lseq++;
						if (application.NLS.langList.size()>1)
						{
							lel = addElement(el.getCode()+"-"+langCode, "FIELD", lseq, application.NLS.NLS(lang.name), "G-"+el.getCode());
							lel.addProperty("CAPTION", application.NLS.NLS(lang.name));
						} else
						{
							lel = addElement(el.getCode()+"-"+langCode, "FIELD", el.sourceSeq, el.getNonCompValue("CAPTION"), el.getNonCompValue("Parent"));
							lel.sourceSeq = el.sourceSeq;
							lel.mutSeq = el.mutSeq;
							lel.addProperty("CAPTION", el.getNonCompValue("CAPTION"));
							lel.addProperty("Seq", el.getNonCompValue("Seq"));
						}
						lel.addProperty("ForNLSSupport", el.getCode());
						lel.setValue(application.NLS.NLS(Val, langCode), false, "N", false);
						lel.addProperty("CHANGING", el.getNonCompValue("CHANGING"));
						// The leading ";" lets the first entry match too. For example, for ENG the
						// test ";ENG:Hi;RUS:..." against /;ENG:/ shows the field with the group's
						// visibility; otherwise it is hidden.
						lel.addProperty("VISIBLE", "{JS:/;"+langCode+":/.test(';{F:"+el.getCode()+"}')?'"+gvi+"':'N'}");
						lel.addProperty("OPTIONAL", el.getNonCompValue("OPTIONAL"));
						lel.addProperty("VISUALIZATION",el.getNonCompValue("VISUALIZATION"));
						String ren = el.getNonCompValue("RENOVATION");
						// RENOVATION is copied per language only when it contains a {...}
						// reference.
						if ((LuiString.is_not_null(ren))&&(LuiString.like(ren, "%{%}%")))
						{
							lel.addProperty("RENOVATION", "{NLS:(" + langCode + ")"+el.getNonCompValue("RENOVATION")+"}");
							application.parser.findDependency(lel.getNonCompValue("RENOVATION"),lel.properties.get("RENOVATION"));
						}
						lel.addProperty("NLS", langCode);
						// Removal is enabled only when the value holds more than one "code:text;"
						// entry. It deletes this language's entry.
						addAction(lel.getCode()+"-D",getNewSeq("ACTION"),application.NLS.NLS("RUS:Удалить текст \";ENG:Remove text \";")+application.NLS.NLS(lang.name)+"\"",lel.getCode(),application.NLS.NLS("RUS:Удалить текст \";ENG:Remove text \";")+application.NLS.NLS(lang.name)+"\"",null,"{JS:if ('{F:"+el.getCode()+"}'.match(/.+?:[^;]*;/g).length-1) 'Y';else 'N';}",null,"JS:"+el.getCode()+"='{F:"+el.getCode()+"}'.replace(/(;|^)"+langCode+":[^;]*;/, '$1')",null,null,"N",null,null,null,null,null,null,null,null,null);
						String JSm = "";
						// Offers only the languages from NLSlanguages that are not yet present in
						// the value.
						JSm = "JS:var A=[];'{ApplicationProperty:Var NLSlanguages}'.replace(/(.+?):(.+?);/g, function(E, K, V){if (!RegExp('(;|^)' + K + ':.*?;').test('{F:" + el.getCode() + "}')) A.push({PROMPT:'"+application.NLS.NLS("RUS:Добавить текст;ENG:Add text;")+" \"' + V + '\"', NLS:K})});A";
						addAction(lel.getCode()+"-A",getNewSeq("ACTION"),application.NLS.NLS("RUS:Добавить текст ...;ENG:Add text ...;"),
								lel.getCode(),
								application.NLS.NLS("RUS:Добавить текст ...;ENG:Add text ...;"),
								null,
								null,
								// Assemble a prompt in JavaScript (JS)
								JSm,
								// Append a choice
								"JS:"+el.getCode()+"='{F:"+el.getCode()+"}{Property:NLS}:'+'{F:"+el.getCode()+"-{Property:NLS}}'.replace(/;/g, '#$')+';'",
								null,
								null,
								"N",
								null, null, null, null, null, null, null, null, null);

						// Builds one "code:text;" entry per language. A ";" inside a text is
						// stored as "#$" because ";" ends an entry.
						ItemValues = ItemValues + langCode+":'+'{F:"+lel.getCode()+"}'.replace(/;/g,'#$')+';";
						if (!"".equals(UserChanged)) UserChanged+="||";
						UserChanged = UserChanged+"\"{ElementProperty:"+lel.getCode()+".UserChanged}\"";
					}
					// The original field is hidden. RENOVATION rebuilds its value from the
					// per-language fields and keeps only languages already present in it.
					el.addProperty("VISIBLE","N");
					// The field counts as user-changed when any of its per-language fields is.
					el.addProperty("UserChanged","{JS:"+UserChanged+"}");
					el.properties.get("UserChanged").getComputedProperty();
					el.addProperty("RENOVATION", "{JS:('"+ItemValues+"').replace(/(.*?):[^;]*;/g, function(E, K){if (RegExp('(;|^)' + K + ':[^;]*;').test('{F:" + el.getCode() + "}')) return E; else return ''})}");
				}
				el.setValue(Val, false, "N", false);
				application.parser.findDependency(el.getNonCompValue("RENOVATION"),el.properties.get("RENOVATION"));
			} else
			{
				el.setValue(el.getProperty("DEFINITION"), false, "N", false);
				application.parser.findDependency(el.getNonCompValue("RENOVATION"),el.properties.get("RENOVATION"));
			}
		}
	}

	private boolean prepareTmplAct4Item(String pElCode) throws LuiException, SQLException
	{
		LuiAppElement el = elements.get(pElCode);
		boolean b = false;
		LuiAppElement nel;
		LuiAppElement Pnel;
		boolean bc;
		boolean lov_added = false;
		String edtactexParent;
		String variants = el.properties.get("VARIANTS").getNonCompValue();
		int seq = el.getMaxChildSeq();
		String frmTemplCode = getType()+"_TEMPLATE";
		LuiAppForm frmTempl = application.formTemplates.get(frmTemplCode);
		final String FromTemplate = "FromTemplate";
		// With no template for this form type, nothing is added and false is returned.
		if (!(application.formTemplates.containsKey(frmTemplCode))) return b;
		
		String elTemplCode = el.getProperty("ITEM_TEMPLATE");
		if (frmTempl.elements.containsKey(elTemplCode))
		{
			for (String actTemplCode : frmTempl.elements.keySet())
			{
				if (LuiString.like(actTemplCode, "LOV$%") && LuiString.is_null(variants)) continue; // no variants - no LOV
				
				// Plain VARIANTS get a kind prefix. For example, "select id from t" becomes
				// "LOVQ:select id from t", and "a:A;b:B;" becomes "LOVD:a:A;b:B;". Values already
				// matching "LOV_:" stay as they are.
				if (LuiString.is_not_null(variants) && !LuiString.like(variants, "LOV_:%"))
					if (LuiString.like(variants.toUpperCase(), "SELECT%"))
						el.addProperty("VARIANTS", "LOVQ:" + variants);
					else if (LuiString.like(variants, "%:%;"))
						el.addProperty("VARIANTS", "LOVD:" + variants);
				
				LuiAppElement eTempl = frmTempl.elements.get(actTemplCode);
				if (eTempl.getType().equals("ACTION")&&(eTempl.getParent().equals(elTemplCode)))
				{
					// Every occurrence of the template item code is replaced. For example,
					// "EDITOR$TXT" with item template "TXT" and element "NAME" gives
					// "EDITOR$NAME".
					String ncode = eTempl.getCode().replace(elTemplCode, pElCode);
					
					if (!elements.containsKey(ncode))
					{
						bc = true;
						
						// Skip when an editor action already exists for this field or for the current field/column
						if (LuiString.like(actTemplCode, "EDITOR$%"))
						{
							for (String edtactex : elements.keySet())
							{
								if (elements.get(edtactex).getType().equals("ACTION") && (LuiString.like(elements.get(edtactex).getCode(), "EDITOR$%")))
								{
									edtactexParent = elements.get(edtactex).properties.get("Parent").startedValue;
									if (edtactexParent.equals(pElCode) || LuiString.like(edtactexParent, "%CurrentField}%") || LuiString.like(edtactexParent, "%CurrentColumn}%"))
									{
										bc=false;
										break;
									}
								}
							}
						}
						if (bc)
						{
							// Offset 1000 orders template actions after the element's own
							// children. For example, max child seq 5 and template seq 20 give
							// 1025.
							nel = addElement(ncode, "ACTION", seq+1000+eTempl.sourceSeq, eTempl.getProperty("Name"), pElCode);
							nel.addProperty(FromTemplate, frmTempl.getCode()+"."+actTemplCode);
							
							// Parent and Code are left out here because addElement has already set
							// them.
							for (String pk : eTempl.properties.keySet())
								if ((!pk.equals("Parent"))&&(!pk.equals("Code")))
									nel.addProperty(pk,eTempl.properties.get(pk).getNonCompValue());
							
							for (String PactTemplCode : frmTempl.elements.keySet())
							{
								LuiAppElement PeTempl = frmTempl.elements.get(PactTemplCode);
								if ((PeTempl.getParent().equals(actTemplCode))&&(PeTempl.getType().equals("PARAM")))
								{
									// A clashing PARAM code gets the template seq appended until it is
									// free. For example, an existing "P_ID" with seq 3 becomes "P_ID3",
									// and "P_ID33" when "P_ID3" is taken as well.
									String PnelCode = PactTemplCode;
									while (elements.containsKey(PnelCode)) {PnelCode = PnelCode + String.valueOf(PeTempl.sourceSeq);}

									Pnel = addElement(PnelCode, "PARAM", PeTempl.sourceSeq,PeTempl.getProperty("Name"), ncode);
									Pnel.addProperty(FromTemplate, frmTempl.code+"."+PactTemplCode);

									for (String pk : PeTempl.properties.keySet())
										if ((!pk.equals("Parent"))&&(!pk.equals("Code")))
											Pnel.addProperty(pk,PeTempl.properties.get(pk).getNonCompValue());                                           
								}                       
							}
							// True tells the caller that elements were added and its scan must
							// restart.
							b = true;
							
							if ( LuiString.like(actTemplCode, "LOV$%") ) lov_added = true; 
						}
					}
				}
			}
		}

		// No LOV action came from the item template: add the form template's LOV action for the element type
		if ( !lov_added )
		{
			variants = el.properties.get("VARIANTS").getNonCompValue();
			if (LuiString.is_not_null(variants))
			{
				if (!LuiString.like(variants, "LOV_:%"))
					if (LuiString.like(variants.toUpperCase(), "SELECT%"))
						el.addProperty("VARIANTS", "LOVQ:" + variants);
					else if (LuiString.like(variants, "%:%;"))
						el.addProperty("VARIANTS", "LOVD:" + variants);
			
				// Fallback code is "LOV$" plus the element type, and the type part is replaced by
				// the element code. For example, "LOV$FIELD" for NAME gives "LOV$NAME".
				String actTempl4lov = "LOV$"+el.getType();
				if (frmTempl.elements.containsKey(actTempl4lov)){
					LuiAppElement eTempl = frmTempl.elements.get(actTempl4lov);
					if (eTempl.getType().equals("ACTION"))
					{
						String ncode = eTempl.getCode().replace(el.getType(), pElCode);
						
						if (!elements.containsKey(ncode))
						{
							nel = addElement(ncode, "ACTION", seq+1000+eTempl.sourceSeq, eTempl.getProperty("Name"), pElCode);
							nel.addProperty(FromTemplate, frmTempl.code+"."+actTempl4lov);
							
							for (String pk : eTempl.properties.keySet())
								if ((!pk.equals("Parent"))&&(!pk.equals("Code")))
									nel.addProperty(pk,eTempl.properties.get(pk).getNonCompValue());
							
							for (String PactTemplCode : frmTempl.elements.keySet())
							{
								LuiAppElement PeTempl = frmTempl.elements.get(PactTemplCode);
								if ((PeTempl.getParent().equals(actTempl4lov))&&(PeTempl.getType().equals("PARAM")))
								{
									String PnelCode = PactTemplCode;
									while (elements.containsKey(PnelCode)) {PnelCode = PnelCode + String.valueOf(PeTempl.sourceSeq);}

									Pnel = addElement(PnelCode, "PARAM", PeTempl.sourceSeq,PeTempl.getProperty("Name"), ncode);
									Pnel.addProperty(FromTemplate, frmTempl.code+"."+PactTemplCode);

									for (String pk : PeTempl.properties.keySet())
										if ((!pk.equals("Parent"))&&(!pk.equals("Code")))
											Pnel.addProperty(pk,PeTempl.properties.get(pk).getNonCompValue());
								}
							}
							b = true;
						}
					}
				}
			}
		}
		
		return b;
	}
	
	private void prepareList() throws LuiException, SQLException
	{
		HashMap<String,Boolean> done = new HashMap<String, Boolean>();
		boolean b = true;
		LuiAppElement el;
		while (b)
		{
			b = false;
			for (String elCode : elements.keySet())
			{
				if (!done.containsKey(elCode))
				{
					el = elements.get(elCode);
					if (el.getType().equals("ITEM"))
					{
						// Only the key matters here, as a record that the item is done.
						done.put(elCode, b);
						String v = el.getNonCompValue("DEFINITION");
						// Value is set from DEFINITION before template actions are attached.
						elements.get(elCode).setProperty("Value", v);
						b = prepareTmplAct4Item(elCode);
					}
					if (b) break;
				}
			}
		}
		makeEl4order();
		// SORT is renumbered by list position while keeping its "-" and "0" markers. For example,
		// "-5" at index 1 becomes "-2".
		for (int i = 0; i < el4order.size(); i++)
		{
			String newS = "";
			if (el4order.get(i).getProperty("SORT").contains("-")) newS=newS+"-";
			if (el4order.get(i).getProperty("SORT").replace("-","").startsWith("0")) newS=newS+"0";
			newS+=String.valueOf(i+1);
			el4order.get(i).setProperty("SORT", newS);
		}
		setVal("Elements", "");
		setUsrConfigListProperty();
	}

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
		    						// While the parameter code is already taken, the template
		    						// sourceSeq is appended to keep the code distinct.
		    						String pelcode=tpelcode;
		    						while (elements.containsKey(pelcode))pelcode+=String.valueOf(tpel.sourceSeq);
		    						LuiAppElement pel=addElement(pelcode,"PARAM",pseq+tpel.sourceSeq,tpel.getProperty("Name"),el.getCode());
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
							addProperty("QBE_NOT",LuiString.NVL(QBE_NOT));
							// Columns the configuration does not name are left unsorted.
							for(String ec:elements.keySet()) if (elements.get(ec).properties.containsKey("SORT")) elements.get(ec).setProperty("SORT","");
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
									Integer so=Integer.valueOf(lc.get(ec)).intValue()*n;  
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

    public String getVisualPref(String pElemCode, String pProperty, String pDef) throws LuiException, SQLException {
        LuiDbConn c = null;
        String stmt;
        String retVal = null;
        String usrCfgId = this.getVal("UserConfiguration");
        // "0" means no user configuration and leaves that key part empty.
        if (usrCfgId.equals("0")){
            usrCfgId="";
        }
        // Without a logged-in user the default is returned and no query is run.
        if (LuiString.is_null(this.application.getAppUser()))
            return pDef;
        String userKey = quoteLiteral(this.application.getAppUser());
        // The key is user, application, FEATURE, config code, user configuration, element,
        // workplace and property, joined by dots. Everything after the user is quoted in one call.
        stmt = "select value from lui_t_user_pref where pk='" + userKey +
               "."   + quoteLiteral(this.application.code +
               "."   + this.getProperty("FEATURE") +
               "."   + this.getConfigCode() +
               "."   + usrCfgId +
               "."   + pElemCode +
               "."   + this.application.getWorkPlace() +
               "."   + pProperty) + "'";
        try {
            c = this.application.metaConnPool.GetFree(application.NLS.currentLang.locale,
                                                      application.NLS.currentLang.code,
                                                      this.application.code,
                                                      this.application.getLuiSessionID(),
                                                      this.application.getAppUser());
            retVal = c.getSelectResult(stmt, 1);
            if (c.getRowCount() == 0) {
                if ("LUI".equals(this.application.code) && !"lui".equals(this.application.getAppUser())) {
                    // For the LUI application, a user without their own row falls back to the
                    // preference stored for user "lui". The replace targets only the quoted key
                    // prefix built above.
                    stmt = stmt.replace("pk='" + userKey + ".", "pk='lui.");
                    retVal = c.getSelectResult(stmt, 1);
                    if (c.getRowCount() == 0) {
                        retVal = pDef;
                    }
                }
                else {
                    retVal = pDef;
                }
            }
        }finally {
            // A failure while returning the connection is ignored, so that it cannot hide the
            // result or the original exception.
            if (c!=null) {
                try {
                    this.application.metaConnPool.SetFree(c);
                }
                catch (Exception ex) {
                }
            }
        }

        return retVal;
    }
    public String getPromptPositionForGroup(String pGroupCode) throws LuiException, SQLException {
        // The group must be present in elements. AUTO climbs the parent groups until one is UP, or
        // until the parent is "Form", which returns "AUTO". Any other value gives "LEFT". E.g. an
        // AUTO group inside an UP group yields "UP".
        String pp=this.elements.get(pGroupCode).getProperty("POSITION");
        switch (pp) {
            case "AUTO":{   String gParent=this.elements.get(pGroupCode).getParent();
                            if(gParent.equals("Form")) return pp;
                                                  else return this.getPromptPositionForGroup(gParent);
            }
            case "UP": return pp;
            default: return "LEFT";
        }
    }
   /**
    * In English, a LIST form FRM7 with code ORDERS and metadata ORDERS_V gives "FRM7 - List ORDERS
    * [ORDERS_V]". A master form also gets " Window " and its WindowID.
    */
   public String getName4Report() throws LuiException, SQLException {
        String retVal = this.getFormID()+" - ";
        String meta = this.getProperty("MetadataCode");
        switch (this.getType()) {
            case "LIST":   retVal += this.application.NLS.NLS("RUS:Список;ENG:List;")+" "; break;
            case "HOST":   retVal += this.application.NLS.NLS("RUS:Команда ОС;ENG:OS command;")+" "; break;
            case "BLANK":  retVal += this.application.NLS.NLS("RUS:Бланк;ENG:Blank;")+" "; break;
            case "MENU":   retVal += this.application.NLS.NLS("RUS:Меню;ENG:Menu;")+" "; break;
            // A tree form is the root when RootFormID is empty or equals its own ID. Otherwise it
            // is a branch.
            case "TREE":   if(LuiString.NVL(this.getVal("RootFormID"),this.getFormID()).equals(this.getFormID())) retVal += this.application.NLS.NLS("RUS:Дерево;ENG:Tree;")+" ";
                                                                                                            else retVal += this.application.NLS.NLS("RUS:Ветвь;ENG:Tree branch;")+" ";
                                                                                                                 break;
            default:       retVal += this.application.NLS.NLS("RUS:Форма;ENG:Form;")+" ";
        }
        retVal += this.getCode();
        if (!this.getCode().equals(meta)) retVal += " ["+meta+"]";
        if (this.getVal("MasterForm").equals("Y") ) retVal += " " + this.application.NLS.NLS("RUS:Окно;ENG:Window;") + " "+ this.getVal("WindowID");
        return retVal;
    }
    public String getGroupNameForXML(String pString) {
        switch (pString) {
            case "TAB": return "Tab";
            case "BUNCH": return "Bunch";
            case "SIDE_BY_SIDE":  return "SideBySide";
            case "FIXED": return "Fixed";
            case "OVERFLOW": return "Overflow";
            // Any unknown group type is written as "Virtual".
            default: return "Virtual";
        }
    }
    public void closeDetails(String pCloseDetailMode) throws LuiException, SQLException {
        String oldCloseDetailMode = this.application.getVal("Close Detail Mode");
        String oldcurrentFormId = this.application.getVal("FormID");
        this.application.setVal("Close Detail Mode", LuiString.NVL(pCloseDetailMode,"N"));
        String thisFormID = "", pFid = "";
        thisFormID = this.getFormID();
        // Closing a form changes application.forms while it is being iterated. The resulting
        // exception carries no message, so the pass is restarted. After more than 100 restarts the
        // method gives up and falls through to the restore below.
        boolean b = true; int excCount = 0; //повтор обхода при исключении без сообщения (например, ConcurrentModificationException при закрытии формы), не более 100 раз
        while (b) {
            b = false;
            try {
                for (String frmId: this.application.forms.keySet()) {
                    if (!application.forms.get(frmId).getVal("Status").equals("Closing")) {
                        pFid = application.forms.get(frmId).getVal("ParentFormID");
                        if (LuiString.is_not_null(pFid)) {
                            //если форма ссылается на несуществующую родительскую, то закрываем ее
                            if (!this.application.forms.containsKey(pFid)) {
                                application.forms.get(frmId).close(null, null);
                            }
                            //если родительская форма закрывается - закрываем и эту
                            else if (application.forms.get(pFid).getVal("Status").equals("Closing") && !thisFormID.equals(frmId)) {
                                application.forms.get(frmId).close(null, null);
                            }
                        }
                        if (pFid.equals(thisFormID)) { //если дочерние формы
                            application.forms.get(frmId).closeDetails(pCloseDetailMode);
                            // Tree branch forms (ParentNode set) are left open here. Only their
                            // own details are closed.
                            if (LuiString.is_null(application.forms.get(frmId).getVal("ParentNode"))) { //если форма не является веткой дерева, то закрываем
                                // FormID points at the child so that its CLOSE hot key action runs
                                // in the child's context.
                                this.application.setVal("FormID", frmId);
                                String actionCode = application.forms.get(frmId).checkHotKey("CLOSE", "Form");
                                if (LuiString.is_not_null(actionCode)) {
                                    application.forms.get(frmId).runAction(actionCode);
                                }
                                else {
                                    application.forms.get(frmId).close(null, null);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                String m = ex.getMessage();
                // Exceptions with a message are real failures and are passed on rather than
                // retried.
                if (m!= null) throw ex;
                b = true;
                if (++excCount<=100) continue;
            }
            break;
        }
        // Child closes overwrite the application-wide "Close Detail Mode" and "FormID", so both
        // are restored once all children are handled.
        this.application.setVal("Close Detail Mode", oldCloseDetailMode);
        this.application.setVal("FormID",oldcurrentFormId);
    }
    /****
     * Создает команды закрытия формы и ее дочерних форм
     */
    private LuiClCommandGroup makeClosingCommands() throws LuiException, SQLException {
        // Depth first: each child's closing group is added before this form's group, so the client
        // closes children before their parent. Children already marked Closing are skipped so they
        // get no second CloseForm.
        for (String cfrmid: application.forms.keySet()) {
            if (this.getFormID().equals(application.forms.get(cfrmid).getVal("ParentFormID"))) {
                if (!application.forms.get(cfrmid).getVal("Status").equals("Closing")) {
                    application.forms.get(cfrmid).makeClosingCommands();
                }
            }
        }
        // Set before the group is written. Later scans then treat this form as already closing.
        this.setVal("Status","Closing");
        LuiClCommandGroup XMLcg = this.application.commandWriter.addGroup(this.getFormID());
        LuiClCommand XMLcmd = XMLcg.addCommand("CloseForm");
        XMLcmd.addScaParameter("FormID", this.getFormID(), "");
        return XMLcg;
    }
    public void close(String pRole, String pPostAction) throws LuiException, SQLException {
        // HOST and TASK forms have no window and produce no close commands at all.
        if (this.getType().equals("HOST") || this.getType().equals("TASK")) return;
        String parentFormID, parentWindowID;
        int i= 0;
        if (this.getType().equals("BLANK"))
            for (String elcode: elements.keySet()) {
                LuiAppElement el = elements.get(elcode);
                if (el.getType().equals("FIELD")) {
                    // The shared lastFieldValues collection is created or cleared only when the
                    // first FIELD is met. A BLANK form without fields leaves the previous values
                    // in place.
                    if (i<1) {
                        if (this.application.lastFieldValues == null)
                            this.application.lastFieldValues = new LuiCollection_2("");
                        else  this.application.lastFieldValues.clear();
                    }
                    i++;
                    this.application.lastFieldValues.Add_Element(elcode, el.properties.get("Value").currentValue);
                }
            }
        // Children are closed and marked first. Only then is this form marked Closing and its own
        // close commands built on top of theirs.
        this.closeDetails("Y"); //закрывает дочерние формы
        this.setVal("Status","Closing");
        LuiClCommandGroup XMLcg = this.makeClosingCommands();

        if (this.getVal("MasterForm").equals("Y") ) {
            LuiClCommand XMLcmd = XMLcg.addCommand("CloseWindow");
            XMLcmd.addScaParameter("WindowID", this.getVal("WindowID"), "");
        }

        parentFormID = this.getVal("ParentFormID");
        if(LuiString.is_not_null(parentFormID)) {
            // The parent is expected to still be in forms, because its window and root are read
            // right away.
            LuiAppForm pFrm = this.application.forms.get(parentFormID);
            String callAction = this.getVal("CallAction");
            this.application.setVal("FormID", parentFormID);

            parentWindowID = pFrm.getVal("WindowID");

            if ( !parentWindowID.equals(this.getVal("WindowID")) ) {
                LuiClCommand XMLcmd = XMLcg.addCommand("EnableWindow");
                XMLcmd.addScaParameter("WindowID", parentWindowID, "");

                XMLcmd = XMLcg.addCommand("ShowWindow");
                XMLcmd.addScaParameter("WindowID", parentWindowID, "");
            }
            //фокус передается родительской форме, прежние команды Focus отменяются
            this.application.commandWriter.removeCommadFromAllGroups("Focus");
            LuiClCommand XMLcmd = XMLcg.addCommand("Focus");
            // A tree branch's parent is focused through its root tree form when RootFormID is set.
            XMLcmd.addScaParameter("FormID",LuiString.NVL(pFrm.getVal("RootFormID"),parentFormID),"");

            // With a CallAction, the action that opened this form is finished on the parent, using
            // the role and post action given here. Without one, the parent's timer is restarted
            // instead.
            if (LuiString.is_not_null(callAction)) {
                this.application.setVal("FormID", parentFormID);
                pFrm.setVal("NewRole", pRole);
                pFrm.setVal("NewAfter", pPostAction);
                pFrm.setVal("CurrentAction", callAction);
                pFrm.runActionExecutePost(callAction);
            }
            else {
                pFrm.checkRunTimer();
            }
            if ( !parentWindowID.equals(this.getVal("WindowID")) ) {
            }
        }
        else {
            // Closing a form that has no parent ends the session, handing back RetValues when they
            // are set.
            LuiClCommand XMLcmd = XMLcg.addCommand("LogOff");
            if (LuiString.is_not_null(this.application.getProperty("RetValues")))
                XMLcmd.addScaParameter("Params", this.application.getProperty("RetValues"),"");
        }
    }
    /**
     * Handles a double click on a tree node. Nothing happens when the context form is gone or the
     * node type is neither ROW nor ACTION.
     */
    public void nodeDC(String pNode, String pState, String pNType, String pContext, String pContextID, String pChildsContextID) throws LuiException, SQLException {
        this.application.changeSCN("NodeDC");
        LuiAppForm contextFrm = application.forms.get(pContextID);
        if  (contextFrm == null) return;

        if (contextFrm.getType().equals("MENU")) {
            LuiAppElement mel = null;
            LuiCollection_2 concol = new LuiCollection_2(pContext);
            // Menu nodes carry the action code under the ACTION key of their context.
            if (contextFrm.elements.containsKey(concol.Get_Element("ACTION"))) {
                mel = contextFrm.elements.get(concol.Get_Element("ACTION"));
                this.setDynamicMenuItemProperty(mel, concol);
            }
            // A menu item runs on double click only when its ROLE is empty or DBLCLICK.
            if (mel != null
                && (LuiString.NVL(mel.getProperty("ROLE"),"DBLCLICK").equals("DBLCLICK")))
            {
                contextFrm.runAction(mel.getCode());
                application.checkDetails("");
            }
        }
        else {

            if (pNType.equals("ROW")) {
                this.application.setContext4Node(pContextID, pContext, pChildsContextID);
                // A DBLCLICK hot key action on the row takes priority over expanding or
                // collapsing.
                String actionCode = contextFrm.checkHotKey("DBLCLICK", "Form");
                if (LuiString.is_not_null(actionCode)) {
                    contextFrm.runAction(actionCode);
                    this.application.checkDetails("");
                }
                else {
                    this.changeState(pNode, pState, pNType, pContext, pContextID, pChildsContextID);
                }
            }
            else if (pNType.equals("ACTION")) {
                contextFrm.setContext4Node(new LuiCollection_2(pContext),pChildsContextID);
                this.changeState(pNode, pState, pNType, pContext, pContextID, pChildsContextID);
            }
        }
    }
    public void changeState(String pNode, String pState, String pNType, String pContext, String pContextID, String pChildsContextID) throws LuiException, SQLException {
        this.application.changeSCN("ChangeState");
        LuiAppForm contextFrm = application.forms.get(pContextID);
        if  (contextFrm == null) return;
        this.application.setContext4Node(pContextID, pContext, pChildsContextID);
        // States other than the four listed are ignored.
        switch (pState) {
            case "Collapsed"  :
            case "AutoExpand" :   if (pNType.equals("ACTION")) {
                                     // An ACTION node's action code is the last word of the node
                                     // path.
                                     String ActionCode=LuiString.Extract_Word(pNode,-1);
                                     contextFrm.expandAction(ActionCode,pNode);
                                   }
                                   else contextFrm.expandRow(pNode, pContext); break;

            // Collapsing first drops the forms behind the node. The client then deletes its
            // children and redraws it as Collapsed.
            case "Expanded"   :   this.application.collapseNodeForms(pContextID, pNode);

                                  LuiClCommandGroup XMLcg = this.application.commandWriter.addGroup("ChangeState");
                                  XMLcg.addParameter("FormID", this.getFormID());
                                  XMLcg.addParameter("Node",pNode);
                                  LuiClCommand XMLcmd = XMLcg.addCommand("DeleteChilds");
                                  if (pNType.equals("ACTION")) {
                                      String ActionCode=LuiString.Extract_Word(pNode,-1);
                                      LuiAppElement ael = contextFrm.findAndMute(ActionCode);
                                      if (ael != null) {
                                          if(ael.getProperty("ACTIVE").equals("EXIST")) {
                                              XMLcmd = XMLcg.addCommand("Node");
                                              XMLcmd.addScaPar("Label", LuiString.RemoveIco(ael.getProperty("PROMPT")));
                                              XMLcmd.addScaPar("State", "Collapsed");
                                              XMLcmd.addScaPar("ChildsContextID", "");
                                          }
                                          else XMLcg.addCommand("DeleteNode");
                                      }
                                  }
                                  else {
                                      XMLcmd = XMLcg.addCommand("Node");
                                      XMLcmd.addScaPar("State", "Collapsed");
                                      String after ="";
                                      String currentAction= contextFrm.getVal("CurrentAction");
                                      if (contextFrm.elements.containsKey(currentAction)) after =contextFrm.elements.get(currentAction).getProperty("AFTER");
                                      // After an action with AFTER = CURRENT, the row is requeried
                                      // by its unique key to refresh label, icon, hint and
                                      // context. If the row is gone, the label read before the
                                      // requery is kept.
                                      if (after.equals("CURRENT")) {
                                          String label =  contextFrm.getProperty("NODE_TEXT");
                                          LuiCollection_2 contextUK = contextFrm.getUK();
                                          LuiCollection_2 contextColl = contextFrm.requeryRow(contextUK);
                                          if (contextColl.size() > 0) {
                                              contextFrm.setElementsValues(contextColl);
                                              XMLcmd.addScaPar("Label",  LuiString.RemoveIco(contextFrm.getProperty("NODE_TEXT")));
                                              XMLcmd.addScaPar("Icon",   contextFrm.getProperty("NODE_ICON"));
                                              XMLcmd.addScaPar("Hint",   contextFrm.getProperty("ADD_INFO"));
                                              XMLcmd.addScaPar("Context",contextColl.toString());
                                              contextFrm.checkFrmDetails();
                                          }
                                          else XMLcmd.addScaPar("Label", label);
                                      }
                                      else if (contextFrm.getType().equals("MENU")) {
                                          LuiAppElement mel = null;
                                          LuiCollection_2 concol = new LuiCollection_2(pContext);
                                          if (contextFrm.elements.containsKey(concol.Get_Element("ACTION"))) {
                                              mel= contextFrm.elements.get(concol.Get_Element("ACTION"));
                                              this.setDynamicMenuItemProperty(mel, concol);
                                          }
                                          if (mel != null) XMLcmd.addScaPar("Label", mel.getProperty("PROMPT"));
                                      }
                                      else XMLcmd.addScaPar("Label",LuiString.RemoveIco(contextFrm.getProperty("NODE_TEXT")));
                                      XMLcmd.addScaPar("ChildsContextID","");
                                  }
                                  break;
            case "Continue"   : this.changeNode(pNode, pState, pNType, pContext, pContextID, pChildsContextID);
                                    break;
        }
    }
    /**
     * Поиск элемента действия, в т.ч. динамического пункта меню по хэшу PROMPT
     *
     * @param pActionCode - код действия, для динамического пункта - с суффиксом "-хэш PROMPT"
     *
     * @return LuiAppElement - возвращает найденный элемент, иначе null
     * @throws LuiException,SQLException
     *
     */
    LuiAppElement findAndMute(String pActionCode) throws LuiException, SQLException {
        LuiAppElement el=null;
        // An exact element code is found directly. Only otherwise are the dynamic menu items
        // searched.
        if (elements.containsKey(pActionCode)) el=elements.get(pActionCode);
        else  for (String elcode : elements.keySet())   {
                LuiAppElement bel=elements.get(elcode);
                if ( bel.getType().equals("ACTION") && LuiString.like(pActionCode, elcode+"-%") )
                {
                    String AV=bel.getProperty("DISPLAY");
                    String hashprompt = LuiString.Extract_Word(pActionCode, -1, "-");
                    if (LuiString.is_not_null(hashprompt))
                    {
                        if (LuiString.like(AV, "JS:%")) {
                            try {
                                ScriptObjectMirror Arr= (ScriptObjectMirror) this.application.JSengine.eval(AV.substring(3));
                                for (String Ind: Arr.keySet()) {
                                    ScriptObjectMirror props=(ScriptObjectMirror) Arr.get(Ind);
                                    // Each candidate's properties are written onto the shared
                                    // element itself. After the loop it holds the matching item's
                                    // values, or those of the last item tried when none matched.
                                    for (String propkey:  props.keySet()) bel.addProperty(propkey.toString(), props.get(propkey).toString());

                                    String newhashprompt = bel.getProperty("PROMPT");
                                    if (LuiString.is_not_null(newhashprompt))
                                    {
                                        // A dynamic item's code is the element code, a dash and
                                        // the decimal absolute value of PROMPT.hashCode(). For
                                        // example, PROMPT "Open" hashes to 2464362, so the item
                                        // code is "ACT1-2464362".
                                        newhashprompt = String.valueOf(Math.abs(newhashprompt.hashCode()));
                                        if (hashprompt.equals(newhashprompt))
                                        {
                                            el =bel; pActionCode=el.getCode(); break;
                                        }
                                    }
                                }
                            } catch (ScriptException e) {} catch (Exception e) {}
                        }
                        if (LuiString.like(AV, "SQL:%")){
                            // Element 0 of the result names the user connection and element 1 is
                            // the statement to run.
                            ArrayList<String> ac = application.getAppConnAndStmt(AV.substring(4),
                                                                                 this.getProperty("Connection"),
                                                                                 this.getFormID());
                            LuiAppConn appConn = this.getApplication().userDbConnections.get(ac.get(0));


                            LuiDbConn lc = null;
                            try {
                                // Session mode 'C' borrows a pooled connection, which is returned
                                // in finally. Otherwise the session's own connection is used and
                                // kept open.
                                if (appConn.getSessionMode()=='C') //подключение берётся из пула
                                    lc = appConn.connPool.GetFree(application.NLS.currentLang.locale,
                                                        application.NLS.currentLang.code,
                                                        application.code,
                                                        this.application.getLuiSessionID(),
                                                        this.application.getAppUser());
                                else lc = appConn.currentConnection;

                                ArrayList<LuiCollection_2> propsArray=lc.getSelectAllRowsValMap(ac.get(1));
                                if (propsArray != null) {
                                    for (int j=0; j<propsArray.size(); j++) {
                                        LuiCollection_2 props=propsArray.get(j);
                                        for (String propkey:  props.keySet()) bel.setProperty(propkey.toString(), props.Get_Element(propkey));
                                        String newhashprompt = bel.getProperty("PROMPT");
                                        if (LuiString.is_not_null(newhashprompt))
                                        {
                                            newhashprompt = String.valueOf(Math.abs(newhashprompt.hashCode()));
                                            if (hashprompt.equals(newhashprompt))
                                            {
                                                el=bel; pActionCode=el.getCode(); break;
                                            }
                                        }
                                    }
                                }
                            }
                            finally {
                                if (lc != null) if (appConn.getSessionMode()=='C') appConn.connPool.SetFree(lc);
                            }
                        }
                    }
                }
            }
        return el;
    }
    public void expandAction(String pActionCode, String pNode) throws LuiException, SQLException {
        String RootFormID = this.getVal("RootFormID");
        LuiAppElement el=null;

        el = findAndMute(pActionCode);
        if (el == null) return;
        // A dynamic item code is replaced by the real element code before rights and parameters
        // are looked up.
        pActionCode = el.getCode();

        // Expands only when the action exists and the user holds the RUN right on FEATURE.code.
        if(el.getProperty("ACTIVE").equals("EXIST"))
          if (this.application.getEffectiveRight("UI_ELEMENT", this.getProperty("FEATURE")+"."+pActionCode, "RUN").equals("Y")) {
              String ActionCommand = el.getProperty("COMMAND");
              // A command with a parameter suffix is cut back to the form code, e.g.
              // "ORDERS(MODE:1;)" becomes "ORDERS".
              if(LuiString.like(ActionCommand,"%(%:%;)")) {
                  int i=ActionCommand.indexOf("(");
                  ActionCommand = ActionCommand.substring(0, i);
              }
              String params = "";
              params = this.getParamString(pActionCode, params);
              LuiCollection_2 paramsCollection = new LuiCollection_2(params);
              String ActionConfig = paramsCollection.Get_Element("CONFIG");
              if (LuiString.is_null(ActionConfig))
                  ActionConfig = this.getProperty("ConfigCode");
              // An empty config code and DEFAULT both skip the check.
              if (!LuiString.NVL(ActionConfig, "DEFAULT").equals("DEFAULT")) {
                  LuiDbConn lc = this.application.metaConnPool.GetFree(this.application.NLS.currentLang.locale,
                                                                       this.application.NLS.currentLang.code,
                                                                       this.application.code,
                                                                       this.application.getLuiSessionID(),
                                                                       this.application.getAppUser());
                                                                       String cnt = "1";
                                                                       try {
                                                                           // Counts how many of the requested config and
                                                                           // DEFAULT exist for the target form. 2 keeps the
                                                                           // requested config, 1 falls back to DEFAULT, and 0
                                                                           // reports LUI-00015 while keeping the requested
                                                                           // code.
                                                                           cnt = lc.getSelectResult("select count(*) from lui_t_config where app_code='" + quoteLiteral(this.application.code) +
                                                                                 "' and form_code='" + quoteLiteral(ActionCommand) +
                                                                                 "' and code in('" + quoteLiteral(ActionConfig) + "','DEFAULT')");
                                                                       }
                                                                       finally {
                                                                           this.application.metaConnPool.SetFree(lc);
                                                                       }
                                                                       if (cnt.equals("1")) //найдена только одна из записей
                                                                           ActionConfig = "DEFAULT";
                                                                       if (cnt.equals("0")) //если запись конфигурации вообще не нашлась
                                                                           this.application.msgWriter.write("LUI-00015", ActionCommand);
              }

              String NewFormID = "FRM" + application.getNextUniqueID();
              LuiAppForm newfrm = (application.addForm(NewFormID, ActionCommand, "TREE"));
              // ConfigCode is set before the metadata load, so the load sees the chosen
              // configuration.
              newfrm.setProperty("ConfigCode", ActionConfig);
              application.loadFormFromMetadata(NewFormID, params, "REQUERY");
              // Links the new form into the tree: parent form, node, root and window. closeDetails
              // and changeState rely on these links.
              newfrm.setVal("ParentFormID", this.getFormID());
              newfrm.setConnectionProperty(params);
              newfrm.setVal("ParentNode", pNode);
              newfrm.setVal("RootFormID", RootFormID);
              newfrm.setVal("WindowID", this.getVal("WindowID"));
              newfrm.setVal("CommitMode",this.application.getProperty("COMMIT"));
              newfrm.setProperty("FType", "TREE");
                                                                   newfrm.setProperty("SelectionMode","Single");
              newfrm.requery();

              // Tells the client to expand the node on the root tree form. ChildsContextID carries
              // the new form's ID.
              LuiClCommandGroup XMLcg = this.application.commandWriter.addGroup("EA1");
              XMLcg.addParameter("FormID", RootFormID);
              LuiClCommand XMLcmd = XMLcg.addCommand("Node");
              XMLcmd.addScaPar("Node", pNode);
              XMLcmd.addScaPar("State", "Expanded");
              XMLcmd.addScaPar("ChildsContextID", NewFormID);
              XMLcmd.addScaPar("Label", newfrm.getProperty("HEADER"));
          }
    }

	public void expandRow(String pNode, String pContext)
			throws LuiException, SQLException {
		if (getType().equals("MENU")) {
			LuiCollection_2 concol = new LuiCollection_2(pContext);
			LuiAppElement mel = elements.get(concol
					.Get_Element("ACTION"));
			if (mel != null) {
				showMenuItems(pNode, pContext);
			}
			return;
		}
		String RootFormID = getVal("RootFormID");
		// null: no child nodes; an action code: the only plain child; " ": several children
		String OnlySelfCommand = null;
		LuiClCommandGroup XMLcg = application.commandWriter
				.addGroup("Expand_Row");
		XMLcg.addParameter("FormID", RootFormID);
		XMLcg.addParameter("Type", "ACTION");
		XMLcg.addParameter("Icon", "Catalog");
		XMLcg.addParameter("State", "Collapsed");
		for (int i = 0; i < elements.size(); i++) {
			LuiAppElement el = elSort(i);
			// Only form-level, runnable, existing list actions count as children. They also need
			// no initial or final procedure, a non-empty command, and a ROLE that is empty apart
			// from DBLCLICK or contains ALLEXPAND.
			if (el.getType().equals("ACTION") && el.getParent().equals("Form")) {
				if ((!LuiString.like(el.getCode(), "SYSMENU$%"))
						&& (!LuiString.like(el.getCode(), "COLMENU$%"))
						&& (!LuiString.like(el.getCode(), "CELLMENU$%"))) {
					if ((LuiString.NVL(el.getProperty("Run"), "Y").equals("Y"))
							&& (el.getProperty("ACTIVE").equals("EXIST"))) {
						if (el.getProperty("APPLY_TO").equals("N")
								&& el.getProperty("COMMAND_TYPE").equals("LIST")) {
							if (LuiString.is_null(el.properties.get("PROC_INITIALLY")
									.getComputedProperty())) {
								if ((LuiString
										.is_null(LuiString
												.RTrim(LuiString.LTrim(el.properties
														.get("ROLE")
														.getComputedProperty()
														.replace("DBLCLICK",""))))
										|| LuiString.like(
												el.properties.get("ROLE")
														.getComputedProperty(),
												"%ALLEXPAND%"))) {
									if (LuiString.is_null(el
											.getProperty("PROC_FINALLY"))) {
										String ActionCommand = el
												.getProperty("COMMAND");
										if (LuiString.is_not_null(ActionCommand)) {
											String AV = el.getProperty("DISPLAY");
											if (LuiString.like(AV, "SQL:%")) {
												ArrayList<String> ac = application
														.getAppConnAndStmt(AV.substring(4),
																getProperty("Connection"),
																getFormID());
												LuiAppConn appConn = getApplication().userDbConnections.get(ac.get(0));
												LuiDbConn lc = null;
												try {
													// Session mode 'C' borrows a pooled connection that
													// the finally block hands back. Other modes use the
													// shared current connection, which is never released
													// here.
													if (appConn.getSessionMode() == 'C') {
														lc = appConn.connPool
																.GetFree(	application.NLS.currentLang.locale,
																			application.NLS.currentLang.code,
																			application.code,
																			application.getLuiSessionID(),
																			application.getAppUser());

													} else {
														lc = appConn.currentConnection;
													}
													ArrayList<LuiCollection_2> propsArray = lc
														.getSelectAllRowsValMap(ac.get(1));
													if (propsArray != null) {
														// Any non-null query result marks the row as having
														// several children, even an empty one. SQL-driven
														// actions therefore never trigger the single-child
														// shortcut.
														OnlySelfCommand = " ";
														for (int j = 0; j < propsArray.size(); j++) {
															LuiCollection_2 props = propsArray
																	.get(j);
															// Each row's columns overwrite the element's own
															// properties, so PROMPT and ROLE below are read from
															// the current row. The element keeps the last row's
															// values afterwards.
															for (String propkey : props.keySet()) {
																el.addProperty(
																		propkey,
																		props.Get_Element(propkey));
															}
															String Prompt = el
																	.getProperty("PROMPT");
															if (LuiString.is_not_null(Prompt)) {
																LuiClCommand XMLcmd = XMLcg
																		.addCommand("Node");
																// The node id is the parent node, the action code
																// and the absolute prompt hash, e.g. "N1 ACT-12345".
																// Two prompts with equal hashes give the same id.
																XMLcmd.addScaPar(
																		"Node",
																		pNode
																				+ " "
																				+ el.getCode()
																				+ "-"
																				+ String
																						.valueOf(Math
																								.abs(Prompt
																										.hashCode())));
																XMLcmd.addScaPar(
																		"ParentNode",
																		pNode);
																String ico = LuiString
																		.GetIcoFromSquareBracket(Prompt);
																Prompt = LuiString
																		.RemoveIco(Prompt);
																XMLcmd.addScaPar(
																		"Label",
																		Prompt);
																if (LuiString
																		.is_not_null(ico)) {
																	XMLcmd.addScaPar(
																			"Icon",
																			ico);
																}
																if (LuiString.like(el
																		.getProperty("ROLE"),
																		"%ALLEXPAND%")) {
																	XMLcmd.addScaPar(
																			"State",
																			"AutoExpand");
																}
															}
														}
													}
												} finally {
													if ((lc != null)&&(appConn.getSessionMode() == 'C')) {
														appConn.connPool.SetFree(lc);
													}
												}

											} else {
												LuiClCommand XMLcmd = XMLcg
														.addCommand("Node");
												XMLcmd.addScaPar("Node", pNode
														+ " " + el.getCode());
												XMLcmd.addScaPar("ParentNode",
														pNode);
												String Prompt = el
														.getProperty("PROMPT");
												String ico = LuiString
														.GetIcoFromSquareBracket(Prompt);
												Prompt = LuiString
														.RemoveIco(Prompt);
												XMLcmd.addScaPar("Label", Prompt);
												if (LuiString.is_not_null(ico)) {
													XMLcmd.addScaPar("Icon", ico);
												}
												if (LuiString.like(el
														.getProperty("ROLE"),
														"%ALLEXPAND%")) {
													XMLcmd.addScaPar("State",
															"AutoExpand");
												}
												// The first plain action stores its code, and any
												// second one switches to the several-children
												// marker.
												if (LuiString
														.is_null(OnlySelfCommand)) {
													OnlySelfCommand = el
															.getCode();
												} else
													OnlySelfCommand = " ";
											}
										}

									}
								}
							}
						}
					}
				}
			}
		}
		// RTrim turns the " " marker into an empty value, so this branch runs only when exactly
		// one plain action child was found. The tree group is then dropped and that action runs in
		// place of the row being expanded.
		if (LuiString.is_not_null(LuiString.RTrim(OnlySelfCommand))) {
			application.commandWriter.removeGroup("Expand_Row");
			expandAction(OnlySelfCommand, pNode);
		} else {
			XMLcg = application.commandWriter.addGroup("ER1");
			LuiClCommand XMLcmd = XMLcg.addCommand("Node");
			XMLcmd.addScaPar("FormID", RootFormID);
			XMLcmd.addScaPar("Node", pNode);
			// With no children the row becomes a leaf. Otherwise the nodes queued under Expand_Row
			// are shown expanded.
			if (LuiString.is_null(OnlySelfCommand)) {
				XMLcmd.addScaPar("State", "Leaf");
			} else {
				XMLcmd.addScaPar("State", "Expanded");
			}
		}

	}

	/**
	 * The timer is registered once per application, since the "LUI Timer" property blocks later
	 * calls. "Y" means 1000 ms, "N" means off, and any other non-empty value is sent as the
	 * interval unchanged.
	 */
	public void checkRunTimer() throws LuiException, SQLException {
		if (LuiString.is_null(application.getProperty("LUI Timer"))) {
			String Timer = getVal("Timer");
			if (LuiString.is_null(Timer))
				Timer = "";

			if (Timer.equals("Y"))
				Timer = "1000";
			if (Timer.equals("N"))
				Timer = "";
			if (LuiString.is_not_null(Timer)) {
				application.setProperty("LUI Timer", "Y");
				LuiClCommandGroup XMLcg = application.commandWriter
						.addGroup("");
				LuiClCommand XMLcmd = XMLcg.addCommand("Event");
				XMLcmd.addScaParameter("EventCode", "Interval", "");
				XMLcmd.addScaParameter("MS", Timer, "");
			}
		}
	}

	public void clearElementsValue() throws LuiException, SQLException {
		for (String elCode : elements.keySet()) {
			// Only FIELD and ITEM elements hold values to clear.
			if (elements.get(elCode).getType().equals("FIELD")
					|| elements.get(elCode).getType().equals("ITEM")) {
				elements.get(elCode).setValue("", false, "N", false);
			}
		}
	}

	public void deleteBar() throws LuiException, SQLException {
		deleteRow();
	}

	public void deleteRow() throws LuiException, SQLException {
		// Deleting is ignored in QBE mode. The current column takes precedence over the current
		// field when looking up the DELETE action; with neither, form-level actions are used.
		if (!LuiString.compareString(getVal("Is_QBE_Mode"), "Y")) {
			application.changeSCN("DeleteRow");
			String action = checkHotKey("DELETE", LuiString.NVL(LuiString.NVL(getVal("CurrentColumn"), getVal("CurrentField")), "Form"));
			if (action != null) {
				runAction(action);
				application.checkDetails("");
			}
		}
	}
	
	/**
	 * Takes the first active action in sort order whose ROLE contains pRole. If none matches, the
	 * search climbs the parent chain until it reaches "Form" or a code that is not an element, and
	 * then returns null.
	 */
	public String checkHotKey(String pRole, String pCurItem) throws LuiException, SQLException {
		String action_code = null;
		for (int i = 0; i < elements.size(); i++) {
			LuiAppElement el = elSort(i);
			if (el.getType().equals("ACTION") && el.getParent().equals(pCurItem)
					&& LuiString.NVL(el.getProperty("Run"), "Y").equals("Y")	&&  
					LuiString.like(el.getProperty("ROLE"), "%"+pRole+"%")) {
				String active = el.getProperty("ACTIVE");
				if (active.equals("Y") || active.equals("EXIST")) {
					action_code = el.getCode();
					break;
				}
			}
		}
		if (action_code != null)
			return action_code;
		if (pCurItem.equals("Form"))
			return action_code;
		if (!elements.containsKey(pCurItem)) return action_code;
		return checkHotKey(pRole, elements.get(pCurItem).getParent());
	}
	
	public void defaultAction() throws LuiException, SQLException {
		LuiAppForm contextForm = this;
		
		// In QBE mode double-click looks for actions with the query-mode role instead.
		String role = "DBLCLICK";		
		if (LuiString.NVL(getVal("Is_QBE_Mode"), "N").equals("Y"))
			role = "DBLCLCK_IN_QUERY_MODE";

		application.changeSCN("DefaultAction");
		if (getType().equals("MENU")) {
			if (LuiString.is_not_null(getProperty("CurrentMenuItem"))) {
				LuiCollection_2 concol = new LuiCollection_2(getProperty("CurrentMenuItemContext"));
				LuiAppElement mel = null;
				if (elements.containsKey(concol.Get_Element("ACTION")))
					mel = elements.get(concol.Get_Element("ACTION"));
				if (mel != null) {
					// A menu item with no ROLE runs on double-click as well.
					if (LuiString.NVL(mel.getProperty("ROLE"), role).equals(role)) {
						setDynamicMenuItemProperty(mel, concol);
						runAction(mel.getCode());
						application.checkDetails("");
					}
				}
			}
			return;
		} else if (getType().equals("TREE")) {
			// A tree delegates the double-click to its context form. An unknown id makes it do
			// nothing.
			String ContextFormID = getVal("ContextForkID");
			if (application.forms.containsKey(ContextFormID))
				contextForm = application.forms.get(ContextFormID);
			else
				contextForm = null;
		}
		if (contextForm != null)
		{
			String parent = LuiString.NVL(LuiString.NVL(contextForm.getVal("CurrentColumn"), contextForm.getVal("CurrentField")), "Form");
			String elCode = contextForm.checkHotKey(role, parent);
			if (LuiString.is_not_null(elCode)) {
				contextForm.runAction(elCode);
				application.checkDetails("");
			}
		}
	}

	public void changeVisualParam(String pElement, String pProperty, String pValue) throws LuiException, SQLException {
		String Conf = LuiString.NVL(getProperty("ConfigCode"), "Virtual");
		String UserCfg = getVal("UserConfiguration");
		
		char c = 0;
		String VassalChangedValue = null;
		String VassalElementCode = null;
		String AfterElementCode = null;
		boolean b = true;
		// "Group" is treated as an alias for "Parent", and an empty parent means the form level.
		if (pProperty.equals("Group"))
			pProperty = "Parent";
		if (pProperty.equals("Parent") && LuiString.is_null(pValue))
			pValue = "Form";
		application.setVisualParams(getProperty("FEATURE"), Conf, pElement, pProperty, UserCfg, pValue, true); 
	}

	public void QBE() throws LuiException, SQLException {
		// Re-entering QBE mode clears the stored criteria. Entering it fresh closes the detail
		// forms first.
		if (getVal("Is_QBE_Mode").equals("Y"))
			listQBE.clear();
		else {
			closeDetails("Y");
		}

		LuiClCommandGroup XMLcg = application.commandWriter.addGroup("QBE");
		XMLcg.addParameter("FormID", getFormID());
		LuiClCommand XMLcmd = XMLcg.addCommand("Grid");
		XMLcmd.addScaPar("SelectionMode", "None");
		XMLcmd = XMLcg.addCommand("ClearGrid");
		XMLcmd = XMLcg.addCommand("QBEMode");
		XMLcmd = XMLcg.addCommand("Form");
		setVal("Is_QBE_Mode", "Y");
		setVal("CurrentRow", "1");
		// Saved criteria are redrawn as cells before the form values are cleared.
		for (String rnqbe : listQBE.keySet()) {
			HashMap<String, String> rowQBE = listQBE.get(rnqbe);
			for (String ec : rowQBE.keySet()) {
				XMLcmd = XMLcg.addCommand("Cell");
				XMLcmd.addScaParameter("RowNum", rnqbe, "");
				XMLcmd.addScaParameter("Code", ec, "");
				XMLcmd.addScaParameter("Show", rowQBE.get(ec), "");
			}
		}
		XMLcmd = XMLcg.addCommand("CurrentRow");
		XMLcmd.addScaParameter("FormID", getFormID(), "");
		XMLcmd.addScaParameter("RowNum", "1", "");
		XMLcmd.addScaParameter("Cell", getVal("CurrentColumn"), "");
		clearElementsValue();
		setUnderside();
	}

	public void invertChecking() throws LuiException, SQLException {
		String inv;

		application.changeSCN("InvertChecking");
		inv = LuiString.NVL(getVal("Inversion"), "N");
		if (inv.equals("Y"))
			setVal("Inversion", "N");
		else
			setVal("Inversion", "Y");

		// The checked flag of every remembered row is flipped to match the new inversion state.
		// Only values are replaced, so the iteration order is not disturbed.
		for (LuiCollection_2 keycol : checkRows.keySet()) {
			boolean b = checkRows.get(keycol);
			checkRows.replace(keycol, !b);
		}
		// Cached selection counts are cleared so that they are recomputed from the flipped rows.
		if (properties.containsKey("CountSelected"))
			properties.get("CountSelected").clearComputedValue(false);
		if (properties.containsKey("RowsSelectedJSON"))
			properties.get("RowsSelectedJSON").clearComputedValue(false);

		checkFrmDetails();
	}

	public void fBar(LuiClEvent pEv) throws LuiException, SQLException {
		String role = null;
		String pKey = pEv.name;
		application.changeSCN(pKey);
		switch (pKey) {
		case "F4Bar":
			role = "DUPLICATE";
			break;
		case "InsertBar":
		case "F6Bar":
			role = "ADD";
			break;
		case "QBE":
		case "F7Bar":
			role = "QBE";
			break;
		case "F8Bar":
			role = "EXECUTEQUERY";
			break;
		case "F9Bar":
			role = "F9";
			break;
		case "F1Bar":
			role = "F1";
			break;
		case "F5Bar":
			role = "F5";
			break;
		case "ShiftF6Bar":
			role = "DELETE";
			break;
		default:
			break;
		}
		if (role == null)
			return;
		String curItem = "Form";
		switch (getType()) {
		case "LIST":
			// While a list is in QBE mode, only query, help, dump, F9 and duplicate keys go
			// through.
			if (getProperty("Var Is_QBE_Mode").equals("Y") && !role.equals("QBE") && !role.equals("EXECUTEQUERY")
					&& !role.equals("F5") && !role.equals("F1") && !role.equals("F1") && !role.equals("F9")
					&& !role.equals("DUPLICATE"))
				return;
			curItem = getVal("CurrentColumn");
			break;
		case "BLANK":
			curItem = getVal("CurrentField");
			break;
		case "TREE":
			curItem = "Form";
			break;
		default:
			break;
		}
		// A missing current column or field falls back to form-level actions.
		String actionCode = checkHotKey(role, LuiString.NVL(curItem, "Form"));
		if (LuiString.is_not_null(actionCode)) {
			// memory dump actions are skipped when the dump key is disabled
			if (role.equals("F5") && application.getProperty("DUMP_KEY_DISABLE").equals("Y")
					&& elements.containsKey(actionCode) && (LuiString.like(elements.get(actionCode).properties
							.get("PROC_INITIALLY").getNonCompValue(), "Statistic:%")
							|| LuiString.like(elements.get(actionCode).properties.get("PROC_FINALLY").getNonCompValue(),
									"Statistic:%")))
				return;
			runAction(actionCode);
		} else {
			// With no bound action, F5 runs the memory dump plugin unless the dump key is
			// disabled.
			if (role.equals("F5") && !application.getProperty("DUMP_KEY_DISABLE").equals("Y")) {
				application.parser.plugins.get("Statistic")
						.execute(application.NLS.NLS("RUS:\u0414\u0430\u043c\u043f ;ENG:Memory Dump ;")
								+ application.code, null);
			}
			if (role.equals("F1")) {
				application.parser.plugins.get("Help").execute(getProperty("HEADER"), properties.get("HEADER"));
			}
		}
	}

	public void fieldButton(String pIconName) throws LuiException, SQLException {
		application.changeSCN("FieldButton");
		String cf = getVal("CurrentField");
		String action = null;
		if (elements.containsKey(cf)) {
			LuiCollection_2 buttons = new LuiCollection_2(elements.get(cf).getProperty("Buttons"));
			// The icon must be listed among the field's Buttons, and the first action under that
			// field with the same ICON is run.
			if (buttons.containsKey(pIconName)) {
				for (int i = 0; i < elements.size(); i++) {
					LuiAppElement el = elSort(i);
					if (el.getType().equals("ACTION") && el.getParent().equals(cf)
							&& el.getProperty("ICON").equals(pIconName)) {
						action = el.getCode();
						break;
					}
				}
			}
		}
		if (LuiString.is_not_null(action))
			runAction(action);
	}

	public void toolBarButton(String pIconName) throws LuiException, SQLException {
		application.changeSCN("ToolBarButton");
		if (LuiString.is_null(pIconName))
			return;
		for (int i = 0; i < elements.size(); i++) {
			if (elSort(i).getType().equals("ACTION")) {
				LuiAppElement el = elSort(i);
				// In QBE mode only SYSMENU$, COLMENU$ and CELLMENU$ actions answer toolbar
				// buttons.
				if ((!getVal("Is_QBE_Mode").equals("Y") || LuiString.like(el.getCode(), "SYSMENU$%")
						|| LuiString.like(el.getCode(), "COLMENU$%") || LuiString.like(el.getCode(), "CELLMENU$%"))
						&& el.getParent().equals("Form") && el.getProperty("ICON").equals(pIconName)) {
					String AV = el.getProperty("DISPLAY");
					if (AV.indexOf("SQL:", 0) > -1) {
						// menu items come from the rows of a query
						ArrayList<String> ac = application.getAppConnAndStmt(AV.substring(4), getProperty("Connection"),
								getFormID());
						LuiAppConn appConn = getApplication().userDbConnections.get(ac.get(0));
						LuiDbConn lc = null;
						try {
							if (appConn.getSessionMode() == 'C') {
								lc = appConn.connPool.GetFree(application.NLS.currentLang.locale,
										application.NLS.currentLang.code, application.code,
										application.getLuiSessionID(), application.getAppUser());
							} else {
								lc = appConn.currentConnection;
							}
							ArrayList<LuiCollection_2> propsArray = lc.getSelectAllRowsValMap(ac.get(1));
							if (propsArray != null && propsArray.size() > 0) {
								LuiClCommandGroup XMLcg = application.commandWriter.addGroup("ToolBarButton");
								XMLcg.addParameter("FormID", getFormID());
								XMLcg.addParameter("Type", "Action");
								LuiClCommand XMLcmd = XMLcg.addCommand("LocalMenu");
								for (int j = 0; j < propsArray.size(); j++) {
									LuiCollection_2 props = propsArray.get(j);
									for (String propkey : props.keySet()) {
										el.addProperty(propkey, props.Get_Element(propkey));
									}
									String Prompt = el.getProperty("PROMPT");
									if (LuiString.is_not_null(Prompt)) {
										XMLcmd = XMLcg.addCommand("AddMenuItem");
										XMLcmd.addScaPar("Code",
												el.getCode() + "-" + String.valueOf(Math.abs(Prompt.hashCode())));
										// Items are grouped by parent and sourceSeq / 10;
										// sourceSeq 35 gives "Form3", so sequences 30 to 39 share
										// one menu group.
										XMLcmd.addScaPar("Group", el.getParent() + String.valueOf(el.sourceSeq / 10));
										// Items that are not active are sent disabled, and their
										// label loses its icon.
										if (!LuiString.compareString(el.getProperty("ACTIVE"), "Y")) {
											XMLcmd.addScaPar("Enable", "N");
											Prompt = LuiString.RemoveIco(Prompt);
										}
										XMLcmd.addScaPar("Label", Prompt);
									}
								}
							}
						} finally {
							if ((lc != null) && (appConn.getSessionMode() == 'C')) {
								appConn.connPool.SetFree(lc);
							}
						}
					} else if (AV.indexOf("JS:", 0) > -1) {
						// menu items come from an array built by a script
						try {
							// The script must return an object whose values are objects of item
							// properties. A script error or a wrong shape yields no menu at all.
							ScriptObjectMirror Arr = (ScriptObjectMirror) application.JSengine.eval(AV.substring(3));
							LuiClCommandGroup XMLcg = application.commandWriter.addGroup("ToolBarButton");
							XMLcg.addParameter("FormID", getFormID());
							XMLcg.addParameter("Type", "Action");
							LuiClCommand XMLcmd = XMLcg.addCommand("LocalMenu");
							for (String Ind : Arr.keySet()) {
								ScriptObjectMirror props = (ScriptObjectMirror) Arr.get(Ind);
								for (String propkey : props.keySet()) {
									el.addProperty(propkey.toString(), props.get(propkey).toString());
								}
								String Prompt = el.getProperty("PROMPT");
								if (LuiString.is_not_null(Prompt)) {
									XMLcmd = XMLcg.addCommand("AddMenuItem");
									XMLcmd.addScaPar("Code",
											el.getCode() + "-" + String.valueOf(Math.abs(Prompt.hashCode())));
									XMLcmd.addScaPar("Group", el.getParent() + String.valueOf(el.sourceSeq / 10));
									if (!LuiString.compareString(el.getProperty("ACTIVE"), "Y")) {
										XMLcmd.addScaPar("Enable", "N");
										Prompt = LuiString.RemoveIco(Prompt);
									}
									XMLcmd.addScaPar("Label", Prompt);
								}
							}
						} catch (ScriptException e) {
						} catch (Exception e) {
						}
					} else if (el.isActionActive()) {
						// Only the first matching plain active action runs, and the loop stops
						// after it.
						runAction(el.getCode());
						if (!getVal("Is_QBE_Mode").equals("Y"))
							application.checkDetails("");
						return;
					}
				}
			}
		}
	}

	public void changeConfig(String pUsrConfig) throws SQLException, LuiException {
		String ParentFormID = getVal("ParentFormID");
		application.changeSCN("ChangeConfig");
		// A null or "0" configuration reloads the form from metadata. ParentFormID is read before
		// the reload and written back afterwards.
		if (LuiString.NVL(pUsrConfig, "0").equals("0")) {
			application.loadFormFromMetadata(getFormID(), getVal("TransitParam"), "REFRESH");
			setVal("ParentFormID", ParentFormID);
			setVal("UserConfiguration", pUsrConfig);
		} else {
			loadUserConfig(pUsrConfig);
		}
		reloadForm();
	}

    /**
     * Формирует группу команд клиенту с изменениями формы.
     */
    public void changes() throws LuiException, SQLException {
        LuiClCommandGroup XMLcg;

        // getType must not be null: it is dereferenced here and switched on below. A type with no
        // matching case sends only the title part.
        String FType = getType();

        LuiClCommand XMLcmd = null;

        // All commands of this pass go into one group named after the form, with FormID as
        // parameter.
        XMLcg = application.commandWriter.addGroup("Changes " + getFormID());
        XMLcg.addParameter("FormID", getFormID());

        // TREE forms send their header as a Node command below instead of a Form title.
        if (!FType.equals("TREE")) {
            String title = null;
            if (properties.containsKey("HEADER")) {
                if (properties.get("HEADER").changed()) title = getProperty("HEADER");
            }
            if (properties.containsKey("Var QBE_Title")) {
                if (properties.get("Var QBE_Title").changed()) title =  title + " " + getProperty("Var QBE_Title");
            }
            // title only flags whether HEADER or QBE title changed. The value sent is always both
            // properties joined without a separator, whichever one changed.
            if (title != null) {
                XMLcmd = XMLcg.addCommand("Form");
                XMLcmd.addScaPar("Title", getProperty("HEADER") + getProperty("Var QBE_Title"));
            }
        }
        
        int toolBarDecade = 0;


        switch (FType) {
            case "LIST": {
                LuiCollection_2 ToolBarButtons = makeSysToolBarBattonCollection();
                // QBE mode is on only when Is_QBE_Mode equals Y. In QBE mode the toolbar holds
                // only the system buttons.
                if (!LuiString.compareString(getVal("Is_QBE_Mode"), "Y")) {
                    for (int i = 0; i < elements.size(); i++) { 
                        LuiAppElement el = elSort(i);

                        switch(el.getType()) {
                            case "ACTION":
                                // Codes with the SYSMENU$, COLMENU$ or CELLMENU$ prefix get no
                                // toolbar icon or button here. Run defaults to Y when it is null.
                                if (!LuiString.like(el.getCode(), "SYSMENU$%") &&
                                        !LuiString.like(el.getCode(), "COLMENU$%") &&
                                        !LuiString.like(el.getCode(), "CELLMENU$%")) {
                                    if (LuiString.NVL(el.getProperty("Run"), "Y").equals("Y")) {
                                        if (el.getParent().equals("Form")) {
                                            String icon = el.getProperty("ICON");
                                            if (LuiString.is_not_null(icon)) {
                                                // An icon already on the toolbar is added again with
                                                // an empty explanation instead of a new entry with a
                                                // separator.
                                                if (ToolBarButtons.containsKey(icon)) {
                                                    ToolBarButtons.Add_Element(icon, "");
                                                } else {
                                                    // A separator is added whenever sourceSeq/10 differs
                                                    // from the previous decade, and its key is that
                                                    // previous decade's number of spaces. For example,
                                                    // with sourceSeq 12 and then 25, the step from
                                                    // decade 1 to 2 adds a one-space key before icon 25.
                                                    // Different widths keep separator keys from
                                                    // colliding.
                                                    if ((el.sourceSeq / 10) != toolBarDecade) {
                                                        // Новая десятка номеров - разделитель с ключом из пробелов
                                                        String keySep = "";
                                                        for (int j = 0; j < toolBarDecade; j++) {
                                                            keySep = keySep +  " ";
                                                        }
                                                        ToolBarButtons.Add_Element(keySep, "");
                                                        toolBarDecade = el.sourceSeq / 10;
                                                    }
                                                    ToolBarButtons.Add_Element(el.getProperty("ICON"), el.getProperty("EXPLANATION"));
                                                }
                                            }

                                            // The button is built only when the non-computed
                                            // BUTTON value is set. really starts false and is set
                                            // true only where a State is added below.
                                            if (LuiString.is_not_null(el.properties.get("BUTTON").getNonCompValue())) {
                                                XMLcmd = XMLcg.addCommand("Button");
                                                XMLcmd.really = false;
                                                XMLcmd.addScaPar("Code", el.getCode());
                                                addCommandParam(XMLcmd, el.getCode(), "BUTTON", "Label", true);
                                                addCommandParam(XMLcmd, el.getCode(), "EXPLANATION", "Hint", true);

                                                // In a list the button state is also resent when the
                                                // current row, selection count or selection mode
                                                // changes, not only the button's own properties. All
                                                // three form properties must exist.
                                                if (el.properties.get("BUTTON").changed() || el.properties.get("ACTIVE").changed()
                                                        || properties.get("Var CurrentRow").changed()
                                                        || properties.get("CountSelected").changed()
                                                        || properties.get("SelectionMode").changed()) {
                                                    if (LuiString.is_null(el.getProperty("BUTTON"))) {
                                                        XMLcmd.addScaPar("State", "Hidden");
                                                        XMLcmd.really = true;
                                                    } else if (el.isActionActive()) {
                                                        XMLcmd.addScaPar("State", "Active");
                                                        XMLcmd.really = true;
                                                    } else {
                                                        XMLcmd.addScaPar("State", "Disable");
                                                        XMLcmd.really = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                break;

                            case "ITEM":
                                // One Column command is shared by SORT, VISIBLE and CAPTION and is
                                // created only on the first change. A column with none of them
                                // changed sends nothing.
                                if (el.getProperty("Read").equals("Y")) {

                                    XMLcmd = null;

                                    if (el.properties.get("SORT").changed()) {
                                        XMLcmd = XMLcg.addCommand("Column");
                                        XMLcmd.addScaPar("Code", el.getCode());
                                        XMLcmd.addScaPar("Sort", el.getProperty("SORT"));
                                    }

                                    if (el.properties.get("VISIBLE").changed()) {
                                        if (XMLcmd == null) {
                                            XMLcmd = XMLcg.addCommand("Column");
                                            XMLcmd.addScaPar("Code", el.getCode());
                                        }
                                        if (el.getProperty("VISIBLE").equals("Y")) {
                                            XMLcmd.addScaPar("Enable", "Y");
                                        } else {
                                            XMLcmd.addScaPar("Enable", "N");
                                        }
                                    }

                                    if (el.properties.get("CAPTION").changed()) {
                                        if (XMLcmd == null) {
                                            XMLcmd = XMLcg.addCommand("Column");
                                            XMLcmd.addScaPar("Code", el.getCode());
                                        }
                                        XMLcmd.addScaPar("Title", el.getProperty("CAPTION"));
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                    }

                } else { // режим QBE
                    // Только видимость и значения QBE .
                    for (int i = 0; i < elements.size(); i++) {
                        LuiAppElement el = elSort(i);

                        if (el.getType().equals("ITEM"))     {
                            // In QBE mode visibility is forced to recalculate and compared with
                            // the cached currentValue instead of the changed flag.
                            el.properties.get("VISIBLE").recalculate = true;
                            String oldv = el.properties.get("VISIBLE").currentValue;
                            String newv = el.getProperty("VISIBLE");
                            if (!LuiString.compareString(oldv, newv)) {
                                XMLcmd = XMLcg.addCommand("Column");
                                XMLcmd.addScaPar("Code", el.getCode());
                                if (newv.equals("Y")) {
                                    XMLcmd.addScaPar("Enable", "Y");
                                } else {
                                    XMLcmd.addScaPar("Enable", "N");
                                }
                                // A saved ColWidth preference wins. Otherwise only WIDTH 0 or 6 is
                                // passed on; any other width sends a null Width.
                                String tstr = getVisualPref(el.getCode(), "ColWidth", null);
                                if (tstr == null) {
                                    if (el.getProperty("WIDTH").equals("0")) tstr = "0";
                                    if (el.getProperty("WIDTH").equals("6")) tstr = "6";
                                }
                                XMLcmd.addScaPar("Width", tstr);
                            }
                        }
                    }

                    // The QBE cell value is sent only when listQBE has an entry for the current
                    // row and, within it, for the current column.
                    String rown = getVal("CurrentRow");
                    if (listQBE.containsKey(rown)) {
                        HashMap<String,String> rowQBE = listQBE.get(rown);
                        String elcode = getVal("CurrentColumn");
                        if (rowQBE.containsKey(elcode)) {
                            XMLcmd = XMLcg.addCommand("Cell");
                            XMLcmd.addScaPar("Code", elcode);
                            XMLcmd.addScaPar("RowNum", rown);
                            XMLcmd.addScaPar("Show", rowQBE.get(elcode));
                        }
                    }

                }

                // A Form command goes out whenever the toolbar content differs from the stored
                // one. With ToolBar N it carries no button list, but the stored value is still
                // updated so the same set is not resent.
                if (!LuiString.compareString(ToolBarButtons.toString(), getVal("ToolBarButtons"))) {
                    XMLcmd = XMLcg.addCommand("Form");
                    if (!getProperty("ToolBar").equals("N")) {
                        XMLcmd.addScaPar("ToolBarButtons", ToolBarButtons.toString());
                    }
                    setVal("ToolBarButtons", ToolBarButtons.toString());
                }

                setUnderside();
                
                break;
            }

            case "BLANK": {
                // HashMap key order is not fixed, so the order of Field, Button and Group commands
                // inside the group is not fixed either.
                for (String elcode : elements.keySet()) {
                    LuiAppElement el = elements.get(elcode);

                    switch (el.getType()) {
                        case "FIELD":
                            if (el.getProperty("Read").equals("Y")) {
                                XMLcmd = XMLcg.addCommand("Field");
                                XMLcmd.really = false;

                                XMLcmd.addScaPar("Code", elcode);

                                String s1 = application.getVal("SCN name") + el.getCode();
                                String s2 = "EditValue" + getVal("CurrentField");
                                // Cursor and Show are sent only when the SCN name followed by the
                                // element code differs from EditValue followed by the current
                                // field.
                                if (!LuiString.compareString(application.getVal("SCN name") + el.getCode(),
                                        "EditValue" + getVal("CurrentField"))) {
                                    if (el.properties.containsKey("StartCursor") && 
                                        el.properties.containsKey("EndCursor")) {
                                        if (el.properties.get("StartCursor").changed() ||
                                            el.properties.get("EndCursor").changed()) {
                                            // Cursor is sent only when start and end are equal,
                                            // but any change in either still marks the command.
                                            if (el.getProperty("StartCursor").equals(el.getProperty("EndCursor"))) {
                                                XMLcmd.addScaPar("Cursor", el.getProperty("StartCursor"));
                                            }
                                            XMLcmd.really = true;
                                        }
                                    }

                                    if (el.properties.get("CHANGING").changed() || el.properties.get("SHOW").changed()
                                            || el.properties.get("VARIANTS").changed() || el.properties.get("Value").changed()
                                            || (properties.get("Var CurrentField").changed() && (LuiString.compareString(el.getCode(), lastCurrentField)
                                            || LuiString.compareString(getVal("CurrentField"), elcode)))) {
                                        
                                        // getFieldShow runs before the Show property is tested.
                                        // Only a changed Show adds the new value.
                                        String newShow = el.getFieldShow();
                                        if (el.properties.get("Show").changed()) {
                                            XMLcmd.addScaPar("Show", newShow);
                                            XMLcmd.really = true;
                                        }
                                    }
                                }

                                if (el.properties.get("VERIFIER").changed()) {
                                    if (LuiString.is_null(el.getProperty("VERIFIER"))) {
                                        XMLcmd.addScaPar("Verifier", "");
                                    } else {
                                        XMLcmd.addScaPar("Verifier", "fieldVerify." + el.getProperty("VERIFIER"));
                                    }
                                    XMLcmd.really = true;
                                }

                                if (el.properties.get("VISIBLE").changed() || el.properties.get("CHANGING").changed()
                                        || el.properties.get("DATA_TYPE").changed()) {
                                    String chan;
                                    // An invisible field becomes Hidden and a RICHTEXT field
                                    // becomes RichText. Neither gets KeyNavigable or ReadOnly.
                                    if (!el.isVisible()) {
                                        XMLcmd.addScaPar("Type", "Hidden");
                                        XMLcmd.really = true;
                                    } else {
                                        chan = el.getProperty("DATA_TYPE");
                                        if (chan.equals("RICHTEXT")) {
                                            XMLcmd.addScaPar("Type", "RichText");
                                            XMLcmd.really = true;
                                        } else {
                                            chan = el.getProperty("CHANGING");
                                            // C, like Y, U, H and B, is key-navigable, but it maps
                                            // to no type below. It is therefore sent as Text with
                                            // ReadOnly Y.
                                            if (chan.equals("Y") ||
                                                chan.equals("C") ||
                                                chan.equals("U") ||
                                                chan.equals("H") ||
                                                chan.equals("B")   ) {
                                                XMLcmd.addScaPar("KeyNavigable", "Y");
                                                XMLcmd.really = true;
                                            } else {
                                                XMLcmd.addScaPar("KeyNavigable", "N");
                                                XMLcmd.really = true;
                                            }
                                            String tstr = "ReadOnly";
                                            // Y gives Text, U Upper, H Passwd and B CheckBox. Any
                                            // other value leaves ReadOnly.
                                            switch (el.getProperty("CHANGING")) {
                                                case "Y": tstr = "Text";
                                                break;
                                                case "U": tstr = "Upper";
                                                break;
                                                case "H": tstr = "Passwd";
                                                break;
                                                case "B": tstr = "CheckBox";
                                                break;

                                            }
                                            if (tstr.equals("ReadOnly")) {
                                                XMLcmd.addScaPar("Type", "Text");
                                                XMLcmd.really = true;
                                                XMLcmd.addScaPar("ReadOnly", "Y");
                                                XMLcmd.really = true;
                                            } else {
                                                XMLcmd.addScaPar("Type", tstr);
                                                XMLcmd.really = true;

                                                XMLcmd.addScaPar("ReadOnly", "N");
                                                XMLcmd.really = true;
                                            }
                                        }
                                    }
                                }

                                addCommandParam(XMLcmd, elcode, "CAPTION", "Prompt", true);
                                addCommandParam(XMLcmd, elcode, "HINT", "Hint", true);
                                addCommandParam(XMLcmd, elcode, "HELPER_TEXT", "HelperText", true);
                                addCommandParam(XMLcmd, elcode, "PATTERN", "Pattern", true);
                                if (el.properties.get("VISUALIZATION").changed() || el.properties.get("MAKEUP").changed()
                                        || el.properties.get("CHANGING").changed()) {
                                    XMLcmd.addScaPar("Style", el.getProperty("VISUALIZATION"));
                                    XMLcmd.addScaPar("MakeUp", LuiString.RTrim(el.getProperty("MAKEUP"), "\n"));
                                    XMLcmd.really = true;
                                }

                                if (el.properties.get("VISIBLE").changed()) {
                                    // Zero lines adds Type Hidden to the command instead of a
                                    // Lines count.
                                    String lines = el.getLines4view();
                                    if (lines.equals("0")) {
                                        XMLcmd.addScaPar("Type", "Hidden");
                                    } else {
                                        XMLcmd.addScaPar("Lines", lines);
                                    }
                                    XMLcmd.really = true;
                                }

                                if (el.properties.get("OPTIONAL").changed()) {
                                    // Only OPTIONAL N makes the field mandatory. Every other value
                                    // sends Mandatory N.
                                    if (el.getProperty("OPTIONAL").equals("N")) {
                                        XMLcmd.addScaPar("Mandatory", "Y");
                                        XMLcmd.really = true;
                                    } else {
                                        XMLcmd.addScaPar("Mandatory", "N");
                                        XMLcmd.really = true;
                                    }
                                }

                                // For a checkbox field the Value is sent as its Icon.
                                if (el.getProperty("CHANGING").equals("B")) {
                                    addCommandParam(XMLcmd, elcode, "Value", "Icon", true);
                                }

                                addCommandParam(XMLcmd, elcode, "Parent", "Group", true);
                            }
                            break;

                        case "ACTION":
                            // Unlike LIST, only SYSMENU$ codes are excluded here.
                            if (!LuiString.like(el.getCode(), "SYSMENU$%")) {
                                if (LuiString.NVL(el.getProperty("Run"), "Y").equals("Y")) {
                                    // Тип родителя: форма, группа или поле
                                    String parType = el.getParent();
                                    if (!parType.equals("Form")) {
                                        if (elements.containsKey(parType)) {
                                            LuiAppElement pel = elements.get(parType);
                                            parType = pel.getType();
                                        } else {
                                            parType = "";
                                        }
                                    }
                                    if (parType.equals("Form") || parType.equals("GROUP")) {
                                        XMLcmd = XMLcg.addCommand("Button");
                                        XMLcmd.really = false;
                                        XMLcmd.addScaPar("Code", elcode);

                                        if (el.properties.get("ICON").changed() || el.properties.get("PROMPT").changed()) {
                                            XMLcmd.really = true;
                                            String prompt = el.getProperty("PROMPT");
                                            String ico = el.getProperty("ICON");
                                            if (LuiString.is_not_null(ico)) {
                                                // An icon goes into the label as a prefix. For
                                                // example, ICON save with PROMPT Save gives
                                                // [ico:save]Save.
                                                prompt = "[ico:" + ico + "]" + prompt;
                                            }
                                            XMLcmd.addScaPar("Label", prompt);
                                        }
                                        addCommandParam(XMLcmd, elcode, "EXPLANATION", "Hint", true);
                                        addCommandParam(XMLcmd, elcode, "Parent", "Group", true);

                                        if (el.properties.get("DISPLAY").changed() || el.properties.get("ACTIVE").changed()) {
                                            // DISPLAY Y with ACTIVE Y gives Active, and DISPLAY Y
                                            // otherwise gives Disable. Any other DISPLAY value
                                            // gives Hidden.
                                            if (el.getProperty("DISPLAY").equals("Y")) {
                                                if (el.getProperty("ACTIVE").equals("Y")) {
                                                    XMLcmd.addScaPar("State", "Active");
                                                    XMLcmd.really = true;
                                                } else {
                                                    XMLcmd.addScaPar("State", "Disable");
                                                    XMLcmd.really = true;
                                                }
                                            } else {
                                                XMLcmd.addScaPar("State", "Hidden");
                                                XMLcmd.really = true;
                                            }
                                        }
                                    } else if (parType.equals("FIELD")) {
                                        // Inside this branch the parent is known to exist, because
                                        // an unknown parent made parType empty. The field's
                                        // Buttons property is a serialized collection mapping each
                                        // icon to the action code that owns it.
                                        LuiAppElement pel = elements.get(el.getParent());
                                        String newIcon = el.getProperty("ICON");
                                        if (el.properties.get("ICON").changed()) {
                                            // Отработка события Icon у действия
                                            // Скрываем прежнюю иконку если она была
                                            String oldIcon = el.getProperty("OldIcon");
                                            el.setProperty("OldIcon", newIcon);
                                            LuiCollection_2 ToolBarButtons = new LuiCollection_2(pel.getProperty("Buttons"));
                                            // The old button is hidden and removed only when the
                                            // field's collection still maps that icon to this
                                            // action, so another action's button with the same
                                            // icon stays.
                                            if (LuiString.is_not_null(oldIcon) && ToolBarButtons.Get_Element(oldIcon).equals(elcode)) {
                                                XMLcmd = XMLcg.addCommand("FieldButton");
                                                XMLcmd.addScaPar("Code", oldIcon);
                                                XMLcmd.addScaPar("Field", pel.getCode());
                                                XMLcmd.addScaPar("State", "Hidden");
                                                ToolBarButtons.Erase_Element(oldIcon);
                                            }
                                            // Показываем кнопку с новой иконкой
                                            if (LuiString.is_not_null(newIcon)) {
                                                XMLcmd = XMLcg.addCommand("FieldButton");
                                                XMLcmd.addScaPar("Code", newIcon);
                                                XMLcmd.addScaPar("Field", pel.getCode());
                                                if (el.getProperty("ACTIVE").equals("Y")) {
                                                    XMLcmd.addScaPar("State", "Active");
                                                } else {
                                                    // An inactive field button is sent as Hidden, never
                                                    // as Disable.
                                                    XMLcmd.addScaPar("State", "Hidden");
                                                }
                                                // The icon is already owned by a different action,
                                                // so it is re-added with an empty owner. Only an
                                                // unowned icon gets a hint and records this action
                                                // as owner.
                                                if (ToolBarButtons.containsKey(newIcon)) {
                                                    if (!ToolBarButtons.Get_Element(newIcon).equals(elcode)) {
                                                        // тут mode list - появился немой combobox
                                                        ToolBarButtons.Add_Element(newIcon, "");
                                                    }
                                                } else {
                                                    XMLcmd.addScaPar("Hint", el.getProperty("EXPLANATION"));
                                                    ToolBarButtons.Add_Element(newIcon, elcode);
                                                }
                                            }
                                            // The updated icon map is written back to the parent
                                            // field so the next pass sees the current owners.
                                            pel.setProperty("Buttons", ToolBarButtons.toString());
                                        } else if (LuiString.is_not_null(newIcon) && el.properties.get("ACTIVE").changed()) {
                                            XMLcmd = XMLcg.addCommand("FieldButton");
                                            XMLcmd.addScaPar("Code", newIcon);
                                            XMLcmd.addScaPar("Field", pel.getCode());
                                            if (el.getProperty("ACTIVE").equals("Y")) {
                                                XMLcmd.addScaPar("State", "Active");
                                            } else {
                                                XMLcmd.addScaPar("State", "Hidden");
                                            }
                                        }
                                    }
                                }
                            }
                            break;

                        case "GROUP":
                            XMLcmd = XMLcg.addCommand("Group");
                            XMLcmd.really = false;
                            XMLcmd.addScaPar("Code", elcode);
                            addCommandParam(XMLcmd, elcode, "TITLE", "Prompt", true);
                            if (el.properties.get("GROUP_TYPE").changed()) {
                                XMLcmd.addScaPar("Type", getGroupNameForXML(el.getProperty("GROUP_TYPE")));
                                XMLcmd.really = true;
                            }
                            if (el.properties.get("SEEABLE").changed()) {
                                if (el.isVisible()) {
                                    XMLcmd.addScaPar("State", "Visible");
                                    XMLcmd.really = true;
                                } else {
                                    XMLcmd.addScaPar("State", "Hidden");
                                    XMLcmd.really = true;
                                }
                            }
                            if (el.properties.get("POSITION").changed()) {
                                String pp = getPromptPositionForGroup(el.getCode());
                                // AUTO is shown as UP, and NVL falls back to LEFT before the value
                                // is capitalized.
                                pp = pp.replace("AUTO", "UP");
                                pp = LuiString.NVL(pp, "LEFT");
                                pp = LuiString.withCapitalLetter(pp);
                                XMLcmd.addScaPar("FieldsPromptPosition", pp);
                                XMLcmd.really = true;
                            }
                            break;

                        default:
                            break;
                    }
                }

                // Cleared after every field is processed, so the comparison above used the field
                // from the previous pass. setField then receives the current field.
                lastCurrentField = null;
                setField(getVal("CurrentField"));
                break;
            }

            case "MENU": {
                for (int i = 0; i < elements.size(); i++) { 
                    LuiAppElement el = elSort(i);

                    if (el.getType().equals("ACTION")) {
                        if (!LuiString.like(el.getCode(), "SYSMENU%")) {
                            if (!LuiString.like(el.getProperty("ROLE"), "%RMB%") && !LuiString.like(el.getProperty("ROLE"), "%CLOSE%")) {
                                if (!el.properties.get("PROMPT").changed() && !el.properties.get("ICON").changed()
                                        && !el.properties.get("EXPLANATION").changed()
                                        && el.properties.get("DISPLAY").changed()) {

                                }
                            }
                        }
                    }
                }

                break;
            }

            case "CHART": {
                String Timer = null;

                LuiCollection_2 ToolBarButtons = makeSysToolBarBattonCollection();

                for (int i = 0; i < elements.size(); i++) {
                    LuiAppElement el = elSort(i);

                    switch(el.getType()) {
                        case "ACTION":
                            if (!LuiString.like(el.getCode(), "SYSMENU$%")) {
                                if (LuiString.NVL(el.getProperty("Run"), "Y").equals("Y")) {
                                    if (el.getParent().equals("Form")) {
                                        String icon = el.getProperty("ICON");
                                        if (LuiString.is_not_null(icon)) {
                                            if (ToolBarButtons.containsKey(icon)) {
                                                ToolBarButtons.Add_Element(icon, "");
                                            } else {
                                                // Same separator rule as in LIST: the key is
                                                // toolBarDecade spaces, taken before toolBarDecade
                                                // moves to sourceSeq/10. So seq 25 after seq 12 adds
                                                // a one-space separator.
                                                if ((el.sourceSeq / 10) != toolBarDecade) {
                                                    // Новая десятка номеров - разделитель с ключом из пробелов
                                                    String keySep = "";
                                                    for (int j = 0; j < toolBarDecade; j++) {
                                                        keySep = keySep +  " "; 
                                                    }
                                                    ToolBarButtons.Add_Element(keySep, "");
                                                    toolBarDecade = el.sourceSeq / 10;
                                                }
                                                ToolBarButtons.Add_Element(el.getProperty("ICON"), el.getProperty("EXPLANATION"));
                                            }
                                        }

                                        if (LuiString.is_not_null(el.properties.get("BUTTON").getNonCompValue())) {
                                            XMLcmd = XMLcg.addCommand("Button");
                                            XMLcmd.really = false;
                                            XMLcmd.addScaPar("Code", el.getCode());
                                            addCommandParam(XMLcmd, el.getCode(), "BUTTON", "Label", true);
                                            addCommandParam(XMLcmd, el.getCode(), "EXPLANATION", "Hint", true);

                                            // Chart buttons resend their state only on their own
                                            // BUTTON or ACTIVE change, not on row or selection
                                            // changes.
                                            if (el.properties.get("BUTTON").changed() || el.properties.get("ACTIVE").changed()) {
                                                if (LuiString.is_null(el.getProperty("BUTTON"))) {
                                                    XMLcmd.addScaPar("State", "Hidden");
                                                    XMLcmd.really = true;
                                                } else if (el.isActionActive()) {
                                                    XMLcmd.addScaPar("State", "Active");
                                                    XMLcmd.really = true;
                                                } else {
                                                    XMLcmd.addScaPar("State", "Disable");
                                                    XMLcmd.really = true;
                                                }
                                            }
                                        }
                                        // Добавляем обработку TIMER'a
                                        if (LuiString.like(el.getProperty("ROLE"), "%TIME%")) {
                                            // Any ROLE containing TIME sets Timer to Y unless it
                                            // already holds a value other than N. A later plain
                                            // TIME role therefore does not overwrite 500.
                                            if (LuiString.is_null(Timer) || Timer.equals("N")) Timer = "Y";
                                        }
                                        // TIME500 also matches %TIME%, so it first sets Y and then
                                        // becomes 500 here. Roles TIME500 then TIME leave 500. No
                                        // timer role at all stores null in Timer.
                                        if (LuiString.like(el.getProperty("ROLE"), "%TIME500%")) {
                                            Timer = "500";
                                        }
                                    }
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }

                // Stored even when null, so a chart without timer roles clears any earlier timer.
                setVal("Timer", Timer);
                // Добавили Timer к параметрам формы.

                // Проверка признака наличия функций панели кнопок
                if (!LuiString.compareString(ToolBarButtons.toString(), getVal("ToolBarButtons"))) {
                    XMLcmd = XMLcg.addCommand("Form");
                    // Состав панели передаётся, только если она не отключена
                    if (!getProperty("ToolBar").equals("N")) {
                        XMLcmd.addScaPar("ToolBarButtons", ToolBarButtons.toString());
                    }
                    setVal("ToolBarButtons", ToolBarButtons.toString());
                }

                // The chart is rebuilt only when its generator property changed.
                if (properties.get("CHART_GENERATOR").changed()) {
                    chart(XMLcg);
                }
                break;
            }

            case "TREE": {
                // The node is addressed by the root form and the parent node. The label has the
                // icon removed, and Icon is sent only when the header carries a bracketed icon.
                if (properties.get("HEADER").changed()) {
                    XMLcmd = XMLcg.addCommand("Node");
                    XMLcmd.addScaPar("FormID", getVal("RootFormID"));
                    XMLcmd.addScaPar("Node", getVal("ParentNode"));
                    XMLcmd.addScaPar("Label", LuiString.RemoveIco(getProperty("HEADER")));
                    if (LuiString.is_not_null(LuiString.GetIcoFromSquareBracket(getProperty("HEADER")))) {
                        XMLcmd.addScaPar("Icon", LuiString.GetIcoFromSquareBracket(getProperty("HEADER")));
                    }
                }
                break;
            }
        }
    }

  /*nodeRMB*/
  public void nodeRMB(String pNode, String pState, String pNType, String pContext, String pContextID) throws LuiException, SQLException {
    // The context ID names the target form unless pNode is null; then the node is reset and the
    // form reached through changeNode is used.
    String FormID = pContextID;
    if (LuiString.is_null(pNode)) {
      clearElementsValue();
      changeNode(pNode, pState, pNType, pContext, pContextID, "");
      FormID = getFormID();
    }
    application.setVal("FormID", FormID);
    LuiAppForm frm = application.forms.get(FormID);

    String menuitemcode = "";
    // For a menu, the context's ACTION names the clicked item. Its dynamic properties are applied
    // here, and its code lets its own RMB children pass the filter below.
    if (frm.getType().equals("MENU")) {
      LuiCollection_2 concol = new LuiCollection_2(pContext);
      if (frm.elements.containsKey(concol.Get_Element("ACTION"))) {
        LuiAppElement mel = frm.elements.get(concol.Get_Element("ACTION"));
        menuitemcode = mel.getCode();
        setDynamicMenuItemProperty(mel, concol);
      }
    }

    /*XML CLIENT ANSWER*/
    LuiClCommandGroup XMLcg = application.commandWriter.addGroup("NodeRMB");
    XMLcg.addParameter("FormID", FormID);
    XMLcg.addParameter("Type", "Action");
    LuiClCommand XMLcmd = XMLcg.addCommand("LocalMenu");

    // A collapsed ACTION node gets only the single "Open as list" item, coded with the last word
    // of pNode.
    if (LuiString.NVL(pNType, "").equals("ACTION") && LuiString.NVL(pState, "").equals("Collapsed")) {
      XMLcmd = XMLcg.addCommand("AddMenuItem");
      XMLcmd.addScaPar("Code", LuiString.Extract_Word(pNode, -1));
      XMLcmd.addScaPar("Label", application.NLS.NLS("RUS:Открыть как список;ENG:Open as list;"));
    } else {
      for (int i = 0; i < frm.elements.size(); i++) {
        LuiAppElement el = frm.elSort(i);
        /*если элемент типа Action*/
        if (el.getType().equals("ACTION") && (frm.getType().equals("MENU") ? (LuiString.like(el.getProperty("ROLE"), "%RMB%")) && (el.getProperty("Parent").equals("Form") || el.getProperty("Parent").equals(menuitemcode)) : el.getProperty("Parent").equals("Form"))
          /*и родитель Форма*/

          && (!LuiString.like(el.getCode(), "SYSMENU$%") && !LuiString.like(el.getCode(), "COLMENU$%") && !LuiString.like(el.getCode(), "CELLMENU$%") && LuiString.NVL(el.getProperty("Run"), "Y").equals("Y"))) {

          String AV = el.getProperty("DISPLAY");
          // A DISPLAY holding SQL: or JS: yields one menu item per returned row or entry instead
          // of one per action.
          if (AV.indexOf("SQL:", 0) > -1) {
            ArrayList<String> ac = application.getAppConnAndStmt(AV.substring(4), frm.getProperty("Connection"), getFormID());
            LuiAppConn appConn = getApplication().userDbConnections.get(ac.get(0));
            LuiDbConn lc = null;
            try {
              // In session mode 'C' a connection is borrowed from the pool and returned in the
              // finally block; otherwise the shared current connection is used and is not
              // released.
              if (appConn.getSessionMode() == 'C') {
                lc
                  = appConn.connPool.GetFree(application.NLS.currentLang.locale, application.NLS.currentLang.code, application.code, application.getLuiSessionID(), application.getAppUser());
              } else {
                lc = appConn.currentConnection;
              }
              ArrayList<LuiCollection_2> propsArray = lc.getSelectAllRowsValMap(ac.get(1));
              if (propsArray != null) {
                for (int j = 0; j < propsArray.size(); j++) {
                  LuiCollection_2 props = propsArray.get(j);
                  // Row values are written into the element's own properties, so after the loop
                  // the element keeps the last row's values.
                  for (String propkey : props.keySet()) {
                    el.addProperty(propkey, props.Get_Element(propkey));
                  }
                  String Prompt = el.getProperty("PROMPT");
                  if (LuiString.is_not_null(Prompt)) {
                    XMLcmd = XMLcg.addCommand("AddMenuItem");
                    // The prompt's hash is appended so that items produced from one action get
                    // distinct codes, e.g. "ACT1-" followed by the hash.
                    XMLcmd.addScaPar("Code", el.getCode() + "-" + String.valueOf(Math.abs(Prompt.hashCode())));
                    // Items are grouped by parent and by tens of sourceSeq, so sourceSeq 37 and 31
                    // under Form both fall into group "Form3".
                    XMLcmd.addScaPar("Group", el.getParent() + String.valueOf(el.sourceSeq / 10));
                    if (!LuiString.compareString(el.getProperty("ACTIVE"), "Y")) {
                      XMLcmd.addScaPar("Enable", "N");
                    }
                    XMLcmd.addScaPar("Label", Prompt);
                  }
                }
              }
            } finally {
              if (lc != null && appConn.getSessionMode() == 'C') {
                appConn.connPool.SetFree(lc);
              }
            }
          } else if (AV.indexOf("JS:", 0) > -1) {

            try {
              ScriptObjectMirror Arr = (ScriptObjectMirror) application.JSengine.eval(AV.substring(3));
              for (String Ind : Arr.keySet()) {
                ScriptObjectMirror props = (ScriptObjectMirror) Arr.get(Ind);
                for (String propkey : props.keySet()) {
                  el.addProperty(propkey.toString(), props.get(propkey).toString());
                }
                String Prompt = el.getProperty("PROMPT");
                if (LuiString.is_not_null(Prompt)) {
                  XMLcmd = XMLcg.addCommand("AddMenuItem");
                  XMLcmd.addScaPar("Code", el.getCode() + "-" + String.valueOf(Math.abs(Prompt.hashCode())));
                  XMLcmd.addScaPar("Group", el.getParent() + String.valueOf(el.sourceSeq / 10));
                  if (!LuiString.compareString(el.getProperty("ACTIVE"), "Y")) {
                    XMLcmd.addScaPar("Enable", "N");
                  }
                  XMLcmd.addScaPar("Label", Prompt);
                }
              }
            } catch (ScriptException e) {
            } catch (Exception e) {
            }

          } else if (AV.equals("Y") || (AV.equals("EXIST") && pNType.equals("ROW"))) {
            // A DISPLAY of EXIST shows the action only on ROW nodes.
            String Prompt = el.getProperty("PROMPT");
            if (LuiString.is_not_null(Prompt)
              && (!el.getProperty("ACTIVE").equals("EXIST")
              || !el.getProperty("COMMAND_TYPE").equals("LIST")
              /*AUTORUN Action*/
              || !LuiString.is_null(el.getNonCompValue("PROC_INITIALLY"))
              || !LuiString.is_null(el.getNonCompValue("PROC_FINALLY"))
              || !el.getProperty("APPLY_TO").equals("N")
              || !LuiString.is_not_null(el.getProperty("COMMAND"))
              || LuiString.like(LuiString.NVL(el.getProperty("ROLE"), ""), "%AUTO%"))) {
              XMLcmd = XMLcg.addCommand("AddMenuItem");
              XMLcmd.addScaPar("Code", el.getCode());
              XMLcmd.addScaPar("Group", el.getParent() + String.valueOf(el.sourceSeq / 10));
              if (!el.isActionActive()) {
                XMLcmd.addScaPar("Enable", "N");
              }
              XMLcmd.addScaPar("Label", Prompt);
            }
          }
        }
      }
    }
    // The group always holds LocalMenu. Below two commands no item was added, so nothing is sent.
    if (XMLcg.commandList.size() < 2) {
      application.commandWriter.removeGroup("NodeRMB");
    }
  }

  /**
   * Action Pattern Match
   *
   * @throws LuiException
   * @throws SQLException
   */
  public void patternMatch() throws LuiException, SQLException {
    String oldCurrentField = getVal("CurrentField");
    // Runs the action bound to the MATCH hot key for the current field. If there is none, the
    // client is told to move to the next field.
    String actionCode = checkHotKey("MATCH", oldCurrentField);
    if (LuiString.is_not_null(actionCode)) {
      application.changeSCN("PatternMatch");
      runAction(actionCode);
      String newCurrentField = getVal("CurrentField");
      // The client is told about the current field only when the action moved it.
      if (!LuiString.compareString(oldCurrentField, newCurrentField)) {
        LuiClCommandGroup XMLcg = application.commandWriter.addGroup("SetCurrentField");
        LuiClCommand XMLcmd = XMLcg.addCommand("CurrentField");
        XMLcmd.addScaPar("FormID", getFormID());
        XMLcmd.addScaPar("Field", newCurrentField);
      }

      checkFrmDetails();
    } else /*if !pattern*/ {
      /*XML CLIENT ANSWER*/
      LuiClCommandGroup XMLcg = application.commandWriter.addGroup("GotoNextField");
      LuiClCommand XMLcmd = XMLcg.addCommand("NextField");
      XMLcmd.addScaPar("FormID", getFormID());
    }
  }

  /*Duplicate*/
  public void duplicate() throws LuiException, SQLException {

    application.changeSCN("Duplicate");
    if (application.lastFieldValues != null) {
      for (String ec : elements.keySet()) {
        LuiAppElement el = elements.get(ec);
        if (el.getType().equals("FIELD")) {

          // Only fields whose CHANGING is C, Y, B, U or P take the last saved value; for any other
          // value ec is cleared to skip the copy.
          switch (LuiString.NVL(el.getProperty("CHANGING"), "N")) {
            case "C":
              break;

            case "Y":
              break;
            case "B":
              break;
            case "U":
              break;
            case "P":
              break;

            default:
              ec = null;
              break;
          }

          if (ec != null) {
            if (application.lastFieldValues.containsKey(ec)) {
              el.setValue(application.lastFieldValues.get(ec), false, "Y", false);
            }
          }
        }
      }
    }
    checkFrmDetails();
  }

  /*makeSysToolBarBattonCollection*/
  public LuiCollection_2 makeSysToolBarBattonCollection() throws LuiException, SQLException {
    LuiCollection_2 toolBarButtons = new LuiCollection_2("");

    // Toolbar buttons exist only on LIST and CHART forms. They are built from runnable form-level
    // SYSMENU$ actions that have an ICON and are not marked inactive.
    if (getType().equals("LIST") || getType().equals("CHART")) {
      for (int i = 0; i < elements.size(); i++) {
        LuiAppElement el = elSort(i);
        if (el.getType().equals("ACTION")
          && LuiString.NVL(el.getProperty("Run"), "Y").equals("Y")
          && (!el.getNonCompValue("ACTIVE").equals("N"))
          && (el.getParent().equals("Form")
          && (LuiString.like(el.getCode(), "SYSMENU$%") && (
          LuiString.is_not_null(el.getProperty("ICON"))
          )))) {

          toolBarButtons.Add_Element(
            el.getProperty("ICON"),
            el.getProperty("EXPLANATION"));
        }
      }
    }
    return toolBarButtons;
  }

  public void setConnectionProperty(String pParams) throws LuiException, SQLException {
    // A non-empty CONNECTION$ in the parameters overrides every other source.
    if (LuiString.is_not_null(pParams)) {
      LuiCollection_2 pc = new LuiCollection_2(pParams);
      if (pc.containsKey("CONNECTION$")) {
        String c = pc.Get_Element("CONNECTION$");
        if (LuiString.is_not_null(c)) {
          setProperty("Connection", c);
          return;
        }
      }
    }
    /*Если форма из коллекции но не из приложения LUI*/
    if (application.commonForms != null) {
      // A common form opened from an application other than LUI runs on the LUI$ connection;
      // everything else uses the application's connection.
      if (application.commonForms.containsKey(code) && (!application.code.equals("LUI"))) {
        setProperty("Connection", "LUI$");
      } else {
        setProperty("Connection", application.getProperty("Connection"));
      }
    } else {
      setProperty("Connection", application.getProperty("Connection"));
    }
  }

  public void resetChangeFlag() {
    // The form-level flag guards the walk, so properties and elements are reset only when
    // something changed.
    if (changeFlag) {
      for (String pkey : properties.keySet()) {
        properties.get(pkey).changeFlag = false;
      }
      for (String elc : elements.keySet()) {
        elements.get(elc).resetChangeFlag();
      }
      changeFlag = false;
    }
  }

  @Override
  public String getGenesis() {

    try {
      // Any lookup failure yields an empty string, and the whole genesis chain is lost, not just
      // this form's part.
      return ownerObj.getGenesis() +
        " " +
        getType() + ":" +
        getCode() + ";FormID:" + getFormID() + ";";
    } catch (LuiException ex) {
      return "";
    } catch (SQLException ex) {
      return "";
    }
  }

  @Override
  public String getGenesis4dmp() {
    try {
      return getType() + ":" + getCode();
    } catch (LuiException ex) {
      return "";
    } catch (SQLException ex) {
      return "";
    }
  }

  @Override
  public LuiApplication getApplication() {
    return application;
  }

  @Override
  public LuiAppForm getForm() {
    return this;
  }

  /**
   * Returns true when el1 sorts before el2. Elements under different parents are compared through
   * their ancestors, climbing until both share a parent.
   */
  public boolean compareElements(LuiAppElement el1, LuiAppElement el2) throws LuiException, SQLException {
    int S1 = 2;
    int S2 = 2;
    /*Разные деревья*/
    if (!el1.getParent().equals(el2.getParent())) {
      if ("Form".equals(el1.getParent())) {
        return compareElements(el1, elements.get(el2.getParent()));
      } else if ("Form".equals(el2.getParent())) {
        return compareElements(elements.get(el1.getParent()), el2);
      } else {
        return compareElements(elements.get(el1.getParent()), elements.get(el2.getParent()));
      }

    }

    // A PARAM always sorts first; two PARAMs go by mutSeq below.
    if ("PARAM".equals(el1.getType()) != "PARAM".equals(el2.getType())) {
      return "PARAM".equals(el1.getType());
    }

    // LIST ranks fixed groups 1, ordinary elements 2, overflow groups 3 and actions 4. BLANK ranks
    // actions inside non-side-by-side groups 3. Equal ranks fall back to mutSeq.
    switch (getType()) {
      case "LIST":
        if ("ACTION".equals(el1.getType())) {
          S1 = 4;
        }
        if ("ACTION".equals(el2.getType())) {
          S2 = 4;
        }

        if ("GROUP".equals(el1.getType())) {
          if ("OVERFLOW".equals(el1.getProperty("GROUP_TYPE"))) {
            S1 = 3;
          }
          if ("FIXED".equals(el1.getProperty("GROUP_TYPE"))) {
            S1 = 1;
          }
        }
        if ("GROUP".equals(el2.getType())) {
          if ("OVERFLOW".equals(el2.getProperty("GROUP_TYPE"))) {
            S2 = 3;
          }
          if ("FIXED".equals(el2.getProperty("GROUP_TYPE"))) {
            S2 = 1;
          }
        }
        if (S1 != S2) {
          return S1 < S2;
        }
        return el1.mutSeq < el2.mutSeq;

      case "BLANK":
        if ("ACTION".equals(el1.getType()) && !"Form".equals(el1.getParent())
          && !"SIDE_BY_SIDE".equals(elements.get(el1.getParent()).getProperty("GROUP_TYPE"))) {
          S1 = 3;
        }
        if ("ACTION".equals(el2.getType()) && !"Form".equals(el2.getParent())
          && !"SIDE_BY_SIDE".equals(elements.get(el2.getParent()).getProperty("GROUP_TYPE"))) {
          S2 = 3;
        }
        if (S1 != S2) {
          return S1 < S2;
        }

        return el1.mutSeq < el2.mutSeq;
      default:
        return el1.mutSeq < el2.mutSeq;
    }

  }

  /*Finds the least element, by compareElements, not yet in elSortedList*/
  public LuiAppElement findLeastThen(LuiAppElement pEl) throws LuiException, SQLException {

    // Follows any smaller unsorted element until none is smaller. The recursion depth can reach
    // the number of elements.
    for (String ec : elements.keySet()) {
      if (!pEl.getCode().equals(ec)) {
        LuiAppElement el = elements.get(ec);
        if (!elSortedList.contains(el)) {
          if (compareElements(el, pEl)) {
            String d = el.getCode() + "seq=" + String.valueOf(el.mutSeq) + "<" + pEl.getCode() + "seq=" + String.valueOf(pEl.mutSeq);

            return findLeastThen(el);
          }
        }
      }
    }
    return pEl;
  }

  /*getFullPath*/
  public String getFullPath() throws LuiException, SQLException {
    String retVal = "";
    String fType = getType();
    String parentID = "";
    String parentAction = "";
    String rootFormID = "";

    // Builds a breadcrumb of ";\n"-separated parts and prepends the parent form's path through
    // ParentFormID. The leading ";" is trimmed at the end.
    parentID = getVal("ParentFormID");
    switch (fType) {
      case "TREE":

        // The node text is added only for a current row above zero.
        if ((properties.containsKey("Var CurrentRow")) && (LuiString.is_not_null(getVal("CurrentRow")))
          && (Integer.valueOf(getVal("CurrentRow")) > 0)) {
          retVal = "/" + getProperty("NODE_TEXT");
        }
        rootFormID = getVal("RootFormID");
        if (LuiString.compareString(rootFormID, getFormID())) {
          retVal = ";\n"
            + application.NLS.NLS("RUS:Дерево;ENG:Tree;") + ": " + getProperty("HEADER")
            + ";\n"
            + application.NLS.NLS("RUS:Узел;ENG:Node;") + ": " + retVal;
        } else {
          // A non-root tree node returns its parent's path plus its header and skips the
          // calling-action part below.
          return application.forms.get(parentID).getFullPath() + "/" + getProperty("HEADER") + retVal;
        }
        break;
      case "LIST":

        LuiCollection_2 uk = getUK();

        for (String field : uk.keySet()) {
          // With keys A=1 and B=2 this builds ", A = 1, B = 2"; trimming " ," leaves "A = 1, B =
          // 2".
          retVal += ", " + elements.get(field).getProperty("CAPTION") + " = " + uk.Get_Element(field);
        }
        if (LuiString.is_not_null(retVal)) {
          retVal = retVal + ";\n" + application.NLS.NLS("RUS:Строка где ;ENG:At row where ;") + LuiString.LTrim(retVal, " ,");
        }
        retVal = ";\n" + application.NLS.NLS("RUS:Список;ENG:List;") + ": " + getProperty("HEADER") + retVal;
        break;

      case "MENU":
        retVal = ";\n" + application.NLS.NLS("RUS:Меню;ENG:Menu;") + ": " + getProperty("HEADER");

        String items = "";
        String currentItemContext = getProperty("CurrentMenuItemContext");
        if (LuiString.is_not_null(currentItemContext)) {
          LuiCollection_2 concol = new LuiCollection_2(currentItemContext);
          LuiAppElement el;
          String elcode = concol.Get_Element("ACTION");
          // Walks from the clicked item up to the form, building "Top->Sub->Item" from the
          // prompts.
          do {
            el = elements.get(elcode);
            if (LuiString.is_null(items)) {
              items = el.getProperty("PROMPT");
            } else {
              items = el.getProperty("PROMPT") + "->" + items;
            }

            elcode = el.getParent();
          } while (!elcode.equals("Form"));
        }

        retVal = retVal + application.NLS.NLS("RUS: Пункт: ;ENG: Item: ;") + items;
        break;
      case "BLANK":
        retVal = ";\n" + application.NLS.NLS("RUS:Бланк;ENG:Blank;") + ": " + getProperty("HEADER");
        break;
    }

    if (LuiString.is_not_null(parentID)) {
      parentAction = getVal("CallAction");
      if (LuiString.is_not_null(parentAction)) {
        // An AUTO-role calling action is shown as a detail; any other is shown with its prompt
        // and, if nested, its parent's caption or name.
        if ("AUTO".equals(application.forms.get(parentID).elements.get(parentAction).getProperty("ROLE"))) {
          retVal = ";\n" + application.NLS.NLS("RUS:Деталь;ENG:Detail;") + ": " + retVal;
        } else {
          String prompt = application.forms.get(parentID).elements.get(parentAction).getProperty("PROMPT");
          String role = application.forms.get(parentID).elements.get(parentAction).getProperty("ROLE");
          if (LuiString.is_not_null(role) && LuiString.is_null(prompt)) {
            prompt += "(" + role + ")";
          }
          prompt = LuiString.RemoveIco(prompt);
          String aparent = application.forms.get(parentID).elements.get(parentAction).getParent();
          if (!aparent.equals("Form")) {
            aparent = " " + application.NLS.NLS("RUS:элемента;ENG: at level of element;") + " " + LuiString.NVL(application.forms.get(parentID).elements.get(aparent).getProperty("CAPTION"), application.forms.get(parentID).elements.get(aparent).getProperty("Name"));
          } else {
            aparent = "";
          }
          retVal = ";\n" + application.NLS.NLS("RUS:Действие;ENG:Action;")
            + ": \"" + prompt + "\"" + aparent + retVal;
        }
      }
      retVal = application.forms.get(parentID).getFullPath() + retVal;
    }
    return LuiString.LTrim(retVal, ";");
  }

  //*selectedRows*//
  public String getSelectedRowsJSON() {
    ArrayList<LuiCollection_2> alc = new ArrayList<>();
    // Rows keep the order in which they were checked.
    for (LuiCollection_2 keycol : checkRows.keySet()) {
      alc.add(keycol);
    }
    return application.gson.toJson(alc);
  }

  public void addRef(String pElCode, String pActionCode, String pPropertyCode) throws LuiException, SQLException {
    if (elements.containsKey(pElCode)) {
      LuiAppElement el = elements.get(pElCode);
      if (el.properties.containsKey("Value")) {
        if (elements.containsKey(pActionCode)) {
          LuiAppElement ael = elements.get(pActionCode);
          if (ael.properties.containsKey(pPropertyCode)) {
            String vwc = el.getProperty("Value");
            // The reference goes in at EndCursor, defaulting to 0 and clamped to the value's
            // length. With value "abcd", cursor 2 and ref "X" the result is "abX¦cd".
            String ec = LuiString.NVL(el.getProperty("EndCursor"), "0");
            String ref = ael.getProperty(pPropertyCode);
            int curs = Integer.valueOf(ec);
            if (curs > vwc.length()) {
              curs = vwc.length();
            }
            vwc = vwc.substring(0, curs) + ref + "¦" + vwc.substring(curs);
            el.newValue(vwc, null, null, "Y", false, false);
          }
        }
      }
    }
  }

  public String getSelectedMenuItemsJSON() {
    LuiCollection_2 c = new LuiCollection_2("");
    for (LuiCollection_2 mic : checkRows.keySet()) {
      for (String mitem : mic.keySet()) {
        c.Add_Element(mitem, "Y");
      }
    }
    return c.ToJSON();
  }

  /*getQBEfromCell*/
  public String getQBEfromCell(Integer pRow, String pCol) {
    // Rows are keyed by their number as a string. A missing row or column gives "".
    if (listQBE.containsKey(pRow.toString())) {
      if (listQBE.get(pRow.toString()).containsKey(pCol)) {
        return listQBE.get(pRow.toString()).get(pCol);
      }
    }
    return "";
  }

  /** 
   * A bejövő JSon tömb alapján újraszámozza az ITEM elemek SORT property-jét.
   * @param p_json A bejövő JSon objektum
   * @throws LuiException Ha hibát talál a leírókban, a hiba szöveges leírását eldobja
   * @throws SQLException Egyéb JDBC okok
   */
  public void JSON2sort(String p_json) throws LuiException, SQLException {
    LuiDbConn lc=null;
    try {
      lc=application.metaConnPool.GetFree(
        application.NLS.currentLang.locale,
        application.NLS.currentLang.code,
        application.code,
        application.getLuiSessionID(),
        application.getAppUser());
      for(String ec:elements.keySet()) {
        if (elements.get(ec).getType().equals("ITEM") &&
            elements.get(ec).properties.containsKey("SORT")) {
          elements.get(ec).setProperty("SORT","");
          elements.get(ec).properties.get("SORT").clearCompVal();
        }
      }
      // Az aposztrófok duplázása, hogy a JSon szöveg ne törhesse meg az SQL literált.
      ArrayList<LuiCollection_2> newSorts=lc.getSelectAllRowsValMap(
          "select code,sort from json_to_recordset('"
          +String.valueOf(p_json).replace("'","''")
          +"')"
          +"as rec(code text,sort text,ad text,sort_nulls text)"
          +"order by abs(sort::numeric)");
      if (newSorts!=null) {
        for(int i=0;i<newSorts.size();i++) {
          LuiCollection_2 sortCol=newSorts.get(i);
          String sortN=String.valueOf(i+1);
          String sortSign="";
          String sortNull="";
          if (sortCol.Get_Element("sort").charAt(0)=='-') {
            sortSign="-";
            if (sortCol.Get_Element("sort").charAt(1)=='0') {
              sortNull="0";
            }
          } else if (sortCol.Get_Element("sort").charAt(0)=='0') {
            sortNull="0";
          }
          elements.get(sortCol.Get_Element("code")).setProperty("SORT",sortSign+sortNull+sortN);
        }
      }
    } finally {
      if (lc!=null) {
        application.metaConnPool.SetFree(lc);
      }
    }
  } // JSON2sort(..)
  
  /**
   * Összeállítja az űrlap fő lekérdezését a szűrési feltételekkel, rendezés nélkül.
   * @param p_where További szűrési feltétel (üres is lehet)
   * @return SQL lekérdezés
   * @throws LuiException Technikai hiba
   * @throws SQLException JDBC hiba
   */
  public String getQueryWithoutOrder(String p_where) throws LuiException, SQLException {
    LuiDbConn lc=null;
    LuiAppConn ac=null;
    String cc=getProperty("Connection");
    ac=application.userDbConnections.get(cc);
    String retval="";
    try {
      if (ac.getSessionMode()=='C') {
        lc=ac.connPool.GetFree(
            application.NLS.currentLang.locale,
            application.NLS.currentLang.code,
            application.code,
            application.getLuiSessionID(),
            application.getAppUser());
      } else {
        lc=ac.currentConnection;
      }
      if (lc==null) {
        application.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!");
      }
      String whe=addWhere(lc);
      if (LuiString.is_not_null(p_where) && LuiString.is_null(whe)) {
        whe="where "+p_where;
      } else if (LuiString.is_not_null(p_where) && LuiString.is_not_null(whe)) {
        whe=whe.replace("where ","where (")+") and ("+p_where+")"; 
      }
      retval="select * from ("+makeMainQuery()+")q$0 "+whe;
    } finally {
      if (ac!=null && lc!=null) {
        if (ac.getSessionMode()=='C') {
          ac.connPool.SetFree(lc);
        }
      }
    }
    return retval;
  }
  
  /**
   * Megkonstruálja a DG-re hivatkozó chartok lekérdezéséhez a lekérés SELECT részét.
   * @return (SQL kifejezés) "mezőnév" lista
   * @throws LuiException Technikai hiba
   * @throws SQLException JDBC hiba
   */
  public String getDataGroupSelectClause4Chart(String p_dg_id, String p_level) throws LuiException, SQLException {
    LuiDbConn lc=null;
    LuiDbConn mlc=null;
    LuiAppConn ac=null;
    Integer cursor=0;
    String cc=getProperty("Connection");
    ac=application.userDbConnections.get(cc);
    String stmt="";
    try {
      mlc=application.metaConnPool.GetFree(
          application.NLS.currentLang.locale, application.NLS.currentLang.code, application.code,
          application.getLuiSessionID(),
          application.getAppUser());
      if (ac.getSessionMode()=='C') {
        lc=ac.connPool.GetFree(
            application.NLS.currentLang.locale,
            application.NLS.currentLang.code,
            application.code,
            application.getLuiSessionID(),
            application.getAppUser());
      } else {
        lc=ac.currentConnection;
      }
      if (lc==null) {
        application.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!");
      }
      String tmp=mlc.getSelectResult("select lui_f_dg_get_clause4chart('chart_code',"+p_dg_id+","+p_level+")");
      int axescnt=1; // A csoportosító tengelyek száma (3D chartnál kettő).
      if (LuiString.like(tmp, "%3D")) {
        axescnt=2;
      }
      // Az összesítési mező vagy dimenzió első kulcsa:
      tmp=mlc.getSelectResult("select key from lui_f_collection2table(lui_f_dg_get_clause4chart('XYCOL',"+p_dg_id+","+p_level+")) order by key limit 1");
      int axesfrom=Integer.valueOf(tmp);
      
      stmt=getQueryWithoutOrder("").substring(8); // "select *" kivágva.
      String group_by=mlc.getSelectResult("select lui_f_dg_get_clause4chart('group by',"+p_dg_id+","+p_level+")");
      stmt=mlc.getSelectResult("select lui_f_dg_get_clause4chart('select',"+p_dg_id+","+p_level+")")+
          stmt+" "+group_by;
      cursor=lc.CursorOpen(stmt);
      ArrayList<ColInfo> colsInfo=lc.CursorGetColsInfo(cursor);
      stmt="select ";
      for(int i=0;i<colsInfo.size();i++) {
        ColInfo cf=colsInfo.get(i);
        String columnfunc=mlc.getSelectResult(
            "select COALESCE(min(sql_expression),'{COLUMN}') from lui_f_dg_get_function_list("+p_dg_id+")"
            +" where gora='TO_CHART' and dbms_type='"+lc.getDBvendor()+"' and src_datatype='"
            +cf.columnTypeName+"'");
        
        String colexp="";
        if (i<axescnt) {
          colexp=mlc.getSelectResult("select lui_f_dg_get_expression4group("+ p_dg_id +","+String.valueOf(i+axesfrom)+")");
          colexp=columnfunc.replace("{COLUMN}", colexp);
          colexp=colexp+" \"GI"+String.valueOf(i+1)+"\"";
        } else {
          colexp=mlc.getSelectResult("select lui_f_dg_get_expression4agg("+ p_dg_id +","+String.valueOf(i-axescnt+1)+")");
          colexp=columnfunc.replace("{COLUMN}", colexp);
          colexp=colexp+" \"SF"+String.valueOf(i-axescnt+1)+"\"";
        }
        if (i>0) {
          stmt+=",";
        }
        stmt+=colexp;
      }
    } finally {
      if (mlc!=null) {
        application.metaConnPool.SetFree(mlc);
      }
      if (ac!=null && lc!=null) {
        if (cursor!=null &&
            lc.CursorisOpen(cursor)) {
          lc.CursorClose(cursor);
        }
        if (ac.getSessionMode()=='C') {
          ac.connPool.SetFree(lc);
        }
      }
    }
    return stmt;
  }
  
  /**
   * A datagroup chart kiválasztott tengely értékeiből (p_dim0, p_dim1) szűrési feltételt állít elő,
   * és hozzáfűzi a p_where feltételhez.<br/>
   * A "nUlL" tengely értékre IS NULL feltételt képez.<br/>
   * Hiba esetén az addig összeállított feltételt adja vissza.
   * @return SQL feltétel
   * @throws LuiException Technikai hiba
   * @throws SQLException JDBC hiba
   */
  public String getDataGroupCondition(String p_dg_id, String p_level, String p_dim0, String p_dim1, String p_where) throws LuiException, SQLException {
    if (LuiString.is_null(p_dim0)) return p_where; 
    String retVal=p_where;
    LuiDbConn lc=null;
    LuiDbConn mlc=null;
    LuiAppConn ac=null;
    Integer cursor=0;
    String cc=getProperty("Connection");
    ac=application.userDbConnections.get(cc);
    try {
      mlc=application.metaConnPool.GetFree(
          application.NLS.currentLang.locale, application.NLS.currentLang.code, application.code,
          application.getLuiSessionID(),
          application.getAppUser());
      if (ac.getSessionMode()=='C') {
        lc=ac.connPool.GetFree(
            application.NLS.currentLang.locale,
            application.NLS.currentLang.code,
            application.code,
            application.getLuiSessionID(),
            application.getAppUser());
      } else {
        lc=ac.currentConnection;
      }
      if (lc==null) {
        application.msgWriter.write("LUI-00020", ". Lui:Null pointer detected!");
      }
      String stmt=
          "select"+
          mlc.getSelectResult("select lui_f_dg_get_clause4chart(' ',"+p_dg_id+","+p_level+")")+
          getQueryWithoutOrder("").substring(8);
      cursor=lc.CursorOpen(stmt);
      ArrayList<ColInfo> colsInfo=lc.CursorGetColsInfo(cursor);
      // A tengelyekhez tartozó kulcsok és adattípusok:
      LuiCollection_2 xycol=mlc.getSelectAllRowsTwoColsValMap("select key,value from lui_f_collection2table(lui_f_dg_get_clause4chart('xycol',"+p_dg_id+","+p_level+")) order by key");
      int cnt=0;
      String dimCond="";
      ColInfo colinfo=null;
      for(String colNo:xycol.keySet()) {
        if (cnt==0) {
          dimCond=p_dim0;
        } else {
          dimCond=p_dim1;
        }
        if (LuiString.is_not_null(dimCond)) {
          String expr=mlc.getSelectResult("select lui_f_dg_get_expression4group("+ p_dg_id +","+colNo+")");
          if (dimCond.equals("nUlL")) {
            dimCond=expr+" is null";
          } else {
            colinfo=colsInfo.get(cnt);
            colinfo.LuiDATATYPE=xycol.get(colNo);
            // Itt változtatom meg a típust is, mivel a konverziós szubrutin a LuiDATATYPE-ból indul ki.
            String convexp=mlc.getSelectResult("select sql_expression from lui_f_dg_get_function_list("+p_dg_id+")"+
                " where gora='FROM_CHART' and dbms_type='"+lc.getDBvendor()+"'"+
                " and res_datatype='"+colinfo.columnTypeName+"' limit 1");
            if (LuiString.is_not_null(convexp)) {
              // The chart value goes into the snippet's own string literal, so its quotes are doubled.
              dimCond=convexp.replace("{COLUMN}", quoteLiteral(dimCond));
              dimCond=expr+"="+dimCond;
            } else {
              LuiAppElement nel=new LuiAppElement(this, "ITEM", "ppp$qqq", 0);
              nel.addProperty("DATA_TYPE", xycol.get(colNo));
              nel.colinfo=colinfo;
              dimCond=application.dataConverter.getFromLuiConversion(dimCond,nel,lc);
              dimCond=expr+"="+dimCond;
            }
          } 
          if (LuiString.is_not_null(retVal)) {
            retVal+=" and ";
          }
          retVal+=dimCond;
        }
        cnt++;
      }
      
    } finally {
      if (mlc!=null) {
        application.metaConnPool.SetFree(mlc);
      }
      if (ac!=null && lc!=null) {
        if (cursor!=null &&
            lc.CursorisOpen(cursor)) {
          lc.CursorClose(cursor);
        }
        if (ac.getSessionMode()=='C') {
          ac.connPool.SetFree(lc);
        }
      }
      return retVal;
    }
  }
  
  /**
   * Megkeresi a LUI_L_CONFIGS ősűrlap LUI_L_ELEMENTS gyermekűrlapját, és újra lekérdezi.
   */
  public void requeryLuiElementsFormID() throws LuiException, SQLException {
    String fc;
    LuiAppForm frm=this;
    do {
      fc=frm.getParentID();
      if (!application.forms.containsKey(fc)) break;
      frm=application.forms.get(fc);
    } while (!frm.code.equals("LUI_L_CONFIGS"));
    if (!frm.code.equals("LUI_L_CONFIGS")) return;
    
    for(String fcc:application.forms.keySet()) {
      if (application.forms.get(fcc)
          .getParentID().equals(frm.getFormID())
          && application.forms.get(fcc).code.equals("LUI_L_ELEMENTS")) {
        frm=application.forms.get(fcc);
        break;
      }
    }
    if (!frm.code.equals("LUI_L_ELEMENTS")) return;
    frm.requery();
  }

}
