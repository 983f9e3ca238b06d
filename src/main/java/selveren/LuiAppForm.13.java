package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;
import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.script.ScriptException;

import jdk.nashorn.api.scripting.ScriptObjectMirror;

public class LuiAppForm extends LuiAppWFE {
	public LuiApplication application;
	public HashMap<String, LuiAppElement> elements;

	public HashMap<String, HashMap<String, String>> listQBE;
	public LinkedHashMap<LuiCollection_2, Boolean> checkRows;

	public void expandRow(String pNode, String pContext)
			throws LuiException, SQLException {
		if (getType().equals("MENU")) {
			LuiCollection_2 concol = new LuiCollection_2(pContext);
			LuiAppElement mel = (LuiAppElement) elements.get(concol
					.Get_Element("ACTION"));
			if (mel != null) {
				showMenuItems(pNode, pContext);
			}
			return;
		}
		String RootFormID = getVal("RootFormID");
		// null: no child nodes; an action code: the only plain child; " ": several children
		String OnlySelfCommand = null;
		LuiClCommandGroup XMLcg = application.commandWriter
				.addGroup("Expand_Row");
		XMLcg.addParameter("FormID", RootFormID);
		XMLcg.addParameter("Type", "ACTION");
		XMLcg.addParameter("Icon", "Catalog");
		XMLcg.addParameter("State", "Collapsed");
		for (int i = 0; i < elements.size(); i++) {
			LuiAppElement el = elSort(i);
			// Only form-level, runnable, existing list actions count as children. They also need
			// no initial or final procedure, a non-empty command, and a ROLE that is empty apart
			// from DBLCLICK or contains ALLEXPAND.
			if (el.getType().equals("ACTION") && el.getParent().equals("Form")) {
				if ((!LuiString.like(el.getCode(), "SYSMENU$%"))
						&& (!LuiString.like(el.getCode(), "COLMENU$%"))
						&& (!LuiString.like(el.getCode(), "CELLMENU$%"))) {
					if ((LuiString.NVL(el.getProperty("Run"), "Y").equals("Y"))
							&& (el.getProperty("ACTIVE").equals("EXIST"))) {
						if (el.getProperty("APPLY_TO").equals("N")
								&& el.getProperty("COMMAND_TYPE").equals("LIST")) {
							if (LuiString.is_null(el.properties.get("PROC_INITIALLY")
									.getComputedProperty())) {
								if ((LuiString
										.is_null(LuiString
												.RTrim(LuiString.LTrim(el.properties
														.get("ROLE")
														.getComputedProperty()
														.replace("DBLCLICK",""))))
										|| LuiString.like(
												el.properties.get("ROLE")
														.getComputedProperty(),
												"%ALLEXPAND%"))) {
									if (LuiString.is_null(el
											.getProperty("PROC_FINALLY"))) {
										String ActionCommand = el
												.getProperty("COMMAND");
										if (LuiString.is_not_null(ActionCommand)) {
											String AV = el.getProperty("DISPLAY");
											if (LuiString.like(AV, "SQL:%")) {
												ArrayList<String> ac = application
														.getAppConnAndStmt(AV.substring(4),
																getProperty("Connection"),
																getFormID());
												LuiAppConn appConn = getApplication().userDbConnections.get(ac.get(0));
												LuiDbConn lc = null;
												try {
													// Session mode 'C' borrows a pooled connection that
													// the finally block hands back. Other modes use the
													// shared current connection, which is never released
													// here.
													if (appConn.getSessionMode() == 'C') {
														lc = appConn.connPool
																.GetFree(	application.NLS.currentLang.locale,
																			application.NLS.currentLang.code,
																			application.code,
																			application.getLuiSessionID(),
																			application.getAppUser());

													} else {
														lc = appConn.currentConnection;
													}
													ArrayList<LuiCollection_2> propsArray = lc
														.getSelectAllRowsValMap(ac.get(1));
													if (propsArray != null) {
														// Any non-null query result marks the row as having
														// several children, even an empty one. SQL-driven
														// actions therefore never trigger the single-child
														// shortcut.
														OnlySelfCommand = " ";
														for (int j = 0; j < propsArray.size(); j++) {
															LuiCollection_2 props = (LuiCollection_2) propsArray
																	.get(j);
															// Each row's columns overwrite the element's own
															// properties, so PROMPT and ROLE below are read from
															// the current row. The element keeps the last row's
															// values afterwards.
															for (String propkey : props.keySet()) {
																el.addProperty(
																		propkey,
																		props.Get_Element(propkey));
															}
															String Prompt = el
																	.getProperty("PROMPT");
															if (LuiString.is_not_null(Prompt)) {
																LuiClCommand XMLcmd = XMLcg
																		.addCommand("Node");
																// The node id is the parent node, the action code
																// and the absolute prompt hash, e.g. "N1 ACT-12345".
																// Two prompts with equal hashes give the same id.
																XMLcmd.addScaPar(
																		"Node",
																		pNode
																				+ " "
																				+ el.getCode()
																				+ "-"
																				+ String
																						.valueOf(Math
																								.abs(Prompt
																										.hashCode())));
																XMLcmd.addScaPar(
																		"ParentNode",
																		pNode);
																String ico = LuiString
																		.GetIcoFromSquareBracket(Prompt);
																Prompt = LuiString
																		.RemoveIco(Prompt);
																XMLcmd.addScaPar(
																		"Label",
																		Prompt);
																if (LuiString
																		.is_not_null(ico)) {
																	XMLcmd.addScaPar(
																			"Icon",
																			ico);
																}
																if (LuiString.like(el
																		.getProperty("ROLE"),
																		"%ALLEXPAND%")) {
																	XMLcmd.addScaPar(
																			"State",
																			"AutoExpand");
																}
															}
														}
													}
												} finally {
													if ((lc != null)&&(appConn.getSessionMode() == 'C')) {
														appConn.connPool.SetFree(lc);
													}
												}

											} else {
												LuiClCommand XMLcmd = XMLcg
														.addCommand("Node");
												XMLcmd.addScaPar("Node", pNode
														+ " " + el.getCode());
												XMLcmd.addScaPar("ParentNode",
														pNode);
												String Prompt = el
														.getProperty("PROMPT");
												String ico = LuiString
														.GetIcoFromSquareBracket(Prompt);
												Prompt = LuiString
														.RemoveIco(Prompt);
												XMLcmd.addScaPar("Label", Prompt);
												if (LuiString.is_not_null(ico)) {
													XMLcmd.addScaPar("Icon", ico);
												}
												if (LuiString.like(el
														.getProperty("ROLE"),
														"%ALLEXPAND%")) {
													XMLcmd.addScaPar("State",
															"AutoExpand");
												}
												// The first plain action stores its code, and any
												// second one switches to the several-children
												// marker.
												if (LuiString
														.is_null(OnlySelfCommand)) {
													OnlySelfCommand = el
															.getCode();
												} else
													OnlySelfCommand = " ";
											}
										}

									}
								}
							}
						}
					}
				}
			}
		}
		// RTrim turns the " " marker into an empty value, so this branch runs only when exactly
		// one plain action child was found. The tree group is then dropped and that action runs in
		// place of the row being expanded.
		if (LuiString.is_not_null(LuiString.RTrim(OnlySelfCommand))) {
			application.commandWriter.removeGroup("Expand_Row");
			expandAction(OnlySelfCommand, pNode);
		} else {
			XMLcg = application.commandWriter.addGroup("ER1");
			LuiClCommand XMLcmd = XMLcg.addCommand("Node");
			XMLcmd.addScaPar("FormID", RootFormID);
			XMLcmd.addScaPar("Node", pNode);
			// With no children the row becomes a leaf. Otherwise the nodes queued under Expand_Row
			// are shown expanded.
			if (LuiString.is_null(OnlySelfCommand)) {
				XMLcmd.addScaPar("State", "Leaf");
			} else {
				XMLcmd.addScaPar("State", "Expanded");
			}
		}

	}

