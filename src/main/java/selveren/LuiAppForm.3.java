package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class LuiAppForm extends LuiAppWFE {
    private String defIfSecond = "";

    public LuiApplication application;
    public HashMap<String, LuiAppElement> elements;
    public String code = "";

    /**
     * Builds the toolbar list from form-level ACTION elements and also emits a Button command per
     * element with a BUTTON value. It turns on the form timer when an action's ROLE asks for it.
     */
    public void prepareChart(LuiClCommandGroup pXMLcg) throws LuiException, SQLException  {
        LuiAppElement el=null;
        String aPa=null;
        String LocBut=null;
        LuiClCommand XMLcmd = null;
        //Toolbar
        LuiCollection_2 toolBarButtons = makeSysToolBarBattonCollection();
        int toolBarDecade = 0;
        for(String elcode : this.elements.keySet()) {
            el = this.elements.get(elcode);
            if (el.getType().equals("ACTION")) {
                if(!LuiString.like(el.getCode(),"SYSMENU$%") && el.getProperty("Run").equals("Y") && !el.getNonCompValue("ACTIVE").equals("N")) {
                    if (el.getParent().equals("Form")) {
                        if(LuiString.is_not_null(el.getProperty("ICON"))){
                            // An icon already in the list is added again with an empty text
                            // instead of getting a second slot.
                            if(toolBarButtons.containsKey(el.getProperty("ICON"))){
                                toolBarButtons.Add_Element(el.getProperty("ICON"), "");
                            } else {
                                // a new decade of sourceSeq starts a separator, keyed by a run of spaces
                                if (el.sourceSeq/10!=toolBarDecade) {
                                    String keySep = "";
                                    for (int j=0; j<toolBarDecade; j++) keySep=keySep+" ";
                                    toolBarButtons.Add_Element(keySep, "");
                                    toolBarDecade = el.sourceSeq / 10;
                                }
                                toolBarButtons.Add_Element(el.getProperty("ICON"), el.getProperty("EXPLANATION"));
                            }
                        }
                    } else {
                        if(LuiString.is_not_null(el.getNonCompValue("ICON"))) {
                            aPa = el.getParent();
                            // The parent must be an existing element. Each child with an icon
                            // appends "code:;" to the parent's LocBut list.
                            LocBut= this.elements.get(aPa).getProperty("LocBut");
                            LocBut = LocBut + el.getCode() + ":;";
                            this.elements.get(aPa).setProperty("LocBut", LocBut);
                        }
                    }
                    if( LuiString.is_not_null(el.getNonCompValue("BUTTON"))) {
                        XMLcmd = pXMLcg.addCommand("Button");
                        XMLcmd.addScaParameter("Code",el.getCode(),def());
                        XMLcmd.addScaParameter("Group",el.getParent(),"Form");
                        XMLcmd.addScaParameter("Hint",el.getProperty("EXPLANATION"),def());
                        XMLcmd.addScaParameter("Label",el.getProperty("BUTTON"),def());
                        // An empty BUTTON label hides the button whatever its active state.
                        if (LuiString.is_null(el.getProperty("BUTTON"))){
                            XMLcmd.addScaParameter("State","Hidden",def());
                        } else
                        if (el.isActionActive()) {
                            XMLcmd.addScaParameter("State","Active",def());
                        } else if(LuiString.is_not_null(defIfSecond)){
                            XMLcmd.addScaParameter("State","Disable",def());
                        }
                    }
                    // Only an unset or "N" Timer is raised to "Y". This means a later plain TIME
                    // role never turns an earlier "500" back into "Y".
                    if (LuiString.like(el.getNonCompValue("ROLE"),"%TIME%") && (LuiString.is_null(this.getVal("Timer")) || this.getVal("Timer").equals("N"))) {
                        this.setVal("Timer","Y");
                    }
                    // TIME500 also matches %TIME%, so the branch above sets "Y" first and this
                    // overrides it with "500".
                    if (LuiString.like(el.getNonCompValue("ROLE"),"%TIME500%")) {
                        this.setVal("Timer","500");
                    }
                }
                // This is rewritten on every ACTION element, so only the value after the loop is
                // complete.
                this.setVal("ToolBarButtons",toolBarButtons.toString());
            }
        }

        XMLcmd = pXMLcg.addCommand("Form");
        // ToolBar set to "N" suppresses the toolbar even though the list was built.
        if (! getProperty("ToolBar").equals("N")) {
            XMLcmd.addScaPar("ToolBarButtons",getVal("ToolBarButtons"));
        }
    }

    public void chart(LuiClCommandGroup pXMLcg) throws LuiException, SQLException  {
        // Click values from an earlier chart would otherwise be read by click actions on the new
        // one.
        for(String pc : this.properties.keySet()){
            if(LuiString.like(pc,"Click%")) {
                this.properties.get(pc).currentValue ="";
                this.properties.get(pc).startedValue ="";
            }
        }
        LuiClCommand XMLcmd = null;

        if(pXMLcg==null){pXMLcg = this.application.commandWriter.addGroup("Chart");}
        XMLcmd = pXMLcg.addCommand("Chart");
        XMLcmd.addScaPar("FormID", this.getFormID());
        // ChartStatus is read before it is set below. An existing chart gets setOption to update
        // in place, and a first call creates it.
        if (LuiString.is_not_null(getProperty("ChartStatus"))){XMLcmd.addScaPar("Command","setOption");}
        XMLcmd.addJPar("Data", this.getProperty("CHART_GENERATOR"));
        this.addProperty("ChartStatus","RUN");
    }

    public void chartClick(String pParams) throws LuiException, SQLException{
        // The raw parameters are kept even when only some fields can be read.
        addProperty("ClickJSONparams",pParams);
        JsonElement JSONRoot = application.JSONparser.parse(pParams);
        JsonElement JSONEl = JSONRoot.getAsJsonObject().get("componentType");
        // pParams must be a JSON object with componentType. Without it this call fails before any
        // action runs.
        addProperty("ClickComponentType",JSONEl.getAsString());
        JSONEl = JSONRoot.getAsJsonObject().get("seriesID");
        if (JSONEl!=null) {addProperty("ClickSeriesID",JSONEl.getAsString());}
        JSONEl = JSONRoot.getAsJsonObject().get("seriesName");
        // All data fields are taken only when the click names a series.
        if (JSONEl!=null) {
            addProperty("ClickSeriesName",JSONEl.getAsString());
            JSONEl = JSONRoot.getAsJsonObject().get("dataIndex");
            if (JSONEl!=null) {addProperty("ClickDataIndex",JSONEl.getAsString());}
            JSONEl = JSONRoot.getAsJsonObject().get("data");
            if (JSONEl!=null) {
                JsonElement JSONdataValue = null;
                JsonElement JSONdataName = null;
                addProperty("ClickData",JSONEl.toString());
                // data may be a primitive or an array. Then getAsJsonObject throws, name stays
                // null, and the whole data is used as the value.
                try{JSONdataName = JSONEl.getAsJsonObject().get("name");}catch(Exception e){}
                if (JSONdataName!=null){
                    if (!JSONdataName.isJsonNull()) {
                        addProperty("ClickDataName", JSONdataName.getAsString());
                        JSONdataValue = JSONEl.getAsJsonObject().get("value");
                        if (JSONdataValue != null) {
                            addProperty("ClickDataValue", JSONdataValue.toString());
                        }
                    } else {
                        // An object with a JSON-null name is used whole as the value. Its name and
                        // first dimension get the marker "nUlL".
                        JSONdataValue = JSONEl;
                        addProperty("ClickDataValue", JSONdataValue.toString());
                        addProperty("ClickDataValueDim"+0, "nUlL");
                        addProperty("ClickDataName", "nUlL");
                    }
                } else {
                    JSONdataValue = JSONEl;
                    addProperty("ClickDataValue", JSONdataValue.toString());
                }
                if (JSONdataValue != null && JSONdataValue.isJsonArray())
                {
                    JsonArray JSONdataArray = JSONdataValue.getAsJsonArray();
                    // Each array entry becomes ClickDataValueDim<i>. For [5,"a",null] that gives
                    // Dim0="5", Dim1="a", Dim2="nUlL". Indices beyond this array are not touched
                    // here. Only chart() and chartClear() reset Click values.
                    for(int i=0; i < JSONdataArray.size(); i++)
                    {
                        if (!JSONdataArray.get(i).isJsonNull()){
                            addProperty("ClickDataValueDim"+String.valueOf(i), JSONdataArray.get(i).getAsString());
                        } else {
                            addProperty("ClickDataValueDim"+String.valueOf(i), "nUlL");
                        }
                    }
                }
            }
        }
        //run actions
        for (int i=0; i < this.elements.size(); i++) {
            LuiAppElement el = this.elSort(i);
            if(el.getParent().equals("Form") && el.getType().equals("ACTION")
                    && LuiString.like(el.getProperty("ROLE"),"%CHART_CLICK%")
                    && el.getProperty("ACTIVE").equals("Y")
                    && el.getProperty("Run").equals("Y")) {
                this.runAction(el.getCode());
            }
        }
    }

    public void chartClear(LuiClCommandGroup pXMLcg) throws LuiException, SQLException  {
        LuiClCommand XMLcmd = null;
        // A clear command is sent only if a chart was created.
        if (LuiString.is_not_null(getProperty("ChartStatus"))) {
            if(pXMLcg==null){pXMLcg = this.application.commandWriter.addGroup("ChartClear");}
            XMLcmd = pXMLcg.addCommand("Chart");
            XMLcmd.addScaPar("FormID", this.getFormID());
            XMLcmd.addScaPar("Command","clear");
        }
        for(String pc : this.properties.keySet()){
            this.properties.get(pc).clearCompVal();
            if(LuiString.like(pc,"Click%")) {
                this.properties.get(pc).currentValue ="";
                this.properties.get(pc).startedValue ="";
            }
        }
        if(this.elements!=null) for(String ec : this.elements.keySet()){
            if(this.elements.get(ec).properties!=null) for(String pc : this.elements.get(ec).properties.keySet()){
                this.elements.get(ec).properties.get(pc).clearCompVal();
            }
        }
        // CLEAR is still non-empty, so the next chart() sends setOption rather than creating anew.
        this.setProperty("ChartStatus","CLEAR");
    }

    public void chartDestroy(LuiClCommandGroup pXMLcg) throws LuiException, SQLException {
        LuiClCommand XMLcmd = null;
        if (LuiString.is_not_null(getProperty("ChartStatus"))){
            if(pXMLcg==null){pXMLcg = this.application.commandWriter.addGroup("ChartDestroy");}
            XMLcmd = pXMLcg.addCommand("Chart");
            XMLcmd.addScaPar("FormID", this.getFormID());
            XMLcmd.addScaPar("Command","clear");
            XMLcmd = pXMLcg.addCommand("Chart");
            XMLcmd.addScaPar("FormID", this.getFormID());
            XMLcmd.addScaPar("Command","dispose");
        }
        // With ChartStatus gone, the next chart() creates a new chart and clear/destroy send
        // nothing until then.
        this.properties.remove("ChartStatus");
        for(String pc : this.properties.keySet()){this.properties.get(pc).clearCompVal();}
        if(this.elements!=null) for(String ec : this.elements.keySet()){
            if(this.elements.get(ec).properties!=null) for(String pc : this.elements.get(ec).properties.keySet()){
                this.elements.get(ec).properties.get(pc).clearCompVal();
            }
        }
    }

    public void saveChart() throws LuiException, SQLException {
        LuiClCommandGroup XMLcg = application.commandWriter.addGroup("SaveChart");
        LuiClCommand XMLcmd = null;
        XMLcmd = XMLcg.addCommand("SaveChart");
        XMLcmd.addScaPar("FormID", this.getFormID());
        // The file name falls back from HEADER to ConfigName to the form code.
        XMLcmd.addScaPar("FileName",(LuiString.NVL(LuiString.NVL(this.getProperty("HEADER"),this.getProperty("ConfigName")),code)));
    }


    public void showMenuItems(String pParent, String pContext) throws LuiException, SQLException {
        LuiClCommandGroup XMLcg = null;
        LuiClCommand XMLcmd = null;
        String initialItem = null;
        // At the root, the selection marker is reset so the first displayed item becomes selected
        // again.
        if(LuiString.is_null(pParent)){
            this.setVal("info4chageNode","");
        }
        // Existing children of the node are removed before they are sent again.
        XMLcg = application.commandWriter.addGroup("DeleteChilds "+pParent);
        XMLcmd = XMLcg.addCommand("DeleteChilds");
        XMLcmd.addScaPar("FormID", this.getFormID());
        XMLcmd.addScaPar("Node",pParent);

        XMLcg = application.commandWriter.addGroup("Menu "+pParent);
        XMLcg.addParameter("FormID", this.getFormID());
        XMLcg.addParameter("ParentNode", pParent);
        XMLcg.addParameter("Type", "ROW");
        XMLcg.addParameter("ContextID", this.getFormID());
        XMLcg.addParameter("ChildsContextID", this.getFormID());

        String trueParent = pParent;
        if(LuiString.is_null(trueParent)) {
            trueParent = "Form";
        } else {
            LuiAppElement pmel = null;
            // The node's context names the ACTION element whose children are listed. If it names
            // none, the node text itself is used as the parent code.
            LuiCollection_2 concol = new LuiCollection_2(pContext);
            if (this.elements.containsKey(concol.Get_Element("ACTION"))) {
                pmel = this.elements.get(concol.Get_Element("ACTION"));
            }
            if(pmel!=null){
                trueParent = pmel.getCode();
            }
        }
        // mute is the suffix that makes child ids unique per parent node. Parent "M1-4711" with
        // code "M1" gives "-4711", so child "C" becomes "C-4711".
        String mute = pParent.replace(trueParent, "");
        //fill menu items
        for (int i = 0; i < this.elements.size(); i++) {
            LuiAppElement el = this.elSort(i);
            if(el.getParent().equals(trueParent) && el.getType().equals("ACTION")
                    && !LuiString.like(el.getCode(),"SYSMENU$%")
                    && !LuiString.like(el.getProperty("ROLE"),"%CLOSE%")
                    && !LuiString.like(el.getProperty("ROLE"),"%RMB%")) {
                this.ShowMenuItem(el.getCode(), XMLcg, mute, pContext);
            }
        }
        // A non-root parent is shown expanded after its children are filled.
        if (LuiString.is_not_null(pParent)) {
            XMLcmd = XMLcg.addCommand("Node");
            XMLcmd.addScaPar("Node", pParent);
            XMLcmd.addScaPar("State","Expanded");
        }
        // At the root, the item selected during filling is opened through changeNode.
        if(LuiString.is_null(pParent) && LuiString.is_not_null(this.getVal("info4chageNode"))){
            LuiCollection_2 cncol = new LuiCollection_2(this.getVal("info4chageNode"));
            this.changeNode(cncol.Get_Element("Node"),cncol.Get_Element("State"),cncol.Get_Element("Type"),cncol.Get_Element("Context"),cncol.Get_Element("ContextID"),cncol.Get_Element("ChildsContextID"));
        }
    }

    /**
     * Returns true if any descendant ACTION, excluding CLOSE and RMB roles, has DISPLAY "Y" or an
     * SQL: display. The recursion follows parent links, so they must not form a cycle.
     */
    public boolean isVisibleSubNode(String pCode) throws LuiException, SQLException {
        for (String subel :this.elements.keySet()) {
            if (this.elements.get(subel).getParent().equals(pCode) && this.elements.get(subel).getType().equals("ACTION")
                    && !LuiString.like(this.elements.get(subel).getProperty("ROLE"), "%CLOSE%")
                    && !LuiString.like(this.elements.get(subel).getProperty("ROLE"), "%RMB%")) {
                if (this.elements.get(subel).getProperty("DISPLAY").equals("Y")
                        || LuiString.like(this.elements.get(subel).getProperty("DISPLAY"), "SQL:%")) {
                    return true;
                } else {
                    if (this.isVisibleSubNode(subel)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Context values overwrite only properties that were themselves made from menu context
     * (gen4menu). Static properties keep their value. ACTION is the lookup key and is not copied.
     */
    public void setDynamicMenuItemProperty(LuiAppElement el, LuiCollection_2 concol){
        boolean setted = false;
        for(String pc : concol.keySet()) {
            if(pc.equals("ACTION"))continue;
            if (el.properties.containsKey(pc)) {
                LuiAppProp p = el.properties.get(pc);
                if (p.gen4menu) {
                    p = el.addProperty(pc, concol.Get_Element(pc));
                    setted = true;
                    p.gen4menu = true;
                }
            } else {
                LuiAppProp p = el.addProperty(pc, concol.Get_Element(pc));
                setted = true;
                p.gen4menu = true;
            }
        }
        // Computed values are cleared so they are evaluated again with the new context.
        if(setted){for(String pc : el.properties.keySet()){el.properties.get(pc).clearCompVal();}}
    }

    public void ShowMenuItem(String elCode, LuiClCommandGroup coGr, String pMute, String pContext) throws LuiException, SQLException {
        LuiClCommandGroup XMLcg = null;
        LuiClCommand XMLcmd = null;
        // The item's context is the caller's context plus ACTION set to this element.
        LuiCollection_2 concol = new LuiCollection_2(LuiString.NVL(pContext, ""));
        concol.Add_Element("ACTION", elCode);
        LuiAppElement el = this.elements.get(elCode);
        setDynamicMenuItemProperty(el, concol);
        boolean vsn = isVisibleSubNode(elCode);
        if (coGr != null){
            XMLcg = coGr;
        } else {
            XMLcg = application.commandWriter.addGroup("Menu Item");
            XMLcg.addParameter("FormID", this.getFormID());
            String parent = el.getParent();
            // Form-level items go to the root, so no ParentNode is given.
            if(!parent.equals("Form")){
                XMLcg.addParameter("ParentNode", el.getParent());
            }
            XMLcg.addParameter("Type", "ROW");
            XMLcg.addParameter("ContextID", this.getFormID());
            XMLcg.addParameter("ChildsContextID", this.getFormID());
        }
        String AV = el.getProperty("DISPLAY");
        if (LuiString.like(AV, "SQL:%")) {
            // The text after the four-character "SQL:" prefix names the query run for this item.
            ArrayList<String> ac = application.getAppConnAndStmt(AV.substring(4), getProperty("Connection"), getFormID());
            LuiAppConn appConn =this.getApplication().userDbConnections.get(ac.get(0));
            LuiDbConn lc = null;
            try {
                // In session mode 'C' a pooled connection is borrowed and returned in finally.
                // Otherwise the current connection is used and never returned.
                if (appConn.getSessionMode() == 'C') {
                    lc = appConn.connPool.GetFree(application.NLS.currentLang.locale,application.NLS.currentLang.code, application.code, application.getLuiSessionID(), application.getAppUser());
                } else {
                    lc = appConn.currentConnection;
                }
                ArrayList<LuiCollection_2> propsArray = lc.getSelectAllRowsValMap(ac.get(1));
                if(propsArray!=null){for (int j = 0; j < propsArray.size(); j++) {
                    LuiCollection_2 props = propsArray.get(j);
                    // Every column becomes an element property. Only menu-generated ones are
                    // passed on in the context, so a column never overrides a static property
                    // there.
                    for(String propkey : props.keySet()){
                        boolean gen4menu = true;
                        LuiAppProp p;
                        if (el.properties.containsKey(propkey)) {
                            p = el.properties.get(propkey);
                            gen4menu = p.gen4menu;
                            p = el.addProperty(propkey, props.Get_Element(propkey));
                        } else {
                            p = el.addProperty(propkey, props.Get_Element(propkey));
                        }
                        p.gen4menu = gen4menu;
                        if (gen4menu) concol.Add_Element(propkey,props.Get_Element(propkey));
                    }
                    // These properties must exist on the element. They are recomputed for each row
                    // from that row's columns.
                    el.properties.get("PROMPT").clearCompVal();
                    el.properties.get("EXPLANATION").clearCompVal();
                    el.properties.get("ACTIVE").clearCompVal();
                    el.properties.get("ICON").clearCompVal();
                    el.properties.get("QUESTION").clearCompVal();
                    String Prompt = el.getProperty("PROMPT");
                    if (LuiString.is_not_null(Prompt)) {
                        XMLcmd = XMLcg.addCommand("Node");
                        // Rows are told apart by the hash of their prompt, so rows with equal
                        // prompts get the same node id. A row with an empty prompt gets no node.
                        XMLcmd.addScaPar("Node", el.getCode() + pMute + "-" + String.valueOf(Math.abs(Prompt.hashCode())));
                        concol.Add_Element("ACTION", el.getCode());
                        XMLcmd.addScaPar("Context", concol.toString());
                        XMLcmd.addScaPar("Label", Prompt);
                        XMLcmd.addScaPar("Icon", el.getProperty("ICON"));
                        XMLcmd.addScaPar("Hint", el.getProperty("EXPLANATION"));
                        if (!vsn) {
                            XMLcmd.addScaPar("State", "Leaf");
                        }else if (el.getProperty("AUTOEXPAND").equals("Y")) {
                            XMLcmd.addScaPar("State", "AutoExpand");
                        } else {
                            XMLcmd.addScaPar("State", "Collapsed");
                        }
                        // Only the first node shown while the marker is empty is selected, and its
                        // details are stored for showMenuItems.
                        if (LuiString.is_null(this.getVal("info4chageNode"))) {
                            XMLcmd.addScaPar("Selected", "Y");
                            LuiCollection_2 i4cn = new LuiCollection_2("");
                            i4cn.Add_Element("Node", XMLcmd.params.get("Node").get_value());
                            i4cn.Add_Element("Type", "ROW");
                            i4cn.Add_Element("Context", XMLcmd.params.get("Context").get_value());
                            i4cn.Add_Element("ContextID", this.getFormID());
                            i4cn.Add_Element("ChildsContextID", this.getFormID());
                            i4cn.Add_Element("FormID", this.getFormID());
                            this.setVal("info4chageNode", i4cn.toString());
                        }
                    }
                }}
            }
            finally {
                if (lc != null && appConn.getSessionMode() == 'C') appConn.connPool.SetFree(lc);
            }
        } else if (AV.equals("Y") || vsn) {
            XMLcmd = XMLcg.addCommand("Node");
            XMLcmd.addScaPar("Node", el.getCode() + pMute);
            XMLcmd.addScaPar("Context",concol.toString());
            XMLcmd.addScaPar("Label", el.getProperty("PROMPT"));
            XMLcmd.addScaPar("Icon", el.getProperty("ICON"));
            XMLcmd.addScaPar("Hint", el.getProperty("EXPLANATION"));
            if (!vsn) {
                XMLcmd.addScaPar("State", "Leaf");
            }else if (el.getProperty("AUTOEXPAND").equals("Y")) {
                XMLcmd.addScaPar("State", "AutoExpand");
            } else {
                XMLcmd.addScaPar("State", "Collapsed");
            }
            if(LuiString.is_null(this.getVal("info4chageNode"))) {
                XMLcmd.addScaPar("Selected", "Y");
                LuiCollection_2 i4cn = new LuiCollection_2("");
                i4cn.Add_Element("Node",XMLcmd.params.get("Node").get_value());
                i4cn.Add_Element("Type","ROW");
                i4cn.Add_Element("Context", XMLcmd.params.get("Context").get_value());
                i4cn.Add_Element("ContextID",this.getFormID());
                i4cn.Add_Element("ChildsContextID",this.getFormID());
                i4cn.Add_Element("FormID",this.getFormID());
                this.setVal("info4chageNode",i4cn.toString());
            }
        }
    }
}
