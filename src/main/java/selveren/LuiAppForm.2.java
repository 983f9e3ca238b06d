package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

  public class LuiAppForm extends LuiAppWFE { //Пользовательская форма (как UI фронт)  и объект, и вся логика обработки

    private String defIfSecond = ""; // Непусто при повторной загрузке формы
    public LuiApplication application; // Ссылка на приложение внутри которого выполняется форма - для доступа к процедурам приложения и т.п. действиям проекта
    // UI - рабочие переменные компонентов формы
    public HashMap<String,LuiAppElement> elements;   // Идентификатор элемента - свойства и параметры (наборы(списки) с массивами)
    public ArrayList<LuiAppElement> elSortedList;
    public String code = "";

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

          int i=0;
          while (i<this.elements.size()) {
            LuiAppElement el = elSort(i);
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
                        elParent=(String)defGTypes.get(elParent);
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
                            if (LuiString.is_not_null(cFieldButtons.Get_Element(icon))){
                              cFieldButtons.replace(icon,"");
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
}