	/**
	 * The timer is registered once per application, since the "LUI Timer" property blocks later
	 * calls. "Y" means 1000 ms, "N" means off, and any other non-empty value is sent as the
	 * interval unchanged.
	 */
	public void checkRunTimer() throws LuiException, SQLException {
		if (LuiString.is_null(application.getProperty("LUI Timer"))) {
			String Timer = getVal("Timer");
			if (LuiString.is_null(Timer))
				Timer = "";

			if (Timer.equals("Y"))
				Timer = "1000";
			if (Timer.equals("N"))
				Timer = "";
			if (LuiString.is_not_null(Timer)) {
				application.setProperty("LUI Timer", "Y");
				LuiClCommandGroup XMLcg = application.commandWriter
						.addGroup("");
				LuiClCommand XMLcmd = XMLcg.addCommand("Event");
				XMLcmd.addScaParameter("EventCode", "Interval", "");
				XMLcmd.addScaParameter("MS", Timer, "");
			}
		}
	}

	public void clearElementsValue() throws LuiException, SQLException {
		for (String elCode : elements.keySet()) {
			// Only FIELD and ITEM elements hold values to clear.
			if (elements.get(elCode).getType().equals("FIELD")
					|| elements.get(elCode).getType().equals("ITEM")) {
				elements.get(elCode).setValue("", false, "N", false);
			}
		}
	}

