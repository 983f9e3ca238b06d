/*
 * Builds one in-memory template form for each form type code listed in lui_t_formtype and stores
 * it in the caller's map under that code. Each template's form-level properties come from the FORM
 * rows of lui_t_property_formtype, and each other element type gets one template element holding
 * that type's default property values. Every loaded property is flagged as meta. An SQLException
 * is reported through the message writer as LUI-00010 instead of being thrown.
 */
package selveren;

import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;
import CalroZo.LuiMsgWriter;

import GalveRex.GalveRex_2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class LuiLoadFormTemplate {

	private final static String STMT4LOADELEMPROP
	= "select p.code ,coalesce(pp.def_value,''),p.seq from lui_t_property p, lui_t_property_formtype pp "
			+ "where pp.property_code=p.code and pp.formtype_code='<formtype_code>' and p.etype='<etype>'";

	private final static String STMT4LOADFORMPROP
	= "select p.code,coalesce(pp.def_value,'') from lui_t_property p,"
			+ "lui_t_property_formtype pp where pp.property_code=p.code and pp.formtype_code='<formtype_code>' and p.etype='FORM' order by p.seq";

	private final static String STMT4LOADETYPE
	= "select distinct etype,lower(etype) FROM lui_t_property p,lui_t_property_formtype pf"
			+ " where p.code=pf.property_code and pf.formtype_code='<formtype_code>' and p.etype!='FORM'";


	private final static String STMT4FORMTYPE
	= "select code,name from lui_t_formtype";




	static void Load(LuiDbConn conn,GalveRex_2 NLS,LuiMsgWriter pMsg,HashMap<String,LuiAppForm> formTemplates) throws LuiException{
		int i;
		try {
			HashMap<String,String> formtypes=conn.getSelectAllRowsTwoColsValMap(STMT4FORMTYPE);
			if (formtypes==null) {pMsg.write("LUI-00011");}
			for (String formtype:formtypes.keySet()) {

				LuiAppForm frm=new LuiAppForm(null, formtype+"_TEMPLATE",formtype);
				// загружаем набор свойств
				HashMap<String,String> props=conn.getSelectAllRowsTwoColsValMap(STMT4LOADFORMPROP.replace("<formtype_code>", escapeLiteral(formtype)));
				// When the property query yields null, this form type is skipped and gets no entry
				// in formTemplates.
				if (props==null) {continue;}
				for (String Key:props.keySet()) {LuiAppProp p=frm.addProperty(Key,props.get(Key));p.is_meta=true;};
				// загружаем темплейты элементов
				HashMap<String,String> elems=conn.getSelectAllRowsTwoColsValMap(STMT4LOADETYPE.replace("<formtype_code>",escapeLiteral(formtype)));
				if (elems==null) {pMsg.write("LUI-00013",formtype);}
				// Elements are numbered 1, 2, … afresh for each form type, in the map's iteration
				// order.
				i=0;
				LuiAppElement el;
				for (String elc:elems.keySet()) {
					// For the BLANK form type, the ITEM element type is stored under the key FIELD
					// with template name FIELD_TEMPLATE, while its properties are still read for
					// etype ITEM.
					if (formtype.equals("BLANK") && elc.equals("ITEM")) {
						el=new LuiAppElement(frm,"FIELD","FIELD_TEMPLATE",++i);
						frm.elements.put("FIELD",el);
					}
					else {
						el=new LuiAppElement(frm,elc,elc+"_TEMPLATE",++i);
						frm.elements.put(elc,el);
					}

					ArrayList<ArrayList<String>> elprops=conn.getSelectAllRowsValList(STMT4LOADELEMPROP.replace("<etype>",escapeLiteral(elc))
							.replace("<formtype_code>",escapeLiteral(formtype)));
					// Column 0 is the property code and column 1 its default; null becomes "",
					// matching the SQL coalesce.
					for (int j=0;j<elprops.size();j++) {LuiAppProp p=el.addProperty(elprops.get(j).get(0),LuiString.NVL(elprops.get(j).get(1),""));p.is_meta=true;}
				}
				formTemplates.put(formtype, frm);
			}
		} catch (SQLException e) {pMsg.write("LUI-00010",e.getLocalizedMessage());}
	}

	private static String escapeLiteral(String pValue) {
		return pValue==null?null:pValue.replace("'", "''");
	}



}
