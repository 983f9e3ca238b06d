package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.script.ScriptException;

import jdk.nashorn.api.scripting.ScriptObjectMirror;

public class LuiAppForm extends LuiAppWFE {

  public HashMap<String, HashMap<String, String>> listQBE;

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
        if (el.getType().equals("ACTION") && (frm.getType().equals("MENU") ? (LuiString.like(el.getProperty("ROLE"), "%RMB%")) && (el.getProperty("Parent").equals("Form") || el.getCode().equals(menuitemcode)) : el.getProperty("Parent").equals("Form"))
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
              el.setValue((String) application.lastFieldValues.get(ec), false, "Y", false);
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
          && el.getProperty("Run").equals("Y")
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

  public String code = "";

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

  /*public LuiApplication application*/
  public LuiApplication application;

  @Override
  public LuiApplication getApplication() {
    return application;
  }

  @Override
  public LuiAppForm getForm() {
    return this;
  }

  public HashMap<String, LuiAppElement> elements;

  public ArrayList<LuiAppElement> elSortedList;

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

    // A PARAM always sorts first.
    if ("PARAM".equals(el1.getType())) {
      return true;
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
        retVal = ";\n" + application.NLS.NLS("RUS:Меню;ENG:Меню;") + ": " + getProperty("HEADER");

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

  public LinkedHashMap<LuiCollection_2, Boolean> checkRows;

  //*selectedRows*//
  public String getSelectedRowsJSON() {
    ArrayList<LuiCollection_2> alc = new ArrayList<>();
    // Rows keep the order in which they were checked.
    for (LuiCollection_2 keycol : checkRows.keySet()) {
      alc.add(keycol);
    }
    String s = application.gson.toJson(alc);
    return s;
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
}