	public void deleteBar() throws LuiException, SQLException {
		deleteRow();
	}

	public void deleteRow() throws LuiException, SQLException {
		// Deleting is ignored in QBE mode. The current column takes precedence over the current
		// field when looking up the DELETE action.
		if (!LuiString.compareString(getVal("Is_QBE_Mode"), "Y")) {
			application.changeSCN("DeleteRow");
			String action = checkHotKey("DELETE", LuiString.NVL(getVal("CurrentColumn"), getVal("CurrentField")));
			if (action != null) {
				runAction(action);
				application.checkDetails("");
			}
		}
	}
	
	/**
	 * Takes the first active action in sort order whose ROLE contains pRole. If none matches, the
	 * search climbs the parent chain until it reaches "Form" or a code that is not an element, and
	 * then returns null.
	 */
	public String checkHotKey(String pRole, String pCurItem) throws LuiException, SQLException {
		String action_code = null;
		for (int i = 0; i < elements.size(); i++) {
			LuiAppElement el = elSort(i);
			if (el.getType().equals("ACTION") && el.getParent().equals(pCurItem)
					&& LuiString.NVL(el.getProperty("Run"), "Y").equals("Y")	&&  
					LuiString.like(el.getProperty("ROLE"), "%"+pRole+"%")) {
				String active = el.getProperty("ACTIVE");
				if (active.equals("Y") || active.equals("EXIST")) {
					action_code = el.getCode();
					break;
				}
			}
		}
		if (action_code != null)
			return action_code;
		if (pCurItem.equals("Form"))
			return action_code;
		if (!elements.containsKey(pCurItem)) return action_code;
		return checkHotKey(pRole, elements.get(pCurItem).getParent());
	}
	
	public void defaultAction() throws LuiException, SQLException {
		LuiAppForm contextForm = this;
		
		// In QBE mode double-click looks for actions with the query-mode role instead.
		String role = "DBLCLICK";		
		if (LuiString.NVL(getVal("Is_QBE_Mode"), "N").equals("Y"))
			role = "DBLCLCK_IN_QUERY_MODE";

		application.changeSCN("DefaultAction");
		if (getType().equals("MENU")) {
			if (LuiString.is_not_null(getProperty("CurrentMenuItem"))) {
				LuiCollection_2 concol = new LuiCollection_2(getProperty("CurrentMenuItemContext"));
				LuiAppElement mel = null;
				if (elements.containsKey(concol.Get_Element("ACTION")))
					mel = (LuiAppElement) elements.get(concol.Get_Element("ACTION"));
				if (mel != null) {
					// A menu item with no ROLE runs on double-click as well.
					if (LuiString.NVL(mel.getProperty("ROLE"), role).equals(role)) {
						setDynamicMenuItemProperty(mel, concol);
						runAction(mel.getCode());
						application.checkDetails("");
					}
				}
			}
			return;
		} else if (getType().equals("TREE")) {
			// A tree delegates the double-click to its context form. An unknown id makes it do
			// nothing.
			String ContextFormID = getVal("ContextForkID");
			if (application.forms.containsKey(ContextFormID))
				contextForm = application.forms.get(ContextFormID);
			else
				contextForm = null;
		}
		if (contextForm != null)
		{
			String parent = LuiString.NVL(contextForm.getVal("CurrentColumn"), contextForm.getVal("CurrentField"));
			String elCode = contextForm.checkHotKey(role, parent);
			if (LuiString.is_not_null(elCode)) {
				contextForm.runAction(elCode);
				application.checkDetails("");
			}
		}
	}


