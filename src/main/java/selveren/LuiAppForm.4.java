package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;
import java.sql.SQLException;
import java.util.HashMap;

public class LuiAppForm extends LuiAppWFE {
    public LuiApplication application;
    public HashMap<String, LuiAppElement> elements;
    private boolean changeTotal=false;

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
            if (!el.getProperty("LastRunSCN").equals(getCurrentSCN())) {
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
                    paramCol.Add_Element("P_CONFIGCODE", config);
                    paramCol.Add_Element("CONFIG", "DEFAULT");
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
                    XMLcmd.addScaPar("Params","Code:" + actionCommand+";"+params);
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
}
