/*
 * Contract for parser plugins: compute returns replacement text for a {code:…} fragment, execute
 * runs a block, and findDependency records dependencies; by default values are unquoted and
 * implanting runs.
 */
package selveren;

import CalroZo.LuiException;

import java.sql.SQLException;

public interface LuiPlugin {

	void setContext (LuiApplication pApp);
	
	String compute(String pRawString,LuiAppProp pProp) throws LuiException,SQLException;
	void execute(String pRawString,LuiAppProp pProp) throws LuiException,SQLException;
	void findDependency(String pRawString, LuiAppProp pProp) throws LuiException,SQLException;
	default String quoteMask(String prefixString,String Value) {return Value;}
	default boolean needRunImplant() {return true;}
	
}
