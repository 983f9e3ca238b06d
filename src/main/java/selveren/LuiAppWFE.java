/*
 * Base for objects that hold named LuiAppProp properties and form an owner chain through ownerObj.
 * Regular properties are keyed by their code, while variables are stored under the "Var " prefix,
 * so the two never collide. Change flags pass upward along the chain. SCN, clear group and
 * application are found by asking the owner, so an object without an owner must override them, as
 * LuiAppWindow does for getApplication.
 */
package selveren;

import LuiCollection.LuiString;

import CalroZo.LuiException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.TreeMap;

public class LuiAppWFE{
  public static final String VALPREFIX="Var ";
  public HashMap<String,LuiAppProp>properties=new HashMap<String,LuiAppProp>();
  boolean  changeFlag;
  public LuiAppWFE  ownerObj;
  
//----------------------------------------------------------------------------------------------------------------------------------------------*
  public LuiAppProp addProperty(String pPropertyCode,String pPropertyValue){
    LuiAppProp prop;
    // A new property given a null value is stored as "".
    if(!properties.containsKey(pPropertyCode)) {
      prop = new LuiAppProp(this,pPropertyCode,LuiString.NVL(pPropertyValue,""));
      properties.put(pPropertyCode,prop);
      setChangeFlag();
    } else {
      prop=properties.get(pPropertyCode);
      // For an existing property, dependents are cleared and the new started value applied only
      // when it differs from the stored template; the change flag is set either way.
      if(!LuiString.compareString(pPropertyValue,prop.getNonCompValue())) {
        prop.clearComputedValue(false);
        prop.setStartedValue(pPropertyValue);
      }
      setChangeFlag();
    }
    return prop;
  }
  
  public LuiAppProp setProperty(String pPropertyCode, String pPropertyValue) {
    LuiAppProp prop;
    // A new code goes through addProperty first and then setProperty, so even a template value
    // ends up as a plain, masked value.
    if(!properties.containsKey(pPropertyCode)){
       prop = addProperty(pPropertyCode,pPropertyValue);
    } else prop = properties.get(pPropertyCode);
    prop.setProperty(pPropertyValue);
    return prop;
  }

  public String getProperty(String pPropertyCode) throws LuiException, SQLException {
    if (this.properties.containsKey(pPropertyCode)) {
       // Runs any pending computation and unmasks the result; a missing property yields "".
       return  LuiParser.reMask(this.properties.get(pPropertyCode).getComputedProperty());
    } else return "";
  }  
  
  public LuiAppProp setVal(String pValCode,String pValValue){
    LuiAppProp prop;
    if(!properties.containsKey(VALPREFIX+pValCode)){
      // A new variable is created as a plain value with no template. The setProperty call below
      // then sees an equal value and clears nothing.
      prop = new LuiAppProp(this,VALPREFIX+pValCode,pValValue);
      prop.recalculate = null;
      prop.startedValue = null;
      prop.currentValue = pValValue;  
      properties.put(VALPREFIX+pValCode,prop);
      setChangeFlag();
    }
    prop = properties.get(VALPREFIX+pValCode);
    prop.setProperty(pValValue);
    return prop;
  }
	
  public String getVal(String pValCode){
    if(properties.containsKey(VALPREFIX+pValCode)){
      // Variables are read as stored, with no computation.
      return properties.get(VALPREFIX+pValCode).getCurrentValue();
    }else{
      return "";
    }
  }

  public String getNonCompValue(String pPropertyCode) {
    if(properties.containsKey(pPropertyCode)) return  properties.get(pPropertyCode).getNonCompValue();
    return "";
  } 

  public void setChangeFlag(){
    changeFlag = true;
    if(ownerObj!=null) ownerObj.setChangeFlag();
  }

  public TreeMap<String,LuiAppProp> getSortedProps(){
    // The TreeMap gives a copy sorted by key; the property objects themselves are shared with
    // properties.
    TreeMap<String,LuiAppProp> sp = new TreeMap<String,LuiAppProp>();
    for(String pc : properties.keySet()){
      sp.put(pc,properties.get(pc));
    }
    return sp;
  }

//-----------------------------------------------------------------------------------
  public int getCurrentSCN(){
     // An object without an owner fails with a RuntimeException naming its class and location.
     if(ownerObj == null){
         throw new RuntimeException("No owner for "+this.getClass().getSimpleName()+" ["+getGenesis()+"]");
     }
     return ownerObj.getCurrentSCN();
  }
  
  public Integer getClearGroup(){
    return ownerObj.getClearGroup();
  }
  
  public String getGenesis(){return "";}
  public String getGenesis4dmp(){return "";}

//-----------------------------------------------------------------------------------
  public LuiApplication getApplication() {
    return ownerObj.getApplication();
  }

//-----------------------------------------------------------------------------------
  public LuiAppForm getForm() {
    // The base object belongs to no form and has no parent element; both getters return null.
    return null;
  }
//-----------------------------------------------------------------------------------
  public LuiAppElement getParentElement(String pElType) throws LuiException, SQLException {
    return null;
    
  }
}
