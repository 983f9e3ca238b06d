package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;

import GalveRex.LuiLang;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Form of an application. Fills form elements from a query result, prepares
 * blank fields, list items and template actions, and orders the list elements.
 */
public class LuiAppForm extends LuiAppWFE
{
	public LuiApplication application;
	public HashMap<String, LuiAppElement> elements;
	public ArrayList<LuiAppElement> el4order;
	public String code = "";
	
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
			// The first row fills FIELD definitions and PARAM values. Diff=N marks a field as
			// matching all rows so far.
			if (lc.CursorNextRow(cursor))
			{
				for (int i = 0; i < lc.CursorGetCols(cursor); i++)
				{
					elCode = colsinfo.get(i).alias.toUpperCase();
					elVal = (String)lc.CursorGetRow(cursor).get(i);
					if (elements.containsKey(elCode))
					{
						if (elements.get(elCode).getType().equals("FIELD"))
						{
							ldt = (elements.get(elCode).getProperty("DATA_TYPE"));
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
						elVal = (String)lc.CursorGetRow(cursor).get(i);
						if (elements.containsKey(elCode))
						{
							if ((elements.get(elCode).getType().equals("FIELD"))&&("N".equals(LuiString.NVL(elements.get(elCode).getProperty("Diff"),"N"))))
							{
								noneLeft = false;
								if (!LuiString.compareString(elVal, elements.get(elCode).getProperty("DEFINITION")))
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
					el.setValue(lcol.toString(), false, "N", false);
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
								"JS:"+el.getCode()+"='{F:"+el.getCode()+"}{Property:NLS}:'+'{F:"+el.getCode()+"-{Property:NLS}}'.replace(';', '#$')+';'",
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
									// A clashing PARAM code gets the template seq appended. For
									// example, an existing "P_ID" with seq 3 becomes "P_ID3".
									if (elements.containsKey(PactTemplCode)) {PactTemplCode = PactTemplCode + String.valueOf(PeTempl.sourceSeq);}

									Pnel = addElement(PactTemplCode, "PARAM", PeTempl.sourceSeq,PeTempl.getProperty("Name"), ncode);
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
									if (elements.containsKey(PactTemplCode)) {PactTemplCode = PactTemplCode + String.valueOf(PeTempl.sourceSeq);}

									Pnel = addElement(PactTemplCode, "PARAM", PeTempl.sourceSeq,PeTempl.getProperty("Name"), ncode);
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
			if (el4order.get(i).getProperty("SORT").contains("0")) newS=newS+"0";
			newS+=String.valueOf(i+1);
			el4order.get(i).setProperty("SORT", newS);
		}
		setVal("Elements", "");
		setUsrConfigListProperty();
	}
	
}
