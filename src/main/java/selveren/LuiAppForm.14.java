package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import CalroZo.LuiException;
import java.sql.SQLException;
import java.util.HashMap;

public class LuiAppForm extends LuiAppWFE {

    public LuiApplication application;
    
    public HashMap<String, LuiAppElement> elements;
    
    /**
     * QBE values per row: the outer key is the row number and the inner key is the element code,
     * and the value is sent as the cell's Show.
     */
    public HashMap<String, HashMap<String,String>> listQBE;

    /**
     * Field that was current on the previous pass, used to refresh it after the current field
     * moves.
     */
    private String   lastCurrentField;
    
    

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
}
