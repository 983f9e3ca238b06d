/*
 * A client command built by name, whose parameters are added through the base class. Scalar and
 * map values are unmasked before they are stored, while JSON parameters pass through unchanged.
 * really defaults to true.
 */
package selveren;

public class LuiClCommand extends LuiClEvCo {
  public boolean really=true;
  
  public LuiClCommand(String pName) {
    super(pName);
  }
  
  public void addMapParameter(String pName,String pKey,String pValue){
    super.addParameter(pName,pKey,LuiParser.reMask(pValue));
  }

  public void addScaPar(String pName,String pValue){
    super.addParameter(pName,LuiParser.reMask(pValue));
  }
  
  public void addJPar(String pName,String pValue){
    super.addJparameter(pName,pValue);
  }

  public void addScaParameter(String pName,String pValue,String pDef){
    // A value equal to its default is skipped, as are two nulls and a null paired with "". For
    // example, ("a","5","5") and ("a","",null) add nothing, while ("a","5","4") adds "5".
    if(pDef!=null && pValue!=null && pValue.equals(pDef)){
      return;
    }
    if(pDef==null && pValue==null){
      return;
    }
    if(pDef==null && pValue.equals("")){
      return;
    }
    if(pValue==null && pDef.equals("")){
      return;
    }
    super.addParameter(pName,LuiParser.reMask(pValue));
  }
  
}
