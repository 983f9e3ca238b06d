/*
 * Represents one form element (field, item, action, group or param) as a set of named properties
 * inherited from LuiAppWFE. Accepts edited values from the client and runs them through either
 * regex alphabet rules or the data converter. Derives display text, including lookups in value
 * lists or LOV queries, and decides visibility and whether an action is active. Builds local menus
 * for the client and produces SQL predicates for query-by-example. Database work borrows a
 * connection from the application connection's pool when its session mode is 'C', uses its
 * currentConnection otherwise, and falls back to the metadata pool where no user connection is
 * found; only pooled connections are returned. The element shares state with its owning form
 * through frm.elements, the form values read with getVal/setVal (CurrentRow, CurrentField,
 * Is_QBE_Mode, CurrentAction) and frm.listQBE.
 */
package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * The owner passed to the constructor is cast to LuiAppForm, so an element can only be created for
 * a form, and that form's application is cached in app for the connection pools, converters and
 * writers used below.
 */
public class  LuiAppElement extends LuiAppWFE {
        /**
         * Creation-time ordering number. It feeds getMaxChildSeq, and menu items are grouped by
         * sourceSeq/10, so sequences 20 to 29 under one parent land in the same menu group.
         */
        int sourceSeq;
        /**
         * Starts equal to sourceSeq; it is held as a double while sourceSeq stays an int.
         */
        double mutSeq;
        public ColInfo colinfo;
        LuiAppForm frm;
        LuiApplication app;
        
        /**
         * newValue searches server-supplied values for this marker, turns its index into
         * StartCursor and EndCursor, and strips it before the value is stored.
         */
        String CURSORSIGN = "¦";          //Знак, которым помечается положение курсора в поле
        
    /**
     * Code and EType are stored as ordinary properties, so getCode and getType read them back
     * through getNonCompValue. setChangeFlag marks the new element as changed from the start.
     */
    public LuiAppElement(LuiAppWFE pObj, String pType, String pCode, int pSeq){
        sourceSeq = pSeq;
        ownerObj = pObj;
        mutSeq = sourceSeq;
        frm = (LuiAppForm)ownerObj;
        app = frm.application;
        setProperty("Code", pCode);
        setProperty("EType", pType);
        setChangeFlag();
    }

       /**
        * Returns the stored Code without computing it, so the element code cannot be an
        * expression.
        */
       public String getCode() throws LuiException, SQLException{
        return getNonCompValue("Code");
    }

    /**
     * The element type string (FIELD, ITEM, ACTION, GROUP, PARAM) that most methods below branch
     * on; like the code it is read raw, not computed.
     */
    public String getType() throws LuiException, SQLException {
        return getNonCompValue("EType");
    }