	public void changeVisualParam(String pElement, String pProperty, String pValue) throws LuiException, SQLException {
		String Conf = LuiString.NVL(getProperty("ConfigCode"), "Virtual");
		String UserCfg = getVal("UserConfiguration");
		
		char c = 0;
		String VassalChangedValue = null;
		String VassalElementCode = null;
		String AfterElementCode = null;
		boolean b = true;
		// "Group" is treated as an alias for "Parent", and an empty parent means the form level.
		if (pProperty.equals("Group"))
			pProperty = "Parent";
		if (pProperty.equals("Parent") && LuiString.is_null(pValue))
			pValue = "Form";
		application.setVisualParams(getProperty("FEATURE"), Conf, pElement, pProperty, UserCfg, pValue, true); 
	}

	public void QBE() throws LuiException, SQLException {
		// Re-entering QBE mode clears the stored criteria. Entering it fresh closes the detail
		// forms first.
		if (getVal("Is_QBE_Mode").equals("Y"))
			listQBE.clear();
		else {
			closeDetails("Y");
		}

		LuiClCommandGroup XMLcg = application.commandWriter.addGroup("QBE");
		XMLcg.addParameter("FormID", getFormID());
		LuiClCommand XMLcmd = XMLcg.addCommand("Grid");
		XMLcmd.addScaPar("SelectionMode", "None");
		XMLcmd = XMLcg.addCommand("ClearGrid");
		XMLcmd = XMLcg.addCommand("QBEMode");
		XMLcmd = XMLcg.addCommand("Form");
		setVal("Is_QBE_Mode", "Y");
		setVal("CurrentRow", "1");
		// Saved criteria are redrawn as cells before the form values are cleared.
		for (String rnqbe : listQBE.keySet()) {
			HashMap<String, String> rowQBE = listQBE.get(rnqbe);
			for (String ec : rowQBE.keySet()) {
				XMLcmd = XMLcg.addCommand("Cell");
				XMLcmd.addScaParameter("RowNum", rnqbe, "");
				XMLcmd.addScaParameter("Code", ec, "");
				XMLcmd.addScaParameter("Show", rowQBE.get(ec), "");
			}
		}
		XMLcmd = XMLcg.addCommand("CurrentRow");
		XMLcmd.addScaParameter("FormID", getFormID(), "");
		XMLcmd.addScaParameter("RowNum", "1", "");
		XMLcmd.addScaParameter("Cell", getVal("CurrentColumn"), "");
		clearElementsValue();
		setUnderside();
	}

	public void invertChecking() throws LuiException, SQLException {
		String inv;

		application.changeSCN("InvertChecking");
		inv = LuiString.NVL(getVal("Inversion"), "N");
		if (inv.equals("Y"))
			setVal("Inversion", "N");
		else
			setVal("Inversion", "Y");

		// The checked flag of every remembered row is flipped to match the new inversion state.
		// Only values are replaced, so the iteration order is not disturbed.
		for (LuiCollection_2 keycol : checkRows.keySet()) {
			boolean b = checkRows.get(keycol);
			checkRows.replace(keycol, !b);
		}
		// Cached selection counts are cleared so that they are recomputed from the flipped rows.
		if (application.properties.containsKey("CountSelected"))
			application.properties.get("CountSelected").clearComputedValue(false);
		if (application.properties.containsKey("RowsSelectedJSON"))
			application.properties.get("RowsSelectedJSON").clearComputedValue(false);

		checkFrmDetails();
	}

