/*
 * A named property of a LuiAppWFE owner whose value may be a template containing braces, computed
 * lazily by app.parser. recalculate has three states: null means a plain value, true means the
 * value needs computing, and false means it has been computed and cached. setDepend links
 * properties in both directions, and a change clears every downstream property recursively, using
 * app.dependsCount as a visit stamp. Every change sets changeFlag and passes it up the owner
 * chain.
 */
package selveren;

import LuiCollection.LuiString;

import CalroZo.LuiException;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.regex.Pattern;

public class LuiAppProp {
  /**
   * Matches text containing a brace pair with at least one character between the braces, across
   * lines: "a{b}c" matches and "{}" does not.
   */
  public Pattern DYNAMICCONDITION=Pattern.compile(".*\\{.+?\\}.*",Pattern.DOTALL | Pattern.MULTILINE);
  public static final String OPENINGBRASKET = "{";
  public static final String CLOSINGBRASKET = "}";
  public static final String MASKOPENINGBRASKET = new String(new byte[]{1}, Charset.forName("UTF8"));
  public static final String MASKCLOSINGBRASKET = new String(new byte[]{2}, Charset.forName("UTF8"));
  
  public Boolean recalculate;

  /**
   * statGet counts reads, statComp counts actual computations and statTime adds up the
   * milliseconds spent computing.
   */
  public int statComp=0;
  public int statGet=0;
  public int statTime=0;

  boolean  changeFlag;
  public String startedValue;
  public String currentValue;
  /**
   * The value stored for each downstream property is the dependsCount stamp at which it was last
   * cleared.
   */
  public HashMap<LuiAppProp,Integer> depends;
  public HashMap<LuiAppProp,Integer> dependsFrom;
  public boolean is_depends = false;
  
  public LuiAppWFE ownerObj;
  public String code;
  public boolean is_meta = false;
  public boolean gen4menu = false;
  
  LuiApplication app;

	public LuiAppProp(LuiAppWFE pObj, String pCode, String pValue) {
    depends=new HashMap<LuiAppProp,Integer>();
    dependsFrom=new HashMap<LuiAppProp,Integer>();
    ownerObj = pObj;
    code = pCode;
    setStartedValue(pValue);
    // The owner must be non-null, and its getApplication must already work when the property is
    // created.
    app = ownerObj.getApplication();
	}
	
	public void setCurrentValue(String pValue){
	  currentValue = pValue;
	}
  
  public void setStartedValue(String pValue){

    // For a template, startedValue keeps the template and currentValue stays empty until the first
    // computation; otherwise both hold the value.
    if(DYNAMICCONDITION.matcher(LuiString.NVL(pValue, "")).matches()) {
      recalculate=true;
      startedValue=pValue;
      currentValue="";
    }else{
      recalculate=null;
      currentValue = pValue;
      startedValue = pValue;
    }
    
    setChangeFlag();
  }


  public String  getCurrentValue(){
    return currentValue;
  }

  /**
   * Returns the raw template for a dynamic property and the value itself for a plain one.
   */
  public String  getNonCompValue(){
    if (recalculate == null) {
      return currentValue;
    }else{
      return startedValue;
    }
  }

  /**
   * pProp becomes downstream of this property, so clearing this property also clears pProp.
   */
  public void setDepend(LuiAppProp pProp){
    
    depends.put(pProp,0);
    pProp.is_depends = true;
    pProp.dependsFrom.put(this,0);
	}
	
  public void clearCompVal(){
    // Only dynamic properties are marked for recomputation; plain values are left as they are.
    if(recalculate != null){
      recalculate = true;
      setChangeFlag();
    }
  }
  
  public void clearComputedValue(boolean notChangeDepCnt){
    clearComputedProp();
    // Incrementing the stamp after a clear makes the next clear walk every dependency again;
    // passing true keeps the current stamp.
    if(app !=null) if(!notChangeDepCnt) app.dependsCount++;
	}
  
  public void clearComputedProp(){
  	clearCompVal();
    if(depends !=null) {
      for(LuiAppProp dp:depends.keySet()){
        // A dependency already stamped with the current count is skipped, which ends cycles. For
        // A→B→A, clearing A stamps B, B then stamps A, and A sees B already stamped and stops.
        if (depends.get(dp) != app.dependsCount) {
          depends.replace(dp,app.dependsCount);
          dp.clearComputedProp();
        }
      }
  	}
	}
  
  public void setProperty(String pValue){
    // Dependents are cleared only when the new value differs from the current one.
    if(!LuiString.compareString(currentValue,pValue)) clearComputedValue(false);
    // The value is stored masked and made plain, so brace text set here is never computed.
    currentValue = LuiParser.mask(pValue);
    recalculate  = null;
    setChangeFlag();
  }

  public void setChangeFlag(){
    changeFlag = true;
    if(ownerObj != null) ownerObj.setChangeFlag();
  }
  
  private Integer getCurrentSCN(){
    return ownerObj.getApplication().getCurrentSCN();
  }

  private Integer getClearGroup(){
    return ownerObj.getClearGroup();
  }
  
  private void setValueNonUserChanged(){
    ownerObj.setProperty("UserChanged","");
  }
	
  public String getComputedProperty() throws LuiException, SQLException{
    // recalculate is set to false before computing, so a nested read during the computation
    // returns currentValue instead of recursing.
    Boolean recalc = recalculate;
    if(recalc != null) recalculate = false;
    statGet++;
    if((recalc != null) && (recalc)){
      String RetVal = "";
      if(startedValue !=null) RetVal = startedValue;
      if(DYNAMICCONDITION.matcher(RetVal).matches()) {
        statComp++;
        long StartTime = System.currentTimeMillis();
        RetVal = getApplication().parser.compute(RetVal, this);
        statTime = (int)(statTime + (System.currentTimeMillis()-StartTime));
        // When a "Value" property computes to something new, the owner's UserChanged property is
        // cleared.
        if(code.equals("Value") && !LuiString.compareString(RetVal, currentValue)) setValueNonUserChanged();
      }else recalculate = null;
      currentValue = RetVal;
      return RetVal;
    }else return currentValue;
  }
  
  public String getGenesis4dmp(){
    return ownerObj.getGenesis4dmp()+"."+code;
  }
	
  public String getGenesis(){
		return ownerObj.getGenesis() + "PropertyCode:" + code + ";";
  }
  
  public String getGenesis4msg(){
    try {
      // The location text is produced only in debug mode, and any error yields "".
      if(!"Y".equals(ownerObj.getApplication().getProperty("DEBUG_MODE"))) return "";
      return "("+ownerObj.getGenesis() + "PropertyCode:" + code + ";)";
    }catch (Exception ex) {
      return "";
    }
  }
  
  public LuiAppElement getParentElement(String pElType) throws LuiException, SQLException {
    return ownerObj.getParentElement(pElType);
  }
  
  private LuiApplication getApplication(){
    return app; 
  }
  
  public boolean changed() throws LuiException, SQLException{
    // Any pending computation runs before the flag is reported; the flag is not reset here.
    getComputedProperty();
    return changeFlag;
  }

}