    /**
     * Stores a new Value after optional checking. pHT marks a user change: it sets UserChanged and
     * the form's Changed flag and, together with pCheckChanging, enforces CHANGING.
     * pIsCorrectByFormat "Y" turns on alphabet or format conversion and the verifier program.
     * pIsCorrectByFormat must not be null, because equals is called on it. The incoming text is
     * masked with LuiParser.mask before anything is compared or stored.
     */
    public void setValue(String pValue, boolean pHT, String pIsCorrectByFormat, boolean pCheckChanging) throws LuiException, SQLException{
        String newVal = LuiParser.mask(pValue);
        String cc = null;
        LuiAppConn ac = null;
        LuiDbConn lc = null;
        try{
            if (properties.containsKey("Value")){
                String oldVal = properties.get("Value").currentValue;
                // Processing runs when a format check is requested, even if the value is
                // unchanged, or when the masked value differs from the stored one; otherwise only
                // the final store and change flag below happen.
                if (pIsCorrectByFormat.equals("Y") || !LuiString.compareString(oldVal, newVal)) {
                    // Conversion applies only to non-empty values of FIELD elements; items,
                    // actions and empty values skip straight to the change handling.
                    if (LuiString.is_not_null(newVal) && getType().equals("FIELD")){
                        // A user edit checked for CHANGING is dropped silently, with no store and
                        // no flag, unless CHANGING is Y, C, U, B or H. An element with CHANGING P
                        // is rejected here even though isFieldChangeable accepts it.
                        if (pHT && pCheckChanging && !getProperty("CHANGING").equals("Y") && !getProperty("CHANGING").equals("C")
                                && !getProperty("CHANGING").equals("U") && !getProperty("CHANGING").equals("B") && !getProperty("CHANGING").equals("H")) return; //Поле недоступно для изменения
                        String dataFormat = getProperty("FORMAT");
                        try{
                            String fieldDatatype = getProperty("DATA_TYPE");
                            // The data type's AlphabetOrFormat decides the checking path. "A"
                            // sends the value through checkAlpha with FORMAT as the alphabet code;
                            // any other value uses dataConverter.convAndCheck on a database
                            // connection. A DATA_TYPE missing from LuiDataTypes throws here and
                            // lands in the generic catch, which sets Correct to N.
                            String AorF = app.dataConverter.LuiDataTypes.get(fieldDatatype).AlphabetOrFormat;
                            //Входящее значение пишем в буфер для сравнения с конвертованным
                            String tmpVal = newVal;
                            // checkAlpha may rewrite the value with the rule corrections and may
                            // write error messages; the corrected text becomes newVal.
                            if (AorF.equals("A") && pIsCorrectByFormat.equals("Y")) newVal = checkAlpha(dataFormat, newVal, getName4show());
                            // Format conversion needs a database connection, so one is taken only
                            // in this branch and only for a non-empty value after the alphabet
                            // step.
                            if (LuiString.is_not_null(newVal) && pIsCorrectByFormat.equals("Y") && !AorF.equals("A")) { //Если режим работы с форматом
                                cc = ownerObj.getProperty("Connection");
                                // With no Connection on the form, the first key that
                                // userDbConnections' iteration returns is used.
                                if (LuiString.is_null(cc)) {for(String ccc : getApplication().userDbConnections.keySet()) {cc=ccc;break;}}
                                if (LuiString.is_not_null(cc) && getApplication().userDbConnections.containsKey(cc)) {
                                    ac = getApplication().userDbConnections.get(cc);
                                    // Session mode 'C' borrows a pooled connection that must be
                                    // handed back in the finally block; any other mode reuses the
                                    // connection's currentConnection, which is not released.
                                    if (ac.getSessionMode()=='C') lc = ac.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code,
                                                 app.code, app.getLuiSessionID(), app.getAppUser());
                                    else lc = ac.currentConnection;
                                }
                                //Если либо не Client-if-Needed режим, либо нет свободных соединений, тогда - метаданные
                                if (lc == null) {ac = null; lc = getApplication().metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code,
                                                     app.code, app.getLuiSessionID(), app.getAppUser());}
                                // convAndCheck returns the converted value, which replaces newVal;
                                // a failed check is expected to surface as one of the exceptions
                                // caught below.
                                newVal = app.dataConverter.convAndCheck(newVal, this, lc);
                            }
                            // Correct is set to Y only when the conversion above finished without
                            // throwing.
                            setProperty("Correct", "Y");
                            //Если проверка по формату не требуется, оставляем исходное значение
                            if (!pIsCorrectByFormat.equals("Y")) newVal = tmpVal;
                        }catch(LuiException lex){
                            // For a LuiException the message the check queued is removed from
                            // msgArray by its index, and Correct keeps whatever value it had
                            // before this call.
                            Integer mi = lex.getIndex();
                            if (mi!=null) app.msgWriter.msgArray.remove(mi.intValue());
                        }catch(SQLException sqlex){
                            // Database failures and any other exception mark the value incorrect
                            // but still let the new value be stored below.
                            setProperty("Correct", "N");
                        }catch(Exception ex){
                            setProperty("Correct", "N");
                        }finally{
                            // The borrowed connection goes back to its own pool: the user pool for
                            // 'C' sessions, metaConnPool when the metadata fallback was used.
                            // Setting the connection variable to null stops the outer finally from
                            // releasing it a second time.
                            if (ac != null) {if (ac.getSessionMode()=='C') ac.connPool.SetFree(lc);}
                            else if (lc != null) getApplication().metaConnPool.SetFree(lc);
                            lc = null;
                        }
                    }
                    // Only a real change, by string comparison, clears the cached computed Value
                    // and starts a new recalculation chain; re-entering the same text with a
                    // format check does not.
                    if (!LuiString.compareString(oldVal,newVal)) {
                        properties.get("Value").clearComputedValue(false);
                        if (pHT){ //Если это изменение пользователя, то проставляем простые (не рекурсивные) факты
                            setProperty("UserChanged", "Y");            //Факт
                            // A user change also flags the whole owner window as Changed.
                            ownerObj.setVal("Changed", "Y");//Для всего окна
                        }
                        //Добавляем новую цепочку для пересчета
                        properties.get("Value").setChangeFlag();
                    }
                }
            }else addProperty("Value", newVal);
            // Reached for every non-returning path: the value is written and flagged even if it
            // did not differ, and a missing Value property is first created with addProperty.
            properties.get("Value").currentValue = newVal;
            properties.get("Value").setChangeFlag();
            // The verifier program runs only after a requested format check that succeeded.
            // Forcing recalculate makes getComputedProperty evaluate it now; any non-empty result,
            // such as an error text, turns Correct into N, and an empty result keeps Y.
            if (properties.containsKey("VERIFIER_SRV_PRG") && pIsCorrectByFormat.equals("Y") && "Y".equals(getProperty("Correct"))){
                LuiAppProp p = properties.get("VERIFIER_SRV_PRG");
                try{
                    p.recalculate = true;
                    if (LuiString.is_not_null(p.getComputedProperty())) setProperty("Correct", "N");
                }catch(LuiException lex){
                    // A verifier LuiException only has its queued message removed; other verifier
                    // failures mark the value incorrect.
                    Integer mi = lex.getIndex();
                    if (mi!=null) app.msgWriter.msgArray.remove(mi.intValue());
                }catch(Exception ex){
                    setProperty("Correct", "N");
                }
            }
            if (properties.get("Value").recalculate!=null) properties.get("Value").recalculate = false; //Отваливаем флажок возможно лишней цепочки пересчета значения поля
        }finally{
            // Releases a connection still held if an exception escaped before the inner finally
            // cleared it.
            if (ac != null) {if (ac.getSessionMode()=='C') ac.connPool.SetFree(lc);}
            else if (lc != null) getApplication().metaConnPool.SetFree(lc);
        }
    }

    /**
     * Overrides setProperty so that setting UserChanged to Y also sets the owner's Changed flag,
     * matching the same rule in addProperty.
     */
    @Override
    public LuiAppProp setProperty(String pPropertyCode, String pPropertyValue){
        if (pPropertyCode.equals("UserChanged")&&"Y".equals(pPropertyValue)) ownerObj.setVal("Changed", "Y");
        return super.setProperty(pPropertyCode, pPropertyValue);
    }

    /**
     * Returns the computed Value, so a Value given as an expression is evaluated rather than
     * returned as stored.
     */
    public String getValue() throws LuiException, SQLException {
        return getProperty("Value");
    }

    /**
     * Recomputes the display text and flags Show as changed only when it differs from the
     * previous, unmasked Show. For example, a stored Show of "10" and a new display of "10" leaves
     * changeFlag false. A missing Show is created empty first so the flag can be set on it.
     */
    public String getFieldShow() throws LuiException, SQLException{//returns field show
        String oldShow = "";
        if (properties.containsKey("Show")) oldShow = LuiParser.reMask(properties.get("Show").currentValue);
        else setProperty("Show", "");
        String Show = getFieldSh();
        if (!oldShow.equals(Show)){
            setProperty("Show", Show);
            properties.get("Show").changeFlag = true;
        }else properties.get("Show").changeFlag = false;
        return Show;
    }

    /**
     * Produces the display text. upd is CHANGING reduced to Y, C, B, U or H, with anything else,
     * including empty or P, treated as N. Without a SHOW expression, modes C, N and B look the
     * value up in VARIANTS, while modes Y, U and H show the raw value. With SHOW, modes C, N and B
     * always show it, and the other modes show the raw value only while this field is the form's
     * current field.
     */
    public String getFieldSh() throws LuiException, SQLException{//returns field display value
        String upd = LuiString.NVL(getProperty("CHANGING"),"N");
        if (!upd.equals("Y") && !upd.equals("C") && !upd.equals("B") && !upd.equals("U") && !upd.equals("H")) upd = "N";
        //Значение поля
        String curVal = getProperty("Value");
        if (LuiString.is_null(getNonCompValue("SHOW"))){
            if (upd.equals("C")||upd.equals("N")||upd.equals("B")){
                //Тогда проверяем на наличие списка LOV
                String lov = getProperty("VARIANTS");
                // Icon markup is removed from VARIANTS before the prefix tests, so a list that
                // starts with an icon is still recognised.
                lov = LuiString.RemoveIco(lov);
                if (LuiString.is_not_null(lov)){
                    lov = LuiString.LTrim(lov);
                    // LOVC: and LOVD: lists are parsed from the text after the five-character
                    // prefix. A value that exists as a key is shown by its mapped entry; an
                    // unknown value is shown as it is.
                    if (LuiString.like(lov, "LOVC:%") || LuiString.like(lov, "LOVD:%")){
                        //тогда вычитываем list-encode
                        LuiCollection_2 coll = new LuiCollection_2(lov.substring(5));
                        if(coll.Exists_Element(curVal)) {
                            return coll.Get_Element(curVal);
                        }else return LuiString.NVL(curVal,"");
                    }else{
                        //Если это не запрос LOVQ, возвращаем само значение
                        if(lov.indexOf("LOVQ:", 0)==-1) return LuiString.NVL(curVal, "");
                        // getAppConnAndStmt splits the text after "LOVQ:" into a connection code
                        // (index 0) and a SQL statement (index 1).
                        ArrayList<String> ac = app.getAppConnAndStmt(lov.substring(5), ownerObj.getProperty("Connection"), frm.getFormID());
                        LuiAppConn appConn = getApplication().userDbConnections.get(ac.get(0));
                        LuiDbConn lc = null;
                        Integer cursor = null;
                        String valFromLOV = null;
                        String query = ac.get(1);
                        try{
                            if (appConn.getSessionMode()=='C')
                                lc = appConn.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
                                else lc = appConn.currentConnection;
                            // The cursor is opened only to learn the column aliases. It is never
                            // fetched from and is closed in the finally block.
                            cursor = lc.CursorOpen(query);
                            //Если в запросе больше одного столбца, показываем второй
                            ArrayList<ColInfo> colsInfo = lc.CursorGetColsInfo(cursor);
                            // With one column the same alias is both key and display. With two or
                            // more, the first column is matched and the second is shown, so for
                            // "select id, name from t" the value is compared with "ID" and "NAME"
                            // is returned, taking the aliases as reported.
                            String alias1 = "\"" + colsInfo.get(0).alias + "\"";
                            String alias2 = alias1;
                            ColInfo cf = colsInfo.get(0);
                            if (colsInfo.size() > 1) {alias2 = "\"" + colsInfo.get(1).alias + "\""; cf = colsInfo.get(1);} //первое нельзя брать, если их несколько
                            // The LOV query is wrapped as a subquery aliased q$1 so its columns
                            // can be addressed by the quoted aliases, for example: select "NAME"
                            // from (select id, name from t)q$1 where ....
                            query = "select "+alias2+" from (" + ac.get(1) + ")q$1 where ";
                            cf.LuiDATATYPE = getProperty("DATA_TYPE"); cf.LuiFORMAT  = "";
                            // The display column's metadata is given the field's DATA_TYPE with no
                            // format so the converter can return an expression that turns the key
                            // column into the field's text form.
                            String cla = app.dataConverter.getConvString(cf, lc, true);
                            // Without a conversion expression the key column is compared directly
                            // with the quoted value, with single quotes doubled, so a value of
                            // O'Hara becomes 'O''Hara'.
                            if (LuiString.is_null(cla)) query+= alias1+"='"+LuiString.NVL(curVal,"").replace("'","''")+"'";
                            else {
                                // The conversion expression is evaluated as a property of this
                                // element, with v holding the quoted key alias and f left empty.
                                // These helper properties stay on the element after the call.
                                addProperty("v", alias1);
                                addProperty("f","");
                                LuiAppProp p = addProperty("ConvertExpression", cla);
                                cla = p.getComputedProperty();
                                query+= cla+"='"+LuiString.NVL(curVal,"").replace("'","''")+"'";
                            } 
                            valFromLOV = lc.getSelectResult(query);
                            //Если ноль строк, а curVal пустое, ищем строку с пустым значением
                            if (lc.getRowCount()==0 && LuiString.is_null(curVal)){
                                query = "select "+alias2+" from (" + ac.get(1) + ")q$1 where " + alias1 + " is null";
                                valFromLOV = lc.getSelectResult(query);
                            }
                            //Если ноль строк, отдаём curVal
                            if ((lc.getRowCount()==0) && upd.equals("N")) return LuiString.NVL(curVal, "");
                        }catch (SQLException ex){
                            // A failing LOV query writes message LUI-00034 with the SQL state, the
                            // query text and the VARIANTS origin, and shows nothing.
                            app.msgWriter.write("LUI-00034", "State:"+ex.getSQLState()+"\n"+ex.getLocalizedMessage()+" ("+query+") ", properties.get("VARIANTS").getGenesis());
                            return "";
                        }finally{
                            // The cursor is closed on any connection, but only a pooled 'C'
                            // connection is handed back.
                            if (lc != null){
                                if (cursor != null) lc.CursorClose(cursor);
                                if (appConn.getSessionMode()=='C') appConn.connPool.SetFree(lc);
                            }
                        }

                        return LuiString.NVL(valFromLOV, "");
                    }
                }else return LuiString.NVL(curVal,"");
            }else return LuiString.NVL(curVal, "");
        }else{
            // Outside modes C, N and B a field shows its raw value while it is the form's
            // CurrentField, so the user edits the value itself, and the formatted SHOW text
            // otherwise.
            if (upd.equals("C")||upd.equals("N")||upd.equals("B")){
                return getProperty("SHOW");
            }else{
                if (ownerObj.getVal("CurrentField").equals(getCode())) return LuiString.NVL(curVal,"");
                else return LuiString.NVL(getProperty("SHOW"),"");
            }
        }
    }

    //Возвращает значение свойства Parent или "Form", если свойства нет
    public String getParent() throws LuiException, SQLException{
        // Parent is returned as its computed value, so it may be an expression.
        if (properties.containsKey("Parent")) return properties.get("Parent").getComputedProperty();
        else return "Form";
    }

    /**
     * Only FIELD elements can be changeable. The accepted CHANGING codes include P, which the
     * CHANGING checks in setValue and getFieldSh do not accept.
     */
    public boolean isFieldChangeable() throws LuiException, SQLException{
        if (!getType().equals("FIELD")) return false;
        switch (getProperty("CHANGING")){
            case "Y": //Разрешены любые изменения в поле
            case "C": //Изменения разрешены с помощью Combo Row или List of Values
            case "U": //Разрешены преобразования с помощью преобразований
            case "P":
            case "B": //Разрешены изменения с помощью кнопки с надписью "."
            case "H": //Можно менять
                return true;
            default:
                return false;
        }
    }

    //Возвращает отображаемое имя элемента (CAPTION, PROMPT или TITLE), иначе Name
    public String getName4show() throws LuiException, SQLException{
        // ITEM and FIELD use CAPTION, ACTION uses PROMPT and GROUP uses TITLE. Every other type,
        // or an empty label, falls back to Name.
        String retVal = "";
        switch (getType()){
            //Для полей и итемов берём CAPTION
            case "ITEM":
            case "FIELD":
                retVal = getProperty("CAPTION");
                break;
            case "ACTION":
                retVal = getProperty("PROMPT");
                break;
            case "GROUP":
                retVal = getProperty("TITLE");
                break;
        }
        if (LuiString.is_null(retVal)) retVal = getProperty("Name");
        return retVal;
    }

    //Видимость элемента с учётом видимости родителей
    public boolean isVisible() throws LuiException, SQLException{
        // An element is visible only if its own setting allows it and every ancestor up to "Form"
        // is visible, checked by recursion on the parent element. Actions read DISPLAY and fields
        // and items read VISIBLE. GROUP reads SEEABLE, and any other type counts as visible.
        String visible = "";
        switch (getType()){
            case "FIELD":                       //Item & Field
            case "ITEM":
            case "ACTION":
                // The same switch arm serves three types, so the type is tested again to choose
                // between DISPLAY and VISIBLE.
                if (getType().equals("ACTION")) visible = getProperty("DISPLAY"); //property DISPLAY - it's for Forms.
                else visible = getProperty("VISIBLE"); //property visible is for elements

                //Если поле невидимое, то оно должно быть исключено
                if (visible.equals("N")) return false;
                //Если в показываемых строках стоит ноль, то выходим
                if (LuiString.like(visible, "0/%")) return false;
                // A "shown/total" value with a non-zero first part counts as visible, so "2/5"
                // becomes Y and then 1. Plain integers are used as they are, so "3" is visible and
                // "0" or "-1" is hidden.
                if (LuiString.like(visible, "%/%")) visible = "Y";
                if (visible.equals("Y")) visible = "1";
                try{
                    // A text that is not an integer, such as "EXIST", yields null and hides the
                    // element. Any exception in this block, including a parent code missing from
                    // frm.elements, also yields false.
                    Integer v = LuiString.String2Integer(visible, null);
                    if (v==null) return false;
                    else{
                        if (v<=0) return false;
                        if (v>0){
                            if(getParent().equals("Form")) return true;
                            return frm.elements.get(getParent()).isVisible();
                        }
                    }
                }catch(Exception ex){return false;}
                break;
            case "GROUP": //Если видимость группы равна нулю, то скрываем, иначе смотрим видимость родителя
                // SEEABLE "0/..." hides the group, any other "x/y" shows it, a positive integer
                // counts as Y, and an empty value hides it.
                String gvi = getProperty("SEEABLE");
                if (LuiString.like(gvi, "0/%")) gvi = "N";
                if (LuiString.like(gvi, "%/%")) gvi = "Y";
                if (LuiString.is_not_null(gvi)){
                    try{
                        Integer ivg = Integer.valueOf(gvi);
                        if (ivg!=null) if (ivg>0) gvi = "Y";
                    }catch(Exception ex){}
                }
                if (!LuiString.NVL(gvi,"N").equals("Y")) return false;
                if(getParent().equals("Form")) return true;
                return frm.elements.get(getParent()).isVisible();
        }
        // Reached for element types not handled above, such as PARAM.
        return true;        //В остальных случаях просто видно
   }

    /**
     * Converts VISIBLE into the number of lines to show. "x/y" is returned unchanged, N gives "0"
     * and Y gives "1". Any other text starting with Y, such as "Y2", gives "0", and anything else,
     * such as "3", is returned as it is, or "0" when empty.
     */
    public String getLines4view() throws LuiException, SQLException{
        String v = getProperty("VISIBLE");
        if (LuiString.like(v, "%/%")) return v;
        if (v.equals("N")) return "0";
        if (v.equals("Y")) return "1";
        if (LuiString.like(v, "Y%")) return "0";
        return LuiString.NVL(getProperty("VISIBLE"),"0").replaceFirst("^Y$", "1");
    }

    /**
     * Only LOVD lists react. The action bound to the F9 hot key for this field is looked up on the
     * form and run if one exists.
     */
    public void downArrayBar() throws LuiException, SQLException{
        if (LuiString.like(getProperty("VARIANTS"), "LOVD%")){
            String action = frm.checkHotKey("F9", getCode());
            if (action!=null) frm.runAction(action);
        }
    }

    /**
     * A cell counts as editable if any direct child has a ROLE containing POSTEDIT, a Run of Y and
     * an ACTIVE of Y or EXIST; the first such child ends the scan.
     */
    public boolean isEditCell() throws LuiException, SQLException{
        for(String elcode : frm.elements.keySet()){
            LuiAppElement el = frm.elements.get(elcode);
            if (el.getParent().equals(getCode())){
                if (LuiString.like(el.getProperty("ROLE"), "%POSTEDIT%") && el.getProperty("Run").equals("Y")){
                    switch(el.getProperty("ACTIVE")){
                        case "Y":
                        case "EXIST":
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * ACTIVE must be Y or EXIST. EXIST also needs at least one selected row and a current node of
     * type ROW, where an empty node type counts as ROW.
     */
    public boolean isActionActive() throws LuiException, SQLException{
        String aia=getProperty("ACTIVE");
        boolean multiRowmode = false;
        if (frm.getProperty("SelectionMode").equals("Multi")) multiRowmode = true;
        //Действие активно только при ACTIVE = Y или EXIST
        if (!(aia.equals("Y") || aia.equals("EXIST"))) return false;
        if (aia.equals("EXIST")){
            //Если не выделено ни одной строки, действие неактивно
            if (frm.isNoSelectedRows()) return false;
            if (!LuiString.NVL(frm.getVal("CurrentNodeType"), "ROW").equals("ROW")) return false;
        }
        // The APPLY_TO rules apply only to actions placed directly on the form, not to buttons
        // inside columns. APPLY_TO N turns an EXIST action off in multi-selection mode, and
        // APPLY_TO Y needs at least one selected row whatever ACTIVE says.
        if (getProperty("Parent").equals("Form")){ //Исключаем кнопки в колонках
            String aim = getProperty("APPLY_TO");
            if (aim.equals("N") && multiRowmode && aia.equals("EXIST")) return false;
            if (aim.equals("Y") && frm.isNoSelectedRows()) return false;
        }
        return true;
    }

    /**
     * Returns the largest sourceSeq among direct children, or 0 when there are none or all are
     * negative. Children with sequences 10 and 30 give 30, and a child at -5 alone gives 0.
     */
    public int getMaxChildSeq() throws LuiException, SQLException{
        String parent = getCode();
        int rc = -32767;
        for(String elc : frm.elements.keySet()){
            if(frm.elements.get(elc).getParent().equals(parent)) if (rc<frm.elements.get(elc).sourceSeq) rc=frm.elements.get(elc).sourceSeq;
        }
        if (rc<0) return 0;
        else return rc;
    }

    /**
     * Handles a click on a cell toolbar button identified by its icon text. Child actions whose
     * ICON equals pButton are handled by their DISPLAY. Text containing "SQL:" or "JS:" builds a
     * local menu from query rows or script objects; anything else runs the action if it is active,
     * after which the method returns at once.
     */
    public void cellButton(String pButton) throws LuiException, SQLException{
        if (LuiString.is_null(pButton)) return; //textual id нужен
        // Records the kind of event that is being processed before any menu commands are written.
        app.changeSCN("CellButton");
        //Ищем действие с этой иконкой: либо выполняем его, либо показываем локальное меню под кнопкой
        for(int i=0;i<frm.elements.size();i++){
            // elSort(i) supplies the i-th element, so matching actions are handled in that order.
            LuiAppElement el = frm.elSort(i);
            if (el.getType().equals("ACTION") && el.getParent().equals(getCode())){
                String icon = el.getProperty("ICON");
                if ( LuiString.is_not_null(icon) && icon.equals(pButton) ){
                    String AV = el.getProperty("DISPLAY");
                    // The test finds "SQL:" anywhere, but the statement is taken from position 4
                    // on, so DISPLAY is expected to start with it.
                    if (AV.indexOf("SQL:",0)> -1){               // If display equals SQL:(query) then execute
                        ArrayList<String> ac = app.getAppConnAndStmt(AV.substring(4), frm.getProperty("Connection"), frm.getFormID());
                        LuiAppConn appConn = getApplication().userDbConnections.get(ac.get(0));
                        LuiDbConn lc = null;
                        try{
                            if (appConn.getSessionMode()=='C')
                                lc = appConn.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
                            else lc = appConn.currentConnection;
                            // Each result row is one menu item. Its columns are copied onto the
                            // action as properties, so a PROMPT or ACTIVE column overrides the
                            // action's own, and values from earlier rows remain on the element for
                            // later rows.
                            ArrayList<LuiCollection_2> propsArray = lc.getSelectAllRowsValMap(ac.get(1));
                            if (propsArray!=null && propsArray.size()>0){
                              // The LocalMenu command group is only created when the query
                              // returned at least one row.
                              LuiClCommandGroup XMLcg = app.commandWriter.addGroup("CellToolBarButton");
                              XMLcg.addParameter("FormID",frm.getFormID());
                              XMLcg.addParameter("Type","Action");
                              LuiClCommand XMLcmd = XMLcg.addCommand("LocalMenu");
                                for(int j=0; j<propsArray.size(); j++){
                                    LuiCollection_2 props = propsArray.get(j);
                                    for(String propkey : props.keySet()){
                                        el.addProperty(propkey, props.Get_Element(propkey));
                                    }
                                    String Prompt = el.getProperty("PROMPT");  // make action label
                                    if (LuiString.is_not_null(Prompt)){            // Add label
                                      XMLcmd = XMLcg.addCommand("AddMenuItem");
                                      // Items produced from one action share its code, so the
                                      // absolute hash of the prompt is appended to tell them
                                      // apart, giving codes such as "COPYACT-<number>".
                                      XMLcmd.addScaPar("Code", el.getCode()+"-"+String.valueOf(Math.abs(Prompt.hashCode())));   //Action code
                                      // Items are grouped by parent plus sourceSeq/10; an action
                                      // under COL1 with sequence 23 goes into group "COL12".
                                      XMLcmd.addScaPar("Group", el.getParent()+String.valueOf(el.sourceSeq/10));  // Action group by parent and sequence
                                      // Here an item is enabled only when ACTIVE is literally Y;
                                      // isActionActive is not consulted.
                                      if (!LuiString.compareString(el.getProperty("ACTIVE"),"Y")){  // If action have to be inactive
                                        XMLcmd.addScaPar("Enable","N");                             // Disable it and remove its icon
                                        Prompt= LuiString.RemoveIco(Prompt);
                                      }
                                      XMLcmd.addScaPar("Label", Prompt);                   //Add action label
                                    }
                                }
                            }
                        }finally{
                            // Only a connection borrowed from the 'C' pool is returned; a
                            // session's current connection stays in use.
                            if (lc!=null) if(appConn.getSessionMode()=='C') appConn.connPool.SetFree(lc);
                        }
                    }else if (AV.indexOf("JS:",0)> -1){         // If display equals JS:(Script) then execute
                        try{
                          // The script must evaluate to an object of objects. Each inner object's
                          // keys and values, converted with toString, become action properties
                          // before the item is built the same way as for SQL rows. Any exception
                          // stops the menu, and commands already written stay.
                          ScriptObjectMirror Arr = (ScriptObjectMirror) app.JSengine.eval(AV.substring(3));
                            LuiClCommandGroup XMLcg = app.commandWriter.addGroup("CellToolBarButton");
                            XMLcg.addParameter("FormID",frm.getFormID());
                            XMLcg.addParameter("Type","Action");
                            LuiClCommand XMLcmd = XMLcg.addCommand("LocalMenu");  // Add local action menu
                            for (String Ind: Arr.keySet()){
                              ScriptObjectMirror props = (ScriptObjectMirror) Arr.get(Ind);
                              for(String propkey : props.keySet()){
                                  el.addProperty(propkey.toString(), props.get(propkey).toString());
                              }
                              String Prompt = el.getProperty("PROMPT");  // make action label
                              if (LuiString.is_not_null(Prompt)){            // Add label
                                XMLcmd = XMLcg.addCommand("AddMenuItem");
                                XMLcmd.addScaPar("Code", el.getCode()+"-"+String.valueOf(Math.abs(Prompt.hashCode())));   //Action code
                                XMLcmd.addScaPar("Group", el.getParent()+String.valueOf(el.sourceSeq/10));  // Action group by parent and sequence
                                if (!LuiString.compareString(el.getProperty("ACTIVE"),"Y")){  // If action have to be inactive
                                  XMLcmd.addScaPar("Enable","N");                             // Disable it and remove its icon
                                  Prompt= LuiString.RemoveIco(Prompt);
                                }
                                XMLcmd.addScaPar("Label", Prompt);                   //Add action label
                              }
                            }
                        }catch(ScriptException ex) { //TODO 1. сделать обработку ошибок   2.Добавить вызврат в текстовый журнал error code
                        } catch (Exception e) {
                        }
                    }else {
                        // Actions whose DISPLAY is neither SQL nor JS run directly. After the
                        // first one that is active runs and the application rechecks details, no
                        // further matching actions are processed.
                        if (el.isActionActive()){
                            frm.runAction(el.getCode());
                            app.checkDetails("");
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the right-click menu of a field from its child actions with Run Y, skipping SYSMENU$
     * and SYSACTION$ codes. DISPLAY Y adds one item, and SQL: or JS: add one item per row or
     * script object. The standard local items are appended last unless an EDITOR$ action was
     * found.
     */
    public void fieldRMB() throws LuiException, SQLException{
        boolean is_edtfld = false;
        app.changeSCN("FieldRMB");
        // The command group name carries the field code, so menus of different fields go to
        // separate groups.
        LuiClCommandGroup XMLcg = app.commandWriter.addGroup(getCode()+" LocalMenu");
        LuiClCommand XMLcmd = XMLcg.addCommand("LocalMenu");
        XMLcmd.addScaPar("FormID",frm.getFormID());
        XMLcmd.addScaPar("Type","Action");
        for (int i=0; i<frm.elements.size(); i++){ //todo аналогия с cellRMB
          LuiAppElement ael = frm.elSort(i);
          if (!(LuiString.like(ael.getCode(), "SYSMENU$%") || LuiString.like(ael.getCode(), "SYSACTION$%"))){
              if (LuiString.compareString(ael.getType(),"ACTION") && LuiString.compareString(ael.getParent(), getCode())){
                if (ael.getProperty("Run").equals("Y")){      //Если все условия по зоне выполнены - выполняем
                  String AV = ael.getProperty("DISPLAY");
                  // Any EDITOR$ child with Run Y suppresses the standard items, whatever its
                  // DISPLAY says.
                  if (LuiString.like(ael.getCode(), "EDITOR$%")) is_edtfld = true;
                  if (AV.equals("Y")){
                    String prompt = ael.getProperty("PROMPT");
                    if (LuiString.is_not_null(prompt)){            // Add label
                        XMLcmd = XMLcg.addCommand("AddMenuItem");
                        XMLcmd.addScaPar("Code", ael.getCode());   //Action code
                        XMLcmd.addScaPar("Group", ael.getParent()+String.valueOf(ael.sourceSeq/10));  // Action group by parent and sequence
                        // Enablement here also compares ACTIVE with Y directly; a disabled item
                        // loses its icon from the label.
                        if (!LuiString.compareString(ael.getProperty("ACTIVE"),"Y")){ // If action have to be inactive
                            XMLcmd.addScaPar("Enable","N");                             // Disable it and remove its icon
                            prompt= LuiString.RemoveIco(prompt);
                        }
                      XMLcmd.addScaPar("Label",prompt);                   //Add action label
                    }
                  }else if (LuiString.like(AV, "SQL:%")){
                      ArrayList<String> ac = app.getAppConnAndStmt(AV.substring(4), frm.getProperty("Connection"), frm.getFormID());
                      LuiAppConn appConn = getApplication().userDbConnections.get(ac.get(0));
                      LuiDbConn lc = null;
                      try{
                        if (appConn.getSessionMode()=='C') 
                            lc = appConn.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
                            else lc = appConn.currentConnection;
                        // A null result adds nothing. Each row's columns overwrite properties of
                        // the action element itself, as in cellButton.
                        ArrayList<LuiCollection_2> propsArray = lc.getSelectAllRowsValMap(ac.get(1));
                        if(propsArray != null){
                          for(int j=0; j<propsArray.size(); j++) {
                            LuiCollection_2 props = propsArray.get(j);
                            for(String propkey : props.keySet()){
                                ael.addProperty(propkey, props.Get_Element(propkey));
                            }
                            String Prompt = ael.getProperty("PROMPT");  // make action label
                            if (LuiString.is_not_null(Prompt)){            // Add label
                              XMLcmd = XMLcg.addCommand("AddMenuItem");
                              XMLcmd.addScaPar("Code", ael.getCode()+"-"+String.valueOf(Math.abs(Prompt.hashCode())));   //Action code
                              XMLcmd.addScaPar("Group", ael.getParent()+String.valueOf(ael.sourceSeq/10));  // Action group by parent and sequence
                              if (!LuiString.compareString(ael.getProperty("ACTIVE"),"Y")){  // If action have to be inactive
                                XMLcmd.addScaPar("Enable","N");                             // Disable it and remove its icon
                                Prompt= LuiString.RemoveIco(Prompt);
                              }
                              XMLcmd.addScaPar("Label", Prompt);                   //Add action label
                            }
                          }
                        }
                      }finally{
                        if (lc!=null) if(appConn.getSessionMode()=='C') appConn.connPool.SetFree(lc);
                      }
                  }else if (LuiString.like(AV, "JS:%")){        //If display equals JS:(Script) then execute
                      try{
                        // Script entries are handled like SQL rows, and script errors silently
                        // leave the menu with whatever items were already added.
                        ScriptObjectMirror Arr = (ScriptObjectMirror) app.JSengine.eval(AV.substring(3));
                        for (String Ind: Arr.keySet()){
                          ScriptObjectMirror props = (ScriptObjectMirror) Arr.get(Ind);
                          for(String propkey : props.keySet()){
                            ael.addProperty(propkey.toString(), props.get(propkey).toString());
                          }
                          String Prompt = ael.getProperty("PROMPT");  // make action label
                          if (LuiString.is_not_null(Prompt)){            // Add label
                            XMLcmd = XMLcg.addCommand("AddMenuItem");
                            XMLcmd.addScaPar("Code", ael.getCode()+"-"+String.valueOf(Math.abs(Prompt.hashCode())));   //Action code
                            XMLcmd.addScaPar("Group", ael.getParent()+String.valueOf(ael.sourceSeq/10));  // Action group by parent and sequence
                            if (!LuiString.compareString(ael.getProperty("ACTIVE"),"Y")){  // If action have to be inactive
                              XMLcmd.addScaPar("Enable","N");                             // Disable it and remove its icon
                              Prompt= LuiString.RemoveIco(Prompt);
                            }
                            XMLcmd.addScaPar("Label", Prompt);                   //Add action label
                          }
                        }
                      }catch(ScriptException ex) { //TODO 1. сделать обработку ошибок   2.Добавить вызврат в текстовый журнал error code
                      }catch (Exception e) {
                      }
                  }
                }
              }
          }

        }
        // Without an editor action the client is asked to add its own standard items in the "Last"
        // group.
        if (!is_edtfld){
            XMLcmd = XMLcg.addCommand("AddLocalItems");
            XMLcmd.addScaPar("Group", "Last");
        }
    }

    /**
     * Prepares the column header menu. It records the column on the form, restores the saved
     * column width, and lists the groups the column can be moved to in GroupsToMove. It then
     * writes a menu of COLMENU$ actions attached to the form or to this column.
     */
    public void columnLMB() throws LuiException, SQLException{
        frm.setVal("ColumnMenu",getCode());
        // The width comes from the form's visual preferences; an empty preference resets
        // UserColumnWidth to empty.
        String tstr = frm.getVisualPref(getCode(), "ColWidth", "");
        if (LuiString.is_not_null(tstr)) setProperty("UserColumnWidth", tstr); else setProperty("UserColumnWidth", "");
        // Collects group code to title pairs, using the code when TITLE is empty, for every group
        // except the one the column is already in.
        LuiCollection_2 gc = new LuiCollection_2("");
                    int ovfGroupCount = 0;
                    int tableGroupCount = 0;
                    int fixGroupCount = 0;
    
        //Перебираем все элементы формы, выявляя группы
        for (int i=0; i<frm.elements.size(); i++){
            LuiAppElement el = frm.elSort(i);
            if (el.getType().equals("GROUP")){//Если это группа
                if (el.getProperty("GROUP_TYPE").equals("OVERFLOW")) ovfGroupCount+=1;
                if (el.getProperty("GROUP_TYPE").equals("FIXED")) fixGroupCount+=1;
                // A group whose GROUP_TYPE is empty or "Form" counts as a table group.
                if (LuiString.NVL(el.getProperty("GROUP_TYPE"), "Form").equals("Form")) tableGroupCount+=1;
                //Добавляем группу в список, если это не текущая группа колонки
                if (!el.getCode().equals(getParent())) gc.Add_Element(el.getCode(), LuiString.NVL(el.getProperty("TITLE"), el.getCode()));
            }
        }
        //Если не нашли ни одной из групп, то добавляем их искусственно.
        if (ovfGroupCount==0)
            if (!getParent().equals("OVERFLOW")) gc.Add_Element("OVERFLOW", app.NLS.NLS("RUS:\"Переполнение\";ENG:Overflow zone;"));
        // When the form has no group of a kind, a synthetic target with a localised caption is
        // offered, unless the column already sits there. With no FIXED group and the column in
        // "Form", FIXED is offered but "Form" is not.
        if (fixGroupCount==0)
            if (!getParent().equals("FIXED")) gc.Add_Element("FIXED", app.NLS.NLS("RUS:\"Нет горизонтальной прокрутки\";ENG:Not scrollable columns;"));
        if (tableGroupCount==0)//Мы в таблице
            if (!getParent().equals("Form")) gc.Add_Element("Form", app.NLS.NLS("RUS:\"Табличная часть\";ENG:Grid zone;"));

        // The collection is stored in its string form on the element, where the menu actions can
        // read it.
        setProperty("GroupsToMove", gc.toString());
        //Добавляем локальное меню колонки
        app.changeSCN("ColumnLMB");
        LuiClCommandGroup XMLcg = app.commandWriter.addGroup("CellRMB");
        XMLcg.addParameter("FormID",frm.getFormID());
        XMLcg.addParameter("Group","Sort");
        LuiClCommand XMLcmd = XMLcg.addCommand("LocalMenu");
        //Добавляем ACTION из зоны Column Menu
        for(int i=0;i<frm.elements.size();i++){
            LuiAppElement el = frm.elSort(i);
            if (el.getType().equals("ACTION") && LuiString.like(el.getCode(), "COLMENU$%")){
                String parent = el.getParent();
                // Only column-menu actions of the whole form or of this particular column are
                // offered.
                if (el.getParent().equals("Form") || el.getParent().equals(getCode())){
        	        String AV = el.getProperty("DISPLAY");
                        // Fixed items use isActionActive to decide enablement, unlike the field
                        // menu.
                        if (AV.equals("Y")){
                	        XMLcmd = XMLcg.addCommand("AddMenuItem");
                                XMLcmd.addScaPar("Type","ACTION");
            	                XMLcmd.addScaPar("Code", el.getCode());
            	                String Prompt = el.getProperty("PROMPT");
                                XMLcmd.addScaPar("Group", el.getParent()+String.valueOf(el.sourceSeq/10));
                                if (!el.isActionActive()){
                    	                XMLcmd.addScaPar("Enable","N");
                                        Prompt= LuiString.RemoveIco(Prompt);
                                }
                            	XMLcmd.addScaPar("Label",Prompt);
                        }
                	// SQL-driven column actions add one item per result row with row columns
                	// copied onto the action; JS is not handled here.
                	if(LuiString.like(AV, "SQL:%")){
            	            ArrayList<String> ac = app.getAppConnAndStmt(AV.substring(4), ownerObj.getProperty("Connection"), frm.getFormID());
            	            LuiAppConn appConn = getApplication().userDbConnections.get(ac.get(0));
            	            LuiDbConn lc = null;
            	            try{
                	        if (appConn.getSessionMode()=='C') 
                                    lc = appConn.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
                                    else lc = appConn.currentConnection;
                	        ArrayList<LuiCollection_2> propsArray = lc.getSelectAllRowsValMap(ac.get(1));
                	        if(propsArray!=null){
                        	   for(int j=0; j<propsArray.size(); j++){
                        	       LuiCollection_2 props = propsArray.get(j);
                                       for(String propkey : props.keySet()){
                                           el.addProperty(propkey, props.Get_Element(propkey));
                                       }
                                       String Prompt = el.getProperty("PROMPT");
                                       if (LuiString.is_not_null(Prompt)){
                                           XMLcmd = XMLcg.addCommand("AddMenuItem");
                                           XMLcmd.addScaPar("Code", el.getCode()+"-"+String.valueOf(Math.abs(Prompt.hashCode())));
                                	   XMLcmd.addScaPar("Group", el.getParent()+String.valueOf(el.sourceSeq/10));
                                	   if (!el.isActionActive()){
                        		           XMLcmd.addScaPar("Enable","N");
                                                   Prompt= LuiString.RemoveIco(Prompt);
                                	   }
                                	   XMLcmd.addScaPar("Label",Prompt);
                                       }
                                   }
                                }
                    	    }finally{
                                if (lc!=null)
                                    if(appConn.getSessionMode()=='C') appConn.connPool.SetFree(lc);
                            }
                	}//todo Еще можно добавить JS в эту функцию тоже
                }
            }
        }
    }

    /**
     * Builds the right-click menu of a cell. pRow "0" or empty means the header; any other number
     * means a data row whose field values arrive in pContext and are applied to the form first.
     * Column actions come before form-level row actions in the menu. Afterwards CurrentRow is
     * restored, and for the header the field values saved beforehand are put back.
     */
    public void cellRMB(String pRow, String pContext) throws LuiException, SQLException{
        app.changeSCN("CellRMB");
        LuiCollection_2 Context = new LuiCollection_2(pContext);
        LuiCollection_2 CurrentContext = null;
        // CurrentRow must be numeric or empty; empty counts as row 0. A non-numeric value throws
        // NumberFormatException.
        int RN = Integer.valueOf(LuiString.NVL(frm.getVal("CurrentRow"), "0"));//Запоминаем текущий номер строки
        LuiClCommandGroup XMLcg = app.commandWriter.addGroup("CellRMB");
        XMLcg.addParameter("FormID",frm.getFormID());
        XMLcg.addParameter("Type","Action");
        int Row = Integer.valueOf(LuiString.NVL(pRow,"0"));
        if (Row==0){                                          //Если на заголовке - берём значение полей с текущего контекста
            // On the header the current field values are saved and checking is cleared so they can
            // be restored at the end.
            CurrentContext = frm.getFieldsValues();
            frm.clearChecking();
        }else frm.setElementsValues(Context); //Иначе назначаем полям значения из пришедшего контекста
        ArrayList<LuiAppElement> actionListCol = new ArrayList<>();
        ArrayList<LuiAppElement> actionListRow = new ArrayList<>();

        LuiClCommand XMLcmd = XMLcg.addCommand("LocalMenu");
        for (int i=0; i<frm.elements.size(); i++){
            LuiAppElement ael = frm.elSort(i);
            //В режиме QBE берём только элементы QBE$ITEM
            if (!LuiString.compareString(frm.getVal("Is_QBE_Mode"),"Y") || LuiString.like(ael.getCode(),"QBE$ITEM%")){
                if (ael.getType().equals("ACTION")){
                    if (!(LuiString.like(ael.getCode(), "SYSMENU$%") || LuiString.like(ael.getCode(), "COLMENU$%"))){
                        String parent = ael.getParent();
                        if (parent.equals("Form") || parent.equals(getCode())){
                            if (ael.getProperty("Run").equals("Y")){      //Если все условия по зоне выполнены - выполняем
                                String AV = ael.getProperty("DISPLAY");
                                // DISPLAY Y is always listed and EXIST only on data rows, while
                                // SQL: and JS: are expanded later. Each needs a non-empty PROMPT
                                // before expansion to be listed at all.
                                if (AV.equals("Y") || (AV.equals("EXIST") && Row>0) || LuiString.like(AV, "SQL:%") || LuiString.like(AV, "JS:%")){
                                    if (LuiString.is_not_null(ael.getProperty("PROMPT"))){
                                        //Раскладываем действия на действия строки и действия колонки
                                        if(parent.equals("Form")) actionListRow.add(ael); else actionListCol.add(ael);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        //Объединяем в один список
        for(int i=0;i<actionListRow.size();i++) actionListCol.add(actionListRow.get(i));
        // Each collected action is emitted by its DISPLAY type. Enablement uses isActionActive, so
        // selection state and APPLY_TO are taken into account.
        for(int i=0; i<actionListCol.size();i++){
            LuiAppElement ael = actionListCol.get(i);
            String AV = ael.getProperty("DISPLAY");
            if(LuiString.like(AV, "SQL:%")){
                ArrayList<String> ac = app.getAppConnAndStmt(AV.substring(4), ownerObj.getProperty("Connection"), frm.getFormID());
                LuiAppConn appConn = getApplication().userDbConnections.get(ac.get(0));
                LuiDbConn lc = null;
                try{
                   if (appConn.getSessionMode()=='C') 
                       lc = appConn.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
                       else lc = appConn.currentConnection;
                   // As in the other menus, row columns are copied onto the action element and
                   // each row with a prompt becomes a separately coded item.
                   ArrayList<LuiCollection_2> propsArray = lc.getSelectAllRowsValMap(ac.get(1));
                   if(propsArray != null){
                       for(int j=0; j<propsArray.size(); j++){
                           LuiCollection_2 props = propsArray.get(j);
                           for(String propkey : props.keySet()){
                               ael.addProperty(propkey, props.Get_Element(propkey));
                           }
                           String Prompt = ael.getProperty("PROMPT");
                           if (LuiString.is_not_null(Prompt)){
                               XMLcmd = XMLcg.addCommand("AddMenuItem");
                               XMLcmd.addScaPar("Code", ael.getCode()+"-"+String.valueOf(Math.abs(Prompt.hashCode())));
                               XMLcmd.addScaPar("Group", ael.getParent()+String.valueOf(ael.sourceSeq/10));
                               if (!ael.isActionActive()){
                                   XMLcmd.addScaPar("Enable","N");
                                   Prompt= LuiString.RemoveIco(Prompt);
                               }
                               XMLcmd.addScaPar("Label", Prompt);
                           }
                       }
                   }
                }finally{
                   if (lc!=null)
                       if(appConn.getSessionMode()=='C') appConn.connPool.SetFree(lc);
                }
            }else if (LuiString.like(AV, "JS:%")){
                try{
                  // Script failures are swallowed, and items added before the failure remain.
                  ScriptObjectMirror Arr = (ScriptObjectMirror) app.JSengine.eval(AV.substring(3));
                    for (String Ind: Arr.keySet()){
                      ScriptObjectMirror props = (ScriptObjectMirror) Arr.get(Ind);                         
                      for(String propkey : props.keySet()){
                          ael.addProperty(propkey.toString(), props.get(propkey).toString());
                      }
                      String Prompt = ael.getProperty("PROMPT");
                      if (LuiString.is_not_null(Prompt)){
                          XMLcmd = XMLcg.addCommand("AddMenuItem");
                          XMLcmd.addScaPar("Code", ael.getCode()+"-"+String.valueOf(Math.abs(Prompt.hashCode())));
                          XMLcmd.addScaPar("Group", ael.getParent()+String.valueOf(ael.sourceSeq/10));
                          if (!ael.isActionActive()){
                              XMLcmd.addScaPar("Enable","N");
                              Prompt= LuiString.RemoveIco(Prompt);
                          }
                          XMLcmd.addScaPar("Label", Prompt);
                      }
                    }
                }catch(ScriptException ex) { //TODO 1. сделать обработку ошибок   2.Добавить вызврат в текстовый журнал error code
                }catch (Exception e) {
                }
            }else{
                // Plain actions use their own code, so choosing the item runs the action directly.
                String Prompt = ael.getProperty("PROMPT");
                if (LuiString.is_not_null(Prompt)){
                    XMLcmd = XMLcg.addCommand("AddMenuItem");
                    XMLcmd.addScaPar("Code", ael.getCode());   //Action code
                    XMLcmd.addScaPar("Group", ael.getParent()+String.valueOf(ael.sourceSeq/10));  // Action group by parent and sequence
                    if (!ael.isActionActive()){             // If action have to be inactive
                        XMLcmd.addScaPar("Enable","N");     // Disable it and remove its icon
                        Prompt= LuiString.RemoveIco(Prompt);
                    }
                    XMLcmd.addScaPar("Label",Prompt);                   //Add action label
                }
            }
        }
        // The client-side local items always close this menu, in the "Local" group.
        XMLcmd = XMLcg.addCommand("AddLocalItems");
        XMLcmd.addScaPar("Group", "Local");
        
        //Действия не меняют текущую строку в контексте
        frm.setVal("CurrentRow",String.valueOf(RN));
        // For a header click the saved field values are written back, and the current row is
        // checked again only if there was one.
        if (Row==0){//Возвращаем значения по контексту
            frm.setElementsValues(CurrentContext);
            if (RN>0) frm.checkRow("Y", frm.getUK());
        }
   }

    /**
     * Walks up the Parent chain until an element of type pElType is found, starting with this
     * element. Null is returned when the chain reaches "Form" or a parent code missing from the
     * form. A FIELD inside group G1 asked for "GROUP" returns G1.
     */
    @Override
    public LuiAppElement getParentElement(String pElType) throws LuiException, SQLException{
            if (getType().equals(pElType)) return this;
            else{
                String p = getParent();
                if ("Form".equals(p)) return null;
                else if (frm.elements.containsKey(p)) return frm.elements.get(p).getParentElement(pElType);
                else return null;
            }
    }

    /**
     * Entry point for a value or cursor change. A call with only cursor positions stores them and
     * rechecks the form. A value is routed by form type: LIST forms store a QBE condition or set
     * the value and run POSTEDIT, while BLANK and CHART forms set the value, run POSTEDIT on
     * change and may answer with a live-search list. pIsCheckFormat must not be null once a value
     * or cursor is given.
     */
    public void newValue(String pValue, String pStartCursor, String pEndCursor, String pIsCheckFormat, boolean pCheckChanging, boolean pFromClient) throws LuiException, SQLException{
        //Если значение не пришло, а нужна проверка формата, берём текущее значение
        if (pValue==null && ("Y".equals(pIsCheckFormat))) pValue = getValue();
        //Если не пришло ни значение, ни положение курсора, то делать нечего
        if (pValue==null&&LuiString.is_null(pStartCursor)&&LuiString.is_null(pEndCursor)) return;
        // The event name recorded for the application distinguishes a final value with format
        // check from intermediate editing.
        if (pIsCheckFormat.equals("Y")) app.changeSCN("NewValue"); else app.changeSCN("EditValue");
        // Cursor moves reported by the client are stored but not marked changed, since the client
        // already knows them; the form details are then rechecked and nothing else happens.
        if (pValue==null && (LuiString.is_not_null(pStartCursor) || LuiString.is_not_null(pEndCursor))){
            if (LuiString.is_not_null(pStartCursor)) {setProperty("StartCursor", pStartCursor); if (pFromClient) properties.get("StartCursor").changeFlag = false; }
            if (LuiString.is_not_null(pEndCursor)) {setProperty("EndCursor", pEndCursor); if (pFromClient) properties.get("EndCursor").changeFlag = false; }
            frm.checkFrmDetails();
            return;
        }
        if (LuiString.is_not_null(pStartCursor)) {setProperty("StartCursor", pStartCursor); if (pFromClient) properties.get("StartCursor").changeFlag = false;}
        if (LuiString.is_not_null(pEndCursor)) {setProperty("EndCursor", pEndCursor); if (pFromClient) properties.get("EndCursor").changeFlag = false;}
        //Положение курсора, помеченное в значении знаком CURSORSIGN
        if (!pFromClient && pValue!=null) {
            // Server-side values may carry the cursor marker. "ab¦c" sets StartCursor and
            // EndCursor to 2 and continues with "abc".
            int ic = pValue.indexOf(CURSORSIGN);
            if (ic>-1){
                setProperty("StartCursor", String.valueOf(ic));
                setProperty("EndCursor", String.valueOf(ic));
                pValue = pValue.replace(CURSORSIGN, "");
            }
        }
        // Typed client text becomes Show immediately, unmarked as changed, so the display matches
        // what the user sees until it is recomputed.
        if (pFromClient && pValue!=null)  {setProperty("Show", pValue); properties.get("Show").changeFlag=false;}
        String FType = frm.getType();
        switch(FType){
            // In a LIST form in QBE mode the typed text is kept per row in frm.listQBE, keyed by
            // CurrentRow and then by field code, where getSQLCondition reads it; the field's Value
            // is left alone.
            case "LIST":
                //В режиме QBE запоминаем условие для текущей строки
                if (frm.getVal("Is_QBE_Mode").equals("Y")){
                    String currentRow = frm.getVal("CurrentRow");
                    HashMap<String,String> rowQBE;
                    if(!frm.listQBE.containsKey(currentRow)) {
                        rowQBE = new HashMap<>();
                        frm.listQBE.put(currentRow, rowQBE);
                    } else
                        rowQBE = frm.listQBE.get(currentRow);
                    // Both branches leave the map holding pValue for this field; a later entry for
                    // the same row and field replaces the earlier one.
                    if(rowQBE.containsKey(getCode()))
                        rowQBE.replace(getCode(), pValue);
                    else
                        rowQBE.put(getCode(), pValue);
                }else{
                    //Сохраняем текущее значение поля
                    addProperty("OldValue", properties.get("Value").currentValue);
                    // OldValue keeps the previous raw value before setValue replaces it, and the
                    // POSTEDIT hot key action runs after every such edit.
                    setValue(pValue, true, pIsCheckFormat, pCheckChanging); //todo
                    String actionCode = frm.checkHotKey("POSTEDIT", getCode());
                    if (LuiString.is_not_null(actionCode)){
                        frm.runAction(actionCode);
                    }
                }
                break;
            // BLANK and CHART forms share this handling.
            case "BLANK":            //Форма
            case "CHART":
                String curVal = getValue();
                // For CHANGING B, any input from the client only advances the field to the next
                // key of an LOVD: list, ignoring pValue. Values that do not come from the client
                // are set normally. Lists that contain LOVQ: or lack LOVD: leave the value
                // unchanged.
                if (getProperty("CHANGING").equals("B")) {
                    if (pFromClient) {
                        String variants = getProperty("VARIANTS");
                        if (variants.indexOf("LOVQ:")<=-1 && variants.indexOf("LOVD:")>-1) {
                            LuiCollection_2 vc = new LuiCollection_2(variants.substring(5));
                            String nv = null;
                            Boolean b = false; //down arrow bar
                            // The key after the current one is taken, and the first key is used
                            // when the current value is last or not in the list. With keys A, B, C
                            // the value B moves to C, and C moves back to A.
                            for (String k: vc.keySet()) {if (b) {nv = k; break;}; if (k.equals(curVal)) b=true;}
                            if (nv==null) for (String k: vc.keySet()) {nv=k; break;}
                            //Переключаем поле на следующее значение списка
                            setValue(nv, true, pIsCheckFormat, pCheckChanging);
                        }
                    } else
                        setValue(pValue, true, pIsCheckFormat, pCheckChanging);
                }else{
                    setValue(pValue, true, pIsCheckFormat, pCheckChanging);
                }
                //TODO: undo если стало плохо
                if (!LuiString.compareString(curVal, pValue)) {
                    // Если значение изменилось, выполняем действие POSTEDIT
                    String actionCode = frm.checkHotKey("POSTEDIT", getCode());
                    if (LuiString.is_not_null(actionCode)) {
                        // POSTEDIT runs only when pValue differs from the value held before the
                        // call. If the action moves CurrentField, the client receives a
                        // RestoreCurrentField command naming the field that was current before.
                        String oldCurrentField = frm.getVal("CurrentField");
                        frm.runAction(actionCode);
                        //Если действие сменило текущее поле, возвращаем фокус клиенту на прежнее
                        String newCurrentField = frm.getVal("CurrentField");
                        if (!LuiString.compareString(newCurrentField, oldCurrentField)) {
                            LuiClCommandGroup XMLcg = getApplication().commandWriter.addGroup("RestoreCurrentField");
                            LuiClCommand XMLcmd = XMLcg.addCommand("CurrentField");
                            XMLcmd.addScaParameter("FormID", frm.getFormID(), "");
                            XMLcmd.addScaParameter("Field", oldCurrentField, "");
                        }
                    }
                }
                // Because && binds tighter than ||, this breaks when a format check was requested
                // or when CHANGING is not Y. Live search therefore runs only while a freely
                // editable field is being typed in.
                if (!LuiString.is_null(pIsCheckFormat) && pIsCheckFormat.equals("Y") || !getProperty("CHANGING").equals("Y")) break;
                //Тут сразу выполняем живой поиск (если разрешено редактировать поле)
                String LS = getProperty("LIVESEARCH");
                if (LuiString.is_not_null(LS)){
                    // LIVESEARCH holds the query. The first column of every row is added as both
                    // key and value, and the result is sent to the client as a DropDown command
                    // for this field.
                    ArrayList<String> acstmt = app.getAppConnAndStmt(LS, null, frm.getFormID());
                    String acc = acstmt.get(0), stmt = acstmt.get(1);
                    LuiAppConn ac = app.userDbConnections.get(acc);
                    LuiDbConn lc = null; Integer cursor = null;
                    LuiCollection_2 values = new LuiCollection_2("");
                    try{
                        if(ac.getSessionMode()=='C') lc = ac.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
                        else lc = ac.currentConnection;
                        cursor = lc.CursorOpen(stmt);
                        String v;
                        while(lc.CursorNextRow(cursor)){
                            v = lc.CursorGetRow(cursor).get(0);
                            values.Add_Element(v,v);
                        }
                        LuiClCommandGroup XMLcg = getApplication().commandWriter.addGroup("LiveSearch");
                        LuiClCommand XMLcmd = XMLcg.addCommand("DropDown"); //todo надо придумать потом нормальную команду.
                        XMLcmd.addScaPar("FormID", frm.getFormID());
                        XMLcmd.addScaPar("Field", getCode());
                        XMLcmd.addScaPar("Contents", values.toString());
                    }catch (SQLException ex){
                        // A failing live-search query is reported together with its statement and
                        // the LIVESEARCH property as origin.
                        app.msgWriter.sqlError(lc, ex, properties.get("LIVESEARCH"), stmt);
                    }finally{
                        // The cursor is closed on every connection; only pooled ('C') connections
                        // are released, the shared session connection is left open.
                        if (lc!=null) {
                            if (cursor!=null) if (lc.CursorisOpen(cursor)) lc.CursorClose(cursor);
                            if (ac.getSessionMode()=='C') ac.connPool.SetFree(lc);
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Form details are rechecked after a final value or any cursor change, but not after
        // intermediate typing without cursor data.
        if (pIsCheckFormat.equals("Y") || LuiString.is_not_null(pStartCursor) || LuiString.is_not_null(pEndCursor))
            frm.checkFrmDetails();
    }

    /**
     * Drops cached computed values only for properties whose recalculate flag is explicitly false;
     * null and true flags are left untouched. The application's dependsCount then moves on to the
     * next recalculation transaction.
     */
    public void clearComputedValues(){
        for(String key: properties.keySet()) if ((properties.get(key).recalculate != null) && !properties.get(key).recalculate){
            properties.get(key).clearComputedProp();
        }
        //Переходим к следующей транзакции пересчёта
        app.dependsCount += 1;
    }

    /**
     * The first time basePropertyCode is set, it is linked through setDepend to every property of
     * this element with recalculate true, and to those of PARAM elements whose parent is this
     * element. Later calls only update its value, so the links are made once.
     */
    public void makeRunSCN(String basePropertyCode, String newValue) throws LuiException, SQLException{
	if (!properties.containsKey(basePropertyCode)) {
            LuiAppProp bp = setProperty(basePropertyCode, newValue);
            for(String pc : properties.keySet()) {
                LuiAppProp p = properties.get(pc);
                if (p.recalculate != null && p.recalculate) bp.setDepend(p);
            }
            for(String apc : frm.elements.keySet()) if (frm.elements.get(apc).getType().equals("PARAM")){
                if (frm.elements.get(apc).getParent().equals(this.getCode())) {
                    LuiAppElement par = frm.elements.get(apc);
                    for(String pc : par.properties.keySet()) {
                        LuiAppProp p = par.properties.get(pc);
                        if (p.recalculate != null && p.recalculate) bp.setDepend(p);
                    }
                }
            }
        } else setProperty(basePropertyCode, newValue);
    }

    //Получаем условие для where на искомый элемент
    public String getSQLCondition(LuiDbConn lc, String colVal) throws LuiException, SQLException{
        LuiDbConn llc = null;
        LuiAppConn ac = null;
        if (lc==null){
            // The connection is chosen as in setValue: the form's Connection, else the first user
            // connection, else the metadata pool.
            String cc = ownerObj.getProperty("Connection");
            if (LuiString.is_null(cc)) {for(String ccc : getApplication().userDbConnections.keySet()) {cc=ccc;break;}}
            if (LuiString.is_not_null(cc) && getApplication().userDbConnections.containsKey(cc)) {
                ac = getApplication().userDbConnections.get(cc);
                if (ac.getSessionMode()=='C') 
                    llc = ac.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
                   else llc = ac.currentConnection;
            }
            if (llc == null) {ac = null; llc = getApplication().metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());}
            lc=llc;
        }
        try{
        if (colVal==null){
            //Берём условие QBE текущей строки, иначе показ поля
            String currentRow = frm.getVal("CurrentRow");
            if(frm.listQBE.containsKey(currentRow) && frm.listQBE.get(currentRow).containsKey(getCode())){
                colVal = frm.listQBE.get(currentRow).get(getCode());
            }
            if(colVal==null) colVal = getProperty("Show");
        }
        // The column is first the quoted element code. Data types whose tl_where_clause is Y
        // compare through the conversion expression instead.
        addProperty("QBEcolumn", "\"" + getCode() + "\"");
        addProperty("QBEcolumn2str", app.dataConverter.getToLuiConversion(this, lc));
        if ("Y".equals(app.dataConverter.LuiDataTypes.get(getProperty("DATA_TYPE")).tl_where_clause))
            addProperty("QBEcolumn", getProperty("QBEcolumn2str"));

        String V = colVal;
        // A leading "!" negates the condition when something follows it. "!abc" sets QBEnot to
        // "not " and continues with "abc", while a lone "!" is kept as the value. Appending a
        // space keeps substring(0,1) working on an empty value.
        if ((V+" ").substring(0,1).equals("!") && V.length()>1) { //Если в начале стоит !, то условие отрицается
            addProperty("QBEnot", "not ");
            addProperty("QBEnotSign", "!");
            V = colVal.substring(1);
            addProperty("v", V);
        } else {addProperty("QBEnot",""); addProperty("QBEnotSign", "");addProperty("v", V);}
        addProperty("QBEess","");              //empty subst symbol
        addProperty("QBEnss","");              //null subst symbol
        LuiDataType ldt = app.dataConverter.LuiDataTypes.get(getProperty("DATA_TYPE"));
        // Only one substitution symbol is filled: the empty-string symbol when the type maps empty
        // strings to NULL, otherwise the null symbol.
        if (ldt.emptyStringFromLuiMode.equals("NULL")) {
            addProperty("QBEess", ldt.emptyStringSpecialSymbol);
        } else {
            addProperty("QBEnss", ldt.nullSpecialSymbol);
        }

        //Предварительная инициализация
        addProperty("QBEsign", "");                    // operator symbol substitution if single w/o rhv
        addProperty("QBEoperator", "");	           // operator text substitution
        addProperty("QBEcriteria", "");	           // criteria substitution (Data_Value_Bind raw)
        addProperty("QBEcriteria2", ""); 	           // additional criteria SUBST# (Data_Value_Bind raw)
        addProperty("QBEcriteriaRaw", "");           // criteria raw text goes from KBE
        addProperty("QBEcriteriaRaw2", "");          // additional criteria SUBST#
        addProperty("QBESQLcondition",""); 	   // condition subst (criteria do not need neither oper, nor preds)

        //Подготовка среды
        if (LuiString.is_null(colVal)) return "";
        Integer op_index = null;
        LuiCollection_2 compOpCol = null;
        // The operator is chosen by evaluating each entry's markov_exp for this DBMS or "any". The
        // first entry that computes to Y wins, and QBEsign is set to the sign of each candidate as
        // it is tried.
        for (int i=0; i<ldt.compOp.size(); i++){
                compOpCol = ldt.compOp.get(i);
                //markov_exp вычисляем и выбираем первый оператор, для которого он равен Y
                if ((compOpCol.Get_Element("dbms_type").equals("any") ||
                        compOpCol.Get_Element("dbms_type").equals(lc.getDBvendor()) ) &&
                                !LuiString.is_null(compOpCol.Get_Element("markov_exp"))){
                        addProperty("QBEsign", compOpCol.Get_Element("sign"));
                        addProperty("QBEmarkov_exp", compOpCol.Get_Element("markov_exp"));
                        // The cached result is cleared so markov_exp is evaluated against the
                        // properties just set, not a value left from an earlier call.
                        properties.get("QBEmarkov_exp").clearCompVal();
                        if("Y".equals(getProperty("QBEmarkov_exp"))){
                            op_index = i;
                            break;
                        }
                }
        }
        // Without a matching markov_exp the entry with the lowest numeric seq is used; seq must
        // parse as an integer.
        if (op_index==null){
                Integer si=null;
                for(int i=0; i<ldt.compOp.size();i++){
                    int s = Integer.valueOf(ldt.compOp.get(i).Get_Element("seq"));
                    if (si==null){
                            op_index = i;
                            si = s;
                    } else
                            if (si>s){
                                    op_index = i;
                                    si = s;
                            }
                }
                //если в коллекции DataType нет ни строки - по default '='
                if (op_index==null){
                        // A data type with no operators falls back to equality on the quoted text.
                        // "a'b" with no negation yields the conversion expression followed by
                        // ='a''b'.
                        addProperty("QBEcriteriaRaw", V);
                        V = "'"+V.replace("'","''")+"'";
                        addProperty("QBEcriteria", V);
                        addProperty("QBEoperator", "=");
                        addProperty("QBEsign", "=");
                        addProperty("QBESQLcondition", getProperty("QBEnot")+getProperty("QBEcolumn2str")+"="+V);
                        return getProperty("QBESQLcondition");
                }
                compOpCol = ldt.compOp.get(op_index);
                String qbe_constructor = compOpCol.Get_Element("qbe_constructor");
                // When the chosen constructor starts with the sign, in literal or placeholder
                // form, and the value lacks it, the sign is prepended, so ">" and "5" become ">5"
                // for the trimming below.
                if ((LuiString.like(qbe_constructor, "{P:QBEsign}%") ||
                        LuiString.like(qbe_constructor, compOpCol.Get_Element("sign")+"%") ||
                                LuiString.like(qbe_constructor, "{P:QBEnotSign}{P:QBEsign}%") ||
                                        LuiString.like(qbe_constructor, "{P:QBEnotSign}"+compOpCol.Get_Element("sign")+"%")) &&
                                                !LuiString.like(V, compOpCol.Get_Element("sign")+"%"))
                                                V=compOpCol.Get_Element("sign") + V;
        }

        compOpCol = ldt.compOp.get(op_index);
        addProperty("QBEsign",compOpCol.Get_Element("sign"));
        addProperty("QBEoperator",compOpCol.Get_Element("operator_code"));
        // Operators whose template uses a second criterion split the value around the sign. With a
        // sign "-", "1-5" gives QBEcriteriaRaw 1 and QBEcriteriaRaw2 5.
        if (LuiString.like(compOpCol.Get_Element("predicate_constructor"), "%{P:QBEcriteria2}%") ||
                LuiString.like(compOpCol.Get_Element("predicate_constructor"), "%{P:QBEcriteriaRaw2}%")){
                String V2 = LuiString.Extract_Word(V, 2, getProperty("QBEsign"));
                V = LuiString.Extract_Word(V, 1, getProperty("QBEsign"));
                addProperty("QBEcriteriaRaw", V);
                addProperty("QBEcriteriaRaw2", V2);
                try {
                    //если строка не преобразуется по формату, отдаём всё как строку
                    app.dataConverter.convAndCheck(V, this, lc);
                    V = app.dataConverter.getFromLuiConversion(V, this, lc);
                    app.dataConverter.convAndCheck(V2, this, lc);
                    V2 = app.dataConverter.getFromLuiConversion(V2, this, lc);
                } catch (Exception ex) {
                    addProperty("QBEcolumn", getProperty("QBEcolumn2str"));
                    V = "'"+V.replace("'","''")+"'";
                    V2 = "'"+V2.replace("'","''")+"'";
                }
                addProperty("QBEcriteria", V);
                addProperty("QBEcriteria2", V2);
        } else {
                String qbe_constructor = compOpCol.Get_Element("qbe_constructor");
                // An "is null" operator needs no criterion, so the value is emptied.
                if (compOpCol.Get_Element("operator_code").toLowerCase().equals("is null")){
                        V="";
                } else
                        //если конструктор начинается со знака операции, отрезаем знак в начале значения
                        if (LuiString.like(qbe_constructor, "{P:QBEsign}%") ||
                                LuiString.like(qbe_constructor, ("\\"+getProperty("QBEsign")+"%")) ||
                                LuiString.like(qbe_constructor, "{P:QBEnotSign}{P:QBEsign}%") ||
                                LuiString.like(qbe_constructor, "{P:QBEnotSign}\\"+getProperty("QBEsign")+"%"))
                                        V = LuiString.LTrim(V, getProperty("QBEsign"));
                                else if (LuiString.like(qbe_constructor, "%_{P:QBEsign}%"))
                                        V=V.replace(getProperty("QBEsign"), "");

                addProperty("QBEcriteriaRaw", V);
                try {
                    app.dataConverter.convAndCheck(V, this, lc);
                    V = app.dataConverter.getFromLuiConversion(V, this, lc);
                }catch (Exception ex){
                    addProperty("QBEcolumn", getProperty("QBEcolumn2str"));
                    // A value that cannot be converted is compared as a quoted string, with the
                    // column switched to its text conversion to match.
                    V = "'"+V.replace("'","''")+"'";
                }
                addProperty("QBEcriteria", V);
        }

        // The template is stored and its cached value cleared, so getProperty returns it computed
        // with the QBE* properties set above.
        addProperty("QBESQLcondition", compOpCol.Get_Element("predicate_constructor"));
        properties.get("QBESQLcondition").clearCompVal();
        return getProperty("QBESQLcondition");
        }finally{
            // The release mirrors the acquisition: the user pool in 'C' mode, otherwise the
            // metadata pool when the fallback was used. A caller's lc is never released.
            if (ac!=null) {if (ac.getSessionMode()=='C') ac.connPool.SetFree(llc);}
            else if (llc!=null) getApplication().metaConnPool.SetFree(llc);
        }
    }

    /**
     * When the element is flagged, clears the change flag of every property and then the element's
     * own flag. An unflagged element is left as it is, even if some of its properties are still
     * flagged.
     */
    public void resetChangeFlag(){
        if (changeFlag) {
            for (String pkey : properties.keySet()){
                properties.get(pkey).changeFlag = false;
            }
            this.changeFlag = false;
        }
    }

    /**
     * Short origin label "TYPE:CODE"; any failure reading them gives an empty string.
     */
    @Override
    public String getGenesis4dmp(){
        try{
            return getType()+":"+getCode();
        }catch (LuiException ex){
            return "";
        }catch (SQLException ex){
            return "";
        }
    }

    /**
     * Builds the origin path by chaining parents. A FIELD X inside GROUP G on a form yields the
     * form's genesis followed by " GROUP:G; FIELD:X;". A parent of "Form" or one missing from the
     * form ends at the owner's genesis.
     */
    @Override
    public String getGenesis()  {
        try{
            String parent = getParent();
            if("Form".equals(parent)){
                return ownerObj.getGenesis()+" "+getType()+":"+getCode()+";";
            }else if (!frm.elements.containsKey(parent)){
                return ownerObj.getGenesis()+" "+getType()+":"+getCode()+";";
            }else{
                parent = frm.elements.get(parent).getGenesis();
                return parent +" "+getType()+":"+getCode()+";";
            }
        }catch (LuiException ex){
            return "";
        }catch (SQLException ex){
            return "";
        }
    }

    @Override
    public LuiAppForm getForm(){
        return this.frm;
    }

    /**
     * Adds property side effects. SORT shifts another item's sort number, UserColumnWidth is saved
     * and sent to the client, and Parent on LIST items moves the column into a group. UserChanged
     * Y also flags the window. Every path ends by storing the property through the superclass.
     */
    @Override
    public LuiAppProp addProperty(String pCode, String pValue){
        //При смене сортировки сдвигаем сортировку другого итема с тем же или большим номером
        if (pCode.equals("SORT")){
            try{
                // A non-numeric SORT throws, and the catch simply stores it. For a numeric one,
                // the first other ITEM found whose absolute SORT is at least the new one is moved
                // one step away from zero. That move goes through addProperty again and can
                // cascade: setting 2 where items hold 2 and 3 turns them into 3 and 4.
                Integer newsort = Integer.valueOf(pValue);
                if (newsort != null) {
                    for (String ec : frm.elements.keySet()) {
                        LuiAppElement el = frm.elements.get(ec);
                        if (!getCode().equals(ec) && el.getType().equals("ITEM")) {
                            Integer elsort = null;
                            try {
                                elsort = Integer.valueOf(el.getProperty("SORT"));
                            } catch (Exception iex) {
                            }
                            if (elsort != null) {
                                if (Math.abs(newsort) <= Math.abs(elsort)) {
                                    //Отодвигаем номер от нуля на единицу с сохранением знака
                                    elsort = elsort<0 ? elsort-1 : elsort+1;
                                    el.addProperty("SORT", String.valueOf(elsort));
                                    break;
                                }
                            }
                        }
                    }
                    return super.addProperty(pCode, pValue);
                }else{
                    return super.addProperty(pCode, pValue);
                }
            }catch(Exception ex){
                return super.addProperty(pCode, pValue);
            }
        }else if (pCode.equals("UserColumnWidth")){
            // The width is saved in the form's visual parameters and sent to the client as a
            // ColWidth command; if that fails the value is still stored.
            try {
                frm.changeVisualParam(getCode(), "ColWidth", pValue);
                LuiClCommandGroup XMLcg = frm.application.commandWriter.addGroup("ColWidth");
                LuiClCommand XMLcmd = XMLcg.addCommand("Column");
                XMLcmd.addScaPar("FormID",this.frm.getFormID());
                XMLcmd.addScaPar("Code",getCode());
                XMLcmd.addScaPar("Width", pValue);
            }catch(Exception ex) {
                return super.addProperty(pCode, pValue);
            }
            return super.addProperty(pCode, pValue);
        }else{//Если имеем дело с родителем
            try{
                // Only ITEM elements of LIST forms get move handling. Storing the same value, the
                // first non-empty value over an empty one, or a first "Form" is a plain store. Any
                // other value moves the column, creating the target group when it does not exist.
                if (pCode.equals("Parent")){
                    if (frm.getType().equals("LIST") && getType().equals("ITEM")){
                        if (properties.containsKey(pCode)){
                            String pv = getProperty(pCode);
                            //Перенос в группу выполняется только при смене уже заданного родителя
                            if (LuiString.is_null(pv)) {
                                return super.addProperty(pCode, pValue);
                            }else if (pv.equals(pValue)){
                                return super.addProperty(pCode, pValue);
                            }
                        }else if ("Form".equals(pValue)){
                            return super.addProperty(pCode, pValue);
                        }
                        //Если группы с указанным именем нет, создаём её
                        if (!frm.elements.containsKey(pValue) && !pValue.equals("Form")){
                            // A missing group is created directly under the form with GROUP_TYPE
                            // equal to its name and prompts placed UP.
                            LuiAppElement newgrp = frm.addElement(pValue, "GROUP", null, pValue, "Form");
                            newgrp.addProperty("GROUP_TYPE", pValue);
                            newgrp.addProperty("POSITION", "UP");
                            newgrp.addProperty("GROUP_NOTES", "");
                            // The client is told about the new group, and below about the moved
                            // column, only while an action is running. The move is saved as a
                            // visual preference under the same condition.
                            if (!LuiString.is_null(frm.getVal("CurrentAction"))){
                                //Сообщаем клиенту о новой группе
                                LuiClCommandGroup XMLcg = frm.application.commandWriter.addGroup("Add grpou by end user");
                                LuiClCommand XMLcmd = XMLcg.addCommand("Group");
                                XMLcmd.addScaPar("FormID",this.frm.getFormID());
                                XMLcmd.addScaPar("Code", pValue);
                                XMLcmd.addScaPar("Type", LuiString.withCapitalLetter(pValue));
                                XMLcmd.addScaPar("State","Visible");
                                XMLcmd.addScaPar("FieldsPromptPosition","Up");
                            }
                        }
                        //Сообщаем клиенту о переносе колонки в группу и запоминаем настройку
                        if (!LuiString.is_null(frm.getVal("CurrentAction"))){
                            LuiClCommandGroup XMLcg = frm.application.commandWriter.addGroup("Col2Grp");
                            LuiClCommand XMLcmd = XMLcg.addCommand("Column");
                            XMLcmd.addScaPar("FormID",this.frm.getFormID());
                            XMLcmd.addScaPar("Code", getCode());
                            if (LuiString.NVL(pValue, "Form").equals("Form")) XMLcmd.addScaPar("Group","");
                            else XMLcmd.addScaPar("Group", pValue);
                            frm.changeVisualParam(getCode(), pCode, pValue);
                        }
                    }
                }
            }catch(Exception ex){
                return super.addProperty(pCode, pValue);
            }
        }
        // Mirrors setProperty so that UserChanged Y reaches the owner window whichever method
        // stores it.
        if ("UserChanged".equals(pCode)&&"Y".equals(pValue)) ownerObj.setVal("Changed", "Y");
        return super.addProperty(pCode, pValue);
    }

    /**
     * Applies the alphabet named pAlphaCode to pValue using metadata tables, looking it up for
     * this application first and then among the shared LUI alphabets. An unknown or empty alphabet
     * returns the value unchanged. Rules run in seq order and each sees the output of the one
     * before. An optional final_check expression computes the returned value.
     */
    public String checkAlpha(String pAlphaCode, String pValue, String pName) throws SQLException, LuiException{
        if(LuiString.is_null(pAlphaCode)) return pValue;
        LuiDbConn lc = null;
        try{
            // Alphabets always come from the metadata pool, whatever the form's connection, and
            // the connection is returned in the finally block.
            lc = app.metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
            String aaCode = app.code;
            LuiCollection_2 cf = null;
            // Single quotes in the codes are doubled before being placed in the SQL text.
            String Stmt = "select code,final_check from lui_t_alphabet where app_code='"+aaCode.replace("'","''")+"' and code='"+pAlphaCode.replace("'","''")+"'";
            cf = lc.getSelectFirstRowValMap(Stmt);
            if (cf==null && !app.code.equals("LUI")){
                aaCode = "LUI";
                //Ищем алфавит среди общих
                Stmt = "select code,final_check from lui_t_alphabet where app_code='LUI' and code='"+pAlphaCode.replace("'","''")+"'";
                cf = lc.getSelectFirstRowValMap(Stmt);
                //Если не нашли алфавита - уходим
                if (cf == null) return pValue;
            } else if (cf == null) return pValue;
            //Обрабатываем строку правилами!
            Stmt = "select seq,pattern,correction,error_code from lui_t_alphabet_rule where alphabet_code='"+pAlphaCode.replace("'","''")+"' and app_code='"+aaCode.replace("'","''")+"' order by seq";
            ArrayList<LuiCollection_2> rules = lc.getSelectAllRowsValMap(Stmt);
            for(int i=0;rules!=null && i<rules.size();i++){
                String pattern = rules.get(i).get("pattern");
                String Correction = rules.get(i).get("correction");
                String ErrorCode = rules.get(i).get("error_code");
                boolean matched = false;
                try{
                    // String.matches needs the whole value to match. A pattern that fails to
                    // compile leaves matched false and writes LUI-00088 with the alphabet and rule
                    // seq.
                    matched = pValue.matches(pattern);
                }catch(Exception ex){
                    app.msgWriter.write("LUI-00088", pAlphaCode, rules.get(i).get("seq"), ex.getMessage());
                }
                // A rule with an error code reports that code with the element name when the value
                // does not match.
                if (LuiString.is_not_null(ErrorCode) && !matched) app.msgWriter.write(ErrorCode,pName);
                // A correction runs when one is given, or when the rule has no error code at all.
                // The latter case uses an empty replacement and deletes every match: a pattern
                // "\s" with no correction turns "a b" into "ab".
                if (LuiString.is_not_null(Correction) || LuiString.is_null(ErrorCode)){// если не ошибка - исправление в любом случае
                    Pattern rulePattern=null; Matcher ruleMatcher=null;
                    try{
                        rulePattern = Pattern.compile(pattern);
                    }catch(Exception ex){
                        app.msgWriter.write("LUI-00088", pAlphaCode, rules.get(i).get("seq"), ex.getMessage());
                    }
                    try{
                        ruleMatcher = rulePattern.matcher(pValue);
                    }catch(Exception ex){
                        app.msgWriter.write("LUI-00088", pAlphaCode, rules.get(i).get("seq"), ex.getMessage());
                    }

                    try{
                        // Replacement failures are reported as LUI-00089 and leave the value as it
                        // was before this rule.
                        pValue = ruleMatcher.replaceAll(LuiString.NVL(Correction,""));
                    }catch(Exception ex){
                        app.msgWriter.write("LUI-00089", pAlphaCode, rules.get(i).get("seq"), ex.getMessage());
                    }
                }
            }
            //Если есть финальная проверка - создаём временное свойство, вычисляем его и потом уничтожаем
            if (LuiString.is_not_null(cf.Get_Element("final_check"))){
                LuiAppProp p = addProperty("FinalCheck", cf.Get_Element("final_check"));
                if (properties.containsKey("Value")) properties.get("Value").currentValue = pValue;
                pValue = p.getComputedProperty();
                for(LuiAppProp pt : p.dependsFrom.keySet()) pt.depends.remove(p);
                properties.remove("FinalCheck");
            }
        }finally{
            if (lc != null) app.metaConnPool.SetFree(lc);
        }
        return pValue;
    }
    
}
