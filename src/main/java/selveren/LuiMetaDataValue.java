/*
 * Looks up a property value in lui_t_value for an application, form, configuration and element. If
 * there is no row, it walks up the configuration's parent chain and finally falls back to the
 * in-memory form templates. Rows flagged multilingual are translated through the application's NLS
 * before being returned. get wraps gett, using the application's own code when none is given and
 * turning a null result into "".
 */
package selveren;

import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import java.sql.SQLException;
import java.util.ArrayList;

public class LuiMetaDataValue {

	/**
	 * Each of form_code, config_code and element_code is followed by a placeholder that gett turns
	 * into either "is null" or "='<code>'", so a missing code matches NULL columns rather than an
	 * empty string.
	 */
	private final static String STMT4LOAD
	="Select value,is_multilang from lui_t_value where property_code='<prop_code>' and "
			+"app_code='<app_code>' and form_code <form_code> and config_code <config_code> and element_code <element_code>";

	private final static String STMT4PARENTCONF
	= "select config_code from lui_t_config where app_code='<app_code>' and form_code='<form_code>' and code='<config_code>'";

	static String get(String pApp4Find,LuiApplication pApp,LuiDbConn pConn,String pFormCode,String pFormType,String pConfigCode,String pElementCode,String pElementType,String pItemTemplate
			,String pPropCode) throws SQLException {
		return LuiString.NVL(gett(LuiString.NVL(pApp4Find, pApp.code)
				,pApp
				,pConn
				,pFormCode
				,pFormType
				,pConfigCode
				,pElementCode
				,pElementType
				,pItemTemplate
				,pPropCode
				), "");
	}


	public static String gett(String pApp4Find,LuiApplication pApp,LuiDbConn pConn,String pFormCode,String pFormType,String pConfigCode,String pElementCode,String pElementType,String pItemTemplate
			,String pPropCode) throws SQLException{


		//pApp4Find=code приложения AAB1
		//pFormCode=P00000 - просто код формы
		//pConfigCode=VERSION или TEMPLATE,
		//pElementCode=item11
		//pElementType=ITEM
		//pItemTemplate=item1
		//pPropCode=label
		String stmt=STMT4LOAD;
		// Each condition is chosen first and the value is filled in later, because the
		// "='<form_code>'" branch puts the placeholder back. For example, P00000 gives form_code
		// ='P00000', while a null form code gives form_code is null and skips the later fill.
		if (LuiString.is_null(pFormCode)) {stmt=stmt.replace("<form_code>", "is null");}
		else {stmt=stmt.replace("<form_code>", "='<form_code>'");}
		if (LuiString.is_null(pConfigCode)) {stmt=stmt.replace("<config_code>", "is null");}
		else {stmt=stmt.replace("<config_code>", "='<config_code>'");}
		if (LuiString.is_null(pElementCode)) {stmt=stmt.replace("<element_code>", "is null");}
		else {stmt=stmt.replace("<element_code>", "='<element_code>'");}
		stmt=stmt.replace("<app_code>",escapeLiteral(pApp4Find));//ищем только настоящее значение в форме приложения
		stmt=stmt.replace("<prop_code>",escapeLiteral(pPropCode));
		if (!LuiString.is_null(pFormCode)) {stmt=stmt.replace("<form_code>", escapeLiteral(pFormCode));}
		if (!LuiString.is_null(pConfigCode)) {stmt=stmt.replace("<config_code>", escapeLiteral(pConfigCode));}
		if (!LuiString.is_null(pElementCode)) {stmt=stmt.replace("<element_code>", escapeLiteral(pElementCode));}

		ArrayList<String> vl=pConn.getSelectFirstRowValList(stmt);
		// Column 1 is is_multilang; with "Y", column 0 is used as an NLS key and its translation
		// is returned.
		if (vl!=null) {if ("Y".equals(vl.get(1))) {return pApp.NLS.NLS(vl.get(0));} else {return vl.get(0);}}
		else {

			if (LuiString.is_not_null(pFormCode) & LuiString.is_not_null(pConfigCode)) {//ищем значение в родительской конфигурации
				stmt=STMT4PARENTCONF;
				stmt=stmt.replace("<app_code>",escapeLiteral(pApp4Find));
				stmt=stmt.replace("<form_code>",escapeLiteral(pFormCode));
				stmt=stmt.replace("<config_code>",escapeLiteral(pConfigCode));
				// The query returns the config_code column of the current configuration, which is
				// its parent. The recursion below climbs one level per call until a row is found
				// or no parent remains.
				String parentConf=pConn.getSelectResult(stmt);
				// A parent chain that ends without a value returns null. The template fallbacks below
				// run only for a configuration without a parent.
				if (LuiString.is_not_null(parentConf)) {return gett(pApp4Find,pApp,pConn,pFormCode,pFormType,parentConf,pElementCode,pElementType,pItemTemplate
						,pPropCode);}
				else {		//ищем значение в темлейте элемента
					// The element template is used only when this form is not itself the template.
					// It is looked up under pFormType+"_TEMPLATE", and the template element is
					// found by pItemTemplate, not by pElementCode.
					if (LuiString.is_not_null(pElementCode) && LuiString.is_not_null(pPropCode) && LuiString.is_not_null(pItemTemplate)  && !(pFormType+"_TEMPLATE").equals(pFormCode)&& pApp.formTemplates.containsKey(pFormType+"_TEMPLATE")) {
						LuiAppForm frm=pApp.formTemplates.get(pFormType+"_TEMPLATE");
						if (frm.elements.containsKey(pItemTemplate)) {
							LuiAppElement tel=frm.elements.get(pItemTemplate);
							if (tel.properties.containsKey(pPropCode)) {return tel.properties.get(pPropCode).startedValue;}
						}
					}

					//ищем значение в темлейте формы
					if (LuiString.is_null(pElementCode)  && LuiString.is_not_null(pPropCode)  && LuiString.is_null(pItemTemplate) && !(pFormType+"_TEMPLATE").equals(pFormCode)&& !pPropCode.equals("FEATURE") && pApp.formTemplates.containsKey(pFormType+"_TEMPLATE")) {
						// The form template applies only to form-level lookups (no element and no
						// item template) and never to the FEATURE property.
						LuiAppForm frm=pApp.formTemplates.get(pFormType+"_TEMPLATE");
						if (frm.properties.containsKey(pPropCode)) {return frm.properties.get(pPropCode).startedValue;}
					}

				}
			}
		}
		// Nothing matched; get turns this null into "".
		return null;
	}

	private static String escapeLiteral(String pValue) {
		return pValue==null?null:pValue.replace("'", "''");
	}

}
