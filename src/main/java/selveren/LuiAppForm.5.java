package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import CalroZo.LuiException;
import java.sql.SQLException;
import java.util.HashMap;

public class LuiAppForm extends selveren.LuiAppWFE {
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
        
          // Rollback runs when NewAfter is CANCEL or isNeedLock is Y. The RUN action of the
          // LUI_L_CONFIGS form is exempt from the CANCEL rule. In every other case the action's
          // PROC_FINALLY runs instead. A successful rollback sets ARQ to NONE, which matches no
          // refresh case below, but only when the wizard override did not apply.
          if((("CANCEL".equals(newAfter))&&(!(lastAction.equals("RUN") && code.equals("LUI_L_CONFIGS"))))||(getVal("isNeedLock").equals("Y"))) {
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
                                      elements.get(lastColCode).setValue(LastContextStr.Get_Element(lastColCode), false, null, false);
                              else setElementsValues(LastContextStr);
                              // Рассылаем сигнал на грид
                              XMLcg = application.commandWriter.addGroup("ReQuery-Cell");
                              XMLcg.addParameter("FormID", getFormID());
                              XMLcg.addParameter("RowNum", String.valueOf(lastRowNum));
                              sendCellInfo(XMLcg, currentColCode, null, false);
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
  public LuiApplication application;
  public HashMap <String, LuiAppElement> elements; // elementy formy
  private boolean changeTotal = false; // в результате исполнения действия были изменения данных в базе
  public String code = "";
}
