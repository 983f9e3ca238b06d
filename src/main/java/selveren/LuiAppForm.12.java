package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.script.ScriptException;

import jdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * A form of an application, holding its elements by code. It builds client commands for closing,
 * tree expansion and node state.
 */
public class LuiAppForm extends LuiAppWFE{
    public LuiApplication application;
    public HashMap<String, LuiAppElement> elements;
    public String code = "";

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
    private static String quoteLiteral(String pValue) {
        // Single quotes are doubled for an SQL literal. A null value becomes the text "null".
        return String.valueOf(pValue).replace("'", "''");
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
        // HOST forms produce no close commands at all.
        if (this.getType().equals("HOST")) return;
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
            if (elements.containsKey(concol.Get_Element("ACTION"))) {
                mel = elements.get(concol.Get_Element("ACTION"));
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
                                                        this.code,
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

}