	public void fBar(LuiClEvent pEv) throws LuiException, SQLException {
		String role = null;
		String pKey = pEv.name;
		application.changeSCN(pKey);
		switch (pKey) {
		case "F4Bar":
			role = "DUPLICATE";
			break;
		case "InsertBar":
		case "F6Bar":
			role = "ADD";
			break;
		case "QBE":
		case "F7Bar":
			role = "QBE";
			break;
		case "F8Bar":
			role = "EXECUTEQUERY";
			break;
		case "F9Bar":
			role = "F9";
			break;
		case "F1Bar":
			role = "F1";
			break;
		case "F5Bar":
			role = "F5";
			break;
		case "ShiftF6Bar":
			role = "DELETE";
			break;
		default:
			break;
		}
		if (role == null)
			return;
		String curItem = "Form";
		switch (getType()) {
		case "LIST":
			// While a list is in QBE mode, only query, help, dump, F9 and duplicate keys go
			// through.
			if (getProperty("Var Is_QBE_Mode").equals("Y") && !role.equals("QBE") && !role.equals("EXECUTEQUERY")
					&& !role.equals("F5") && !role.equals("F1") && !role.equals("F1") && !role.equals("F9")
					&& !role.equals("DUPLICATE"))
				return;
			curItem = getVal("CurrentColumn");
			break;
		case "BLANK":
			curItem = getVal("CurrentField");
			break;
		case "TREE":
			curItem = "Form";
			break;
		default:
			break;
		}
		// A missing current column or field falls back to form-level actions.
		String actionCode = checkHotKey(role, LuiString.NVL(curItem, "Form"));
		if (LuiString.is_not_null(actionCode)) {
			// memory dump actions are skipped when the dump key is disabled
			if (role.equals("F5") && application.getProperty("DUMP_KEY_DISABLE").equals("Y")
					&& elements.containsKey(actionCode) && (LuiString.like(elements.get(actionCode).properties
							.get("PROC_INITIALLY").getNonCompValue(), "Statistic:%")
							|| LuiString.like(elements.get(actionCode).properties.get("PROC_FINALLY").getNonCompValue(),
									"Statistic:%")))
				return;
			runAction(actionCode);
		} else {
			// With no bound action, F5 runs the memory dump plugin unless the dump key is
			// disabled.
			if (role.equals("F5") && !application.getProperty("DUMP_KEY_DISABLE").equals("Y")) {
				application.parser.plugins.get("Statistic")
						.execute(application.NLS.NLS("RUS:\u0414\u0430\u043c\u043f ;ENG:Memory Dump ;")
								+ application.code, null);
			}
			if (role.equals("F1")) {
				application.parser.plugins.get("Help").execute(getProperty("HEADER"), properties.get("HEADER"));
			}
		}
	}

	public void fieldButton(String pIconName) throws LuiException, SQLException {
		application.changeSCN("FieldButton");
		String cf = getVal("CurrentField");
		String action = null;
		if (elements.containsKey(cf)) {
			LuiCollection_2 buttons = new LuiCollection_2(elements.get(cf).getProperty("Buttons"));
			// The icon must be listed among the field's Buttons, and the first action under that
			// field with the same ICON is run.
			if (buttons.containsKey(pIconName)) {
				for (int i = 0; i < elements.size(); i++) {
					LuiAppElement el = elSort(i);
					if (el.getType().equals("ACTION") && el.getParent().equals(cf)
							&& el.getProperty("ICON").equals(pIconName)) {
						action = el.getCode();
						break;
					}
				}
			}
		}
		if (LuiString.is_not_null(action))
			runAction(action);
	}

