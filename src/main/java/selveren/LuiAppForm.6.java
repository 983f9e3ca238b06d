package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class LuiAppForm extends LuiAppWFE {

    public HashMap<String,LuiAppElement> elements;
    public ArrayList<LuiAppElement> el4order;
    public LuiApplication application;
    
    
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
                
        String cc =  getProperty("Connection");
        ac = application.userDbConnections.get(cc);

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

         	if( getType().equals("MENU")){            
				frm.setProperty("CurrentMenuItem","");
				LuiCollection_2 mic = new LuiCollection_2("");	
				mic.Add_Element( pNode, frm.elements.get( pNode).getProperty("ACTIVE"));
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
		String oldParentNode = "*";
		String contextParentNode = "+";
        LuiAppForm oldfrm = null;
        LuiAppForm ctxfrm = null;
            
        LuiCollection_2 ContextColl = new LuiCollection_2(pContext);
		// InsideChangeNode is set when the context form changes, so that its requery does not call
		// back into changeNode.
		if( !OldWorkID.equals( pContextID ))
			setVal("InsideChangeNode","Y");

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
		// Not reset if an exception is thrown above.
		setVal("InsideChangeNode","");		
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
    
}
