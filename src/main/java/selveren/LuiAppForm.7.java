package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class LuiAppForm extends LuiAppWFE {
	public LuiApplication			application;
	public	HashMap<String,LuiAppElement>	elements;
	public LinkedHashMap<LuiCollection_2,Boolean> 	checkRows;

	public void gotoCell(String pRowNum, String pColCode,LuiCollection_2 pContext, boolean pXpen) throws LuiException, SQLException{
		application.changeSCN("GotoCell");
		String curColumn=getVal("CurrentColumn");
		boolean rowchanged=false;
		int oldRowNum=Integer.valueOf(LuiString.NVL(getVal("CurrentRow"),"0"));
		
		if(pContext!=null&&LuiString.is_not_null(pContext.toString())){
			setElementsValues(pContext);
			setVal("UK",getUK().toString());
		}						

		// pXpen forces the selection and underside refresh even when the row number is unchanged.
		// A non-numeric pRowNum throws here.
		if(LuiString.is_not_null(pRowNum)&& Integer.valueOf(pRowNum)!=oldRowNum){
			rowchanged=true;
		}
		if( rowchanged ||  pXpen)	{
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
		if(!pXpen){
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
				String NewValue=(properties.get("ADD_INFO")).getComputedProperty();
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
		String cc= getProperty("Connection");
		LuiAppConn ac=application.userDbConnections.get(cc);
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
								valBuffer= (String)lc.CursorGetRow(mainCursor).get(n) ;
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
								CurrentParent=(String)Levels2Parents.get(Level);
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
				elements.get(key).setValue((String)pCollection.get(key),false,"N",false);	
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
}
