package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import jdk.nashorn.api.scripting.ScriptObjectMirror;

public class LuiAppForm extends LuiAppWFE {

	public static final String CURSORSIGN = "¦";
	public static final String OFF$SET = "off$set";
	
	/**
	 * <…> placeholders are filled by plain text replacement, so every value must pass through
	 * quoteLiteral first.
	 */
	private static final String STMT4LOADFORMCONF = "select name FROM lui_t_config " + " where app_code='<app_code>' and form_code='<form_code>' and code='<config_code>'";

	private static final String STMT4LOADFORMELEM = "select code,name,etype,seq,element_code from lui_t_element where app_code='<app_code>' and form_code='<form_code>' order by seq";
	
	private String defIfSecond="";
	
	public LuiApplication application;
	
	public HashMap<String,LuiAppElement> elements;
	public ArrayList<LuiAppElement> elSortedList;
	public ArrayList<LuiAppElement> el4order;
	public HashMap<String,HashMap<String,String>> listQBE;
	
	private String lastCurrentField;
	
	public LinkedHashMap<LuiCollection_2,Boolean> checkRows;
	
	private boolean changeTotal = false;
	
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
				LuiAppForm ft = this.application.formTemplates.get(this.getTypeLB());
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
				LuiAppForm ft = this.application.formTemplates.get(this.getTypeLB());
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
								Integer seqAlfel = this.getNewSeq("PARAM");
								LuiAppElement Alfel = this.addElement(K,"PARAM",seqAlfel,K,"Form");
								Alfel.addProperty("isVariable","Y");
							};
							LuiAppElement Alfel = this.elements.get(K);
							String Alf = Alfel.getProperty("CHECK");
							
							if (LuiString.is_not_null(Alf)){}
							String parent;
							if (Alfel.properties.containsKey("Parent")) {
								parent = Alfel.getParent();  
							}else{
								Alfel.addProperty("Parent", "Form");
								parent="Form";
							};	
							Alfel.setProperty("Parent", parent);
							
							if (Alfel.properties.containsKey("VALUE")) {
								Alfel.properties.remove("VALUE");
								Alfel.addProperty("Value",V);
							};
							
							if (!Alfel.properties.containsKey("Value")) {
								Alfel.addProperty("Value",V);		
							};	
							Alfel.properties.get("Value").startedValue=V;
							
							// a value containing {…} is kept for recalculation, e.g.
							// "{Property:FormID}". Plain values such as "42" become currentValue
							// at once, and recalculate is cleared.
							if (LuiString.like(V, "%{%}%")) {
								Alfel.properties.get("Value").recalculate=true;
							} else {
								Alfel.properties.get("Value").currentValue=V;
								Alfel.properties.get("Value").recalculate=null;
							}
							
							if (LuiString.is_null(Alfel.getProperty("EType"))) {	Alfel.setProperty("EType", "PARAM"); }
														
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
			// message. The finally block releases the connection again in the same guarded way.
			try {this.application.metaConnPool.SetFree(conn);} catch (Exception e) {};	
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
		return pValue == null ? null : pValue.replace("'", "''");
	};

}