	public void toolBarButton(String pIconName) throws LuiException, SQLException {
		application.changeSCN("ToolBarButton");
		if (LuiString.is_null(pIconName))
			return;
		for (int i = 0; i < elements.size(); i++) {
			if (elSort(i).getType().equals("ACTION")) {
				LuiAppElement el = elSort(i);
				// In QBE mode only SYSMENU$, COLMENU$ and CELLMENU$ actions answer toolbar
				// buttons.
				if ((!getVal("Is_QBE_Mode").equals("Y") || LuiString.like(el.getCode(), "SYSMENU$%")
						|| LuiString.like(el.getCode(), "COLMENU$%") || LuiString.like(el.getCode(), "CELLMENU$%"))
						&& el.getParent().equals("Form") && el.getProperty("ICON").equals(pIconName)) {
					String AV = el.getProperty("DISPLAY");
					if (AV.indexOf("SQL:", 0) > -1) {
						// menu items come from the rows of a query
						ArrayList<String> ac = application.getAppConnAndStmt(AV.substring(4), getProperty("Connection"),
								getFormID());
						LuiAppConn appConn = getApplication().userDbConnections.get(ac.get(0));
						LuiDbConn lc = null;
						try {
							if (appConn.getSessionMode() == 'C') {
								lc = appConn.connPool.GetFree(application.NLS.currentLang.locale,
										application.NLS.currentLang.code, application.code,
										application.getLuiSessionID(), application.getAppUser());
							} else {
								lc = appConn.currentConnection;
							}
							ArrayList<LuiCollection_2> propsArray = lc.getSelectAllRowsValMap(ac.get(1));
							if (propsArray != null && propsArray.size() > 0) {
								LuiClCommandGroup XMLcg = application.commandWriter.addGroup("ToolBarButton");
								XMLcg.addParameter("FormID", getFormID());
								XMLcg.addParameter("Type", "Action");
								LuiClCommand XMLcmd = XMLcg.addCommand("LocalMenu");
								for (int j = 0; j < propsArray.size(); j++) {
									LuiCollection_2 props = propsArray.get(j);
									for (String propkey : props.keySet()) {
										el.addProperty(propkey, props.Get_Element(propkey));
									}
									String Prompt = el.getProperty("PROMPT");
									if (LuiString.is_not_null(Prompt)) {
										XMLcmd = XMLcg.addCommand("AddMenuItem");
										XMLcmd.addScaPar("Code",
												el.getCode() + "-" + String.valueOf(Math.abs(Prompt.hashCode())));
										// Items are grouped by parent and sourceSeq / 10;
										// sourceSeq 35 gives "Form3", so sequences 30 to 39 share
										// one menu group.
										XMLcmd.addScaPar("Group", el.getParent() + String.valueOf(el.sourceSeq / 10));
										// Items that are not active are sent disabled, and their
										// label loses its icon.
										if (!LuiString.compareString(el.getProperty("ACTIVE"), "Y")) {
											XMLcmd.addScaPar("Enable", "N");
											Prompt = LuiString.RemoveIco(Prompt);
										}
										XMLcmd.addScaPar("Label", Prompt);
									}
								}
							}
						} finally {
							if ((lc != null) && (appConn.getSessionMode() == 'C')) {
								appConn.connPool.SetFree(lc);
							}
						}
					} else if (AV.indexOf("JS:", 0) > -1) {
						// menu items come from an array built by a script
						try {
							// The script must return an object whose values are objects of item
							// properties. A script error or a wrong shape yields no menu at all.
							ScriptObjectMirror Arr = (ScriptObjectMirror) application.JSengine.eval(AV.substring(3));
							LuiClCommandGroup XMLcg = application.commandWriter.addGroup("ToolBarButton");
							XMLcg.addParameter("FormID", getFormID());
							XMLcg.addParameter("Type", "Action");
							LuiClCommand XMLcmd = XMLcg.addCommand("LocalMenu");
							for (String Ind : Arr.keySet()) {
								ScriptObjectMirror props = (ScriptObjectMirror) Arr.get(Ind);
								for (String propkey : props.keySet()) {
									el.addProperty(propkey.toString(), props.get(propkey).toString());
								}
								String Prompt = el.getProperty("PROMPT");
								if (LuiString.is_not_null(Prompt)) {
									XMLcmd = XMLcg.addCommand("AddMenuItem");
									XMLcmd.addScaPar("Code",
											el.getCode() + "-" + String.valueOf(Math.abs(Prompt.hashCode())));
									XMLcmd.addScaPar("Group", el.getParent() + String.valueOf(el.sourceSeq / 10));
									if (!LuiString.compareString(el.getProperty("ACTIVE"), "Y")) {
										XMLcmd.addScaPar("Enable", "N");
										Prompt = LuiString.RemoveIco(Prompt);
									}
									XMLcmd.addScaPar("Label", Prompt);
								}
							}
						} catch (ScriptException e) {
						} catch (Exception e) {
						}
					} else if (el.isActionActive()) {
						// Only the first matching plain active action runs, and the loop stops
						// after it.
						runAction(el.getCode());
						if (!getVal("Is_QBE_Mode").equals("Y"))
							application.checkDetails("");
						return;
					}
				}
			}
		}
	}

	public void changeConfig(String pUsrConfig) throws SQLException, LuiException {
		String ParentFormID = getVal("ParentFormID");
		application.changeSCN("ChangeConfig");
		// A null or "0" configuration reloads the form from metadata. ParentFormID is read before
		// the reload and written back afterwards.
		if (LuiString.NVL(pUsrConfig, "0").equals("0")) {
			application.loadFormFromMetadata(getFormID(), getVal("TransitParam"), "REFRESH");
			setVal("ParentFormID", ParentFormID);
			setVal("UserConfiguration", pUsrConfig);
		} else {
			loadUserConfig(pUsrConfig);
		}
		reloadForm();
	}
}
