/*
 * Runs one application instance for a client seance. The constructor reads the application's name,
 * owner, properties, language and dictionary from the metadata pool and queues client Init
 * commands; run then opens the initial form through executeForm. Forms live in the ordered forms
 * map and share the windows map, the userDbConnections map and the current FormID value, which
 * executeForm, addForm and setContext4Node all move. Handlers such as systemMenu, interval,
 * choiceMenuItem and setUserProperty bump the SCN counter, act on those forms and write their
 * answers to commandWriter. Each metadata query borrows a connection from metaConnPool and returns
 * it in a finally block, and close removes every form, ends the session and disconnects the user
 * connections.
 */
package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;
import LuiDbInterface.LuiDbConnPool;

import CalroZo.LuiException;
import CalroZo.LuiMsgWriter;

import GalveRex.GalveRex_2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class LuiApplication extends LuiAppWFE {

	/**
	 * Template for fillStmt. The value, form_code, element_code, config_code and usrcfg_id slots
	 * are not quoted here, because setVisualParams binds them to a whole condition fragment such
	 * as ='x' or is null. The app_code, user_name and property_code slots take bare escaped text
	 * inside the template's own quotes.
	 */
	private static final String STMT4UPDATEUSRPREF = "update lui_t_user_pref set value <value> where app_code='<app_code>' and form_code <form_code> and user_name='<user_name>' and property_code='<property_code>' and element_code <element_code> and config_code <config_code> and usrcfg_id <usrcfg_id>";

	/**
	 * Insert counterpart, used when the update touches no row. Here the nullable slots take a
	 * complete literal, either 'x' or null, and only user_name, property_code and app_code are
	 * quoted by the template itself.
	 */
	private static final String STMS4INSERTUSRPREF = "insert into lui_t_user_pref(value,user_name,element_code,form_code,usrcfg_id,property_code,config_code,app_code) values (<value>,'<user_name>',<element_code>,<form_code>,<usrcfg_id>,'<property_code>',<config_code>,'<app_code>')";

	private static final String STMT4LOADFORMTYPE="select formtype_code FROM lui_t_form where app_code='<app_code>' and code='<form_code>'";

	/**
	 * Ends on an open quote. The constructor replaces <LANG> with the current language code, then
	 * appends the application code and the closing quote, and reads the name (through nls) and the
	 * owner from the first row.
	 */
	private static final String STMT4LOADAPP = "SELECT nls(name,'<LANG>'),owner FROM lui_t_application where code='";

	/**
	 * Reads only in-memory properties and prefers the stored value over the default. The third
	 * column is the constant 'Y', so the constructor passes every value through NLS.NLS.
	 */
	private static final String STMT4LOADPROP = "select p.code \"property_code\",COALESCE(p.value,p.def_value) \"value\",'Y' " +
                                                " from lui_t_application_property p where p.in_memory='Y' and p.app_code='<app_code>'";

	/**
	 * Public flag that HOST sets to false only while it computes COMMAND_TEXT for the debug log,
	 * restoring true right after.
	 */
	public boolean		decr = true;

	/**
	 * Application file directory. getAppDir completes it with a trailing separator and the
	 * application code subdirectory, and loadVerifiers writes verify.js into it.
	 */
	String AppFilePath;
	/**
	 * Per-user, per-session temporary directory, built once by getTmpDir and then reused.
	 */
	String TmpFilePath;
	
	public Integer		dependsCount=0;

	public String		code;

	public String		LuiSrvName;

	public String		name;

	public String		owner;

	public LuiDbConnPool	metaConnPool;

	public LuiDbConnPoolArray poolArray;

 	public GalveRex_2		NLS;

	/**
	 * Counter behind getNextUniqueID, shared by form IDs (FRM prefix) and window IDs (WIN prefix).
	 */
	private int	sesUniqueID = 0;

	/**
	 * Windows created by executeForm, keyed by their WIN id.
	 */
	public HashMap<String,LuiAppWindow>		windows;

	/**
	 * Live forms keyed by form ID. Being a LinkedHashMap, every loop over it (system menu,
	 * actionBreak, checkDetails, interval) visits forms in the order they were added.
	 */
	public LinkedHashMap<String,LuiAppForm>	forms;

	public LuiMsgWriter	msgWriter;

	/**
	 * Verifier forms keyed by form code, filled by loadVerifiers; the map is only created when a
	 * seance exists.
	 */
	public HashMap<String,LuiAppForm> verifiers;

	/**
	 * Template forms keyed by name. The constructor copies the passed map, so loadTemplates adds
	 * entries without touching the caller's map.
	 */
	public HashMap<String,LuiAppForm> formTemplates;

	public LuiClCommandWriter commandWriter;

	public LuiClEventReader eventReader;

	public LuiParser		parser;

	/**
	 * Database connections keyed by code. The code LUI$ is reserved for the service connection
	 * over metaConnPool that the constructor always registers.
	 */
	public HashMap<String,LuiAppConn> userDbConnections;

	public LuiAppLog		log;

	/**
	 * Undo steps that actionBreak replays newest first and then clears.
	 */
	public ArrayList<LuiAppBreakable> backList;

	public LuiProcTimer TotalTimer;

	public HashMap<String,Class> stdPluginClasses;

	public HashMap<String,String> stdPluginIsInter;

	public LuiCollection_2 commonForms;

	public ScriptEngine JSengine;

	public ScriptObjectMirror JSContents;

	public LuiSession		luiSession = null;

	public LuiProgressBar		progressBar = null;

	public LuiElementComparator	elComparator = null;

	public LuiCrip		crypter = null;

	public LuiCollection_2 interceptor4sql_error = null;

	public LuiCollection_2 lastFieldValues = null;

	public LuiSeance		luiSeance;

	private EventChannel sChannel;

	private LuiClCommandWriter commandWriterSecondary;

	public GsonBuilder builder = new GsonBuilder();

	/**
	 * Used by str2JSON to turn a Java string into a JSON string literal.
	 */
	public Gson		gson = builder.create();

	public JsonParser	JSONparser = new JsonParser();

	public LuiDataConverter dataConverter;
  
	/**
	 * Order matters here: NLS, msgWriter and the properties must be ready before templates and
	 * verifiers load, and those load only when a seance is present. Without a seance, no Init,
	 * Dictionary or verifier commands are queued. Failures in the metadata block go to
	 * msgWriter.write as LUI-00006 with the driver text.
	 */
	public LuiApplication(LuiSeance pLuiSeance,String pCode,String pLangCode,LuiDbConnPool pMetaConnPool,LuiMsgWriter pMsg,
                    LuiDbConnPoolArray pPoolArray,GalveRex_2 pNLS,HashMap<String,LuiAppForm> pFormTemplates,LuiClCommandWriter pCommandWriter,
                    HashMap<String,Class> pStdPluginClasses,HashMap<String,String> PstdPluginIsInter,LuiClEventReader pEventReader,LuiProcTimer pTimer,
                    LuiCollection_2 pCommonForms,String pHostName,LuiCrip pCrypter,String pClientID,String pMsgPort,String pLuiSrvName,String pAppFilePath,LuiDataConverter pLuiDatConv,String Params ) throws LuiException, SQLException {

		dataConverter=pLuiDatConv;
		LuiSrvName=pLuiSrvName;

		crypter = pCrypter;

		elComparator = new LuiElementComparator();

		log=new LuiAppLog(this);

		eventReader = pEventReader;
		// Gives the event reader a back reference to this application.
		if (eventReader!=null) eventReader.app=this;

		poolArray=pPoolArray;
		commandWriter=pCommandWriter;

		TotalTimer = pTimer;

		code = pCode;
		NLS = pNLS;

		msgWriter=pMsg;

		luiSeance=pLuiSeance;
		if( pFormTemplates!=null ) formTemplates=new HashMap<String,LuiAppForm>(pFormTemplates);

		AppFilePath=pAppFilePath;

		metaConnPool=pMetaConnPool;
		windows=new HashMap<String,LuiAppWindow>();
		forms=new LinkedHashMap<String,LuiAppForm>();
		stdPluginClasses=pStdPluginClasses;

		stdPluginIsInter = PstdPluginIsInter;

		commonForms=pCommonForms;

		// The parser receives the plugin class maps, so plugins such as Question, used by ask, are
		// available through parser.plugins.
		parser=new LuiParser(this,stdPluginClasses,stdPluginIsInter);

      if (commandWriter!=null) commandWriter.setJSengine(JSengine);

		userDbConnections=new HashMap<String,LuiAppConn>();

		LuiDbConn conntmp = null;

		luiSession = null;

		progressBar = null;

		try {
			// Borrows the connection using the language of the passed NLS object. The next line
			// replaces NLS with one loaded for this application's code, so all later language data
			// comes from conntmp.
			conntmp = metaConnPool.GetFree(NLS.currentLang.locale,NLS.currentLang.code,this.code,getLuiSessionID(),getAppUser());
			NLS=new GalveRex_2(conntmp,code);
			msgWriter.setAppCode(code);
			msgWriter.setApplication(this);
			msgWriter.setNLS(NLS);

			// Switches to the requested language only if the loaded language list knows it;
			// otherwise the loaded default stays current.
			if( LuiString.is_not_null(pLangCode) && NLS.langList.containsKey(pLangCode) ) NLS.setCurrentLang(pLangCode);
			// The language count, the language list, the current code and a JSON copy of the list
			// are published as application values.
			Integer nl = NLS.langList.size();
         setVal("NLSnumberOfLanguages",nl.toString());
			setVal("NLSlanguages",NLS.langs);
			setVal("NLScurrentLanguage",NLS.currentLang.code);
         setProperty("CURRENT_LANG",NLS.currentLang.code);
			setVal("NLSJSlanguages",new LuiCollection_2(NLS.langs).ToJSON());

			setProperty("DEBUG_MODE","N");

			backList=new ArrayList<LuiAppBreakable>();

			addProperty("AppCode",code);

			// The LUI application keeps the passed converter. Any other application gets its own
			// LuiDataConverter only if it has at least one row in lui_t_datatype.
			if( !code.equals("LUI") && conntmp.getSelectResult("select 1 from lui_t_datatype where app_code='"+code+"' limit 1")!=null ) dataConverter=new LuiDataConverter(code,conntmp);

			addProperty("ClientHostName",pHostName);

         // INITIAL_FORM defaults to the application code. It is set before the Params entries are
         // added below.
         if( luiSeance!=null ) addProperty("INITIAL_FORM",code);

			addProperty("PathSeparator",System.getProperty("file.separator"));

			ArrayList<String> nameAndOwner = conntmp.getSelectFirstRowValList(STMT4LOADAPP.replace("<LANG>",NLS.currentLang.code)+code+"'");
			// Name and owner come from the first row. LUI-00007 is written when the name is null.
			name=nameAndOwner.get(0);
			owner=nameAndOwner.get(1);
			if( LuiString.is_null(name) ) msgWriter.write("LUI-00007",code);
			addProperty("AppName",name);

			ArrayList<ArrayList<String>> props=conntmp.getSelectAllRowsValList(STMT4LOADPROP.replace("<app_code>",code));
           	for(int i=0;i<props.size();i++) {
       			ArrayList<String> row = props.get(i);
				// The third column is always 'Y' with STMT4LOADPROP, so values are resolved
				// through NLS before being stored.
				if( LuiString.NVL(row.get(2),"N").equals("Y") ) {
					addProperty(row.get(0),NLS.NLS(row.get(1)));
				} else {
					addProperty(row.get(0),row.get(1));
				}
			}

			if( LuiString.is_not_null(Params) ) {
				LuiCollection_2 parcol = new LuiCollection_2(Params);

				// Example: Params "DumpKeyDisable:Y;Theme:dark;" adds DUMP_KEY_DISABLE=Y and also
				// DumpKeyDisable=Y and Theme=dark, since the first check does not skip the key.
				// Keys LANG and APPCODE are skipped, because language and code come from pLangCode
				// and pCode.
				for (String pc : parcol.keySet()) {
					if( pc.toUpperCase().equals("DUMPKEYDISABLE") && parcol.get(pc).equals("Y") ) addProperty("DUMP_KEY_DISABLE","Y");

					if( LuiString.like(pc.toUpperCase(),"LANG")||LuiString.like(pc.toUpperCase(),"APPCODE") ) continue;

					// APPEARANCE is stored under the upper-case name whatever case the caller
					// used, because the Init command below reads getProperty("APPEARANCE").
					if( pc.toUpperCase().equals("APPEARANCE") ) {
						addProperty("APPEARANCE",parcol.get(pc));
						continue;
					}

					addProperty(pc,parcol.get(pc));

				}

			}

			addProperty("APP_FILES_PATH",AppFilePath);

	        // Everything in this block talks to a client, so it runs only with a seance.
	        if( luiSeance!=null ) {
				addProperty("AppDirURL",luiSeance.url+"appfiles/"+code+"/");

				luiSeance.createSecondaryChannel(pMsgPort, pClientID);

				HashMap<String,String> ftBinds = new HashMap<String,String>();
				// Both binds go through quoteSql because STMT4LOADFORMTYPE places them inside
				// quotes. LUI-00015 follows when the initial form has no type.
				ftBinds.put("app_code",quoteSql(code));
				ftBinds.put("form_code",quoteSql(LuiString.NVL(getProperty("INITIAL_FORM"),"")));
				String Ftype = conntmp.getSelectResult(fillStmt(STMT4LOADFORMTYPE,ftBinds));

				if( LuiString.is_null(Ftype) ) msgWriter.write("LUI-00015",getProperty("INITIAL_FORM"));

				addProperty("INITIAL_FORMTYPE",Ftype);

				LuiClCommandGroup XMLcg = commandWriter.addGroup("Init");
				LuiClCommand XMLcmd=XMLcg.addCommand("Init");

				String SS = getProperty("APPEARANCE");
				// Appearance defaults to Windows. The skin comes from STYLE_BEFORE_LOGON, defaults
				// to default and is also kept as STYLE_CURRENT.
				XMLcmd.addScaPar("Appearance",LuiString.NVL(SS,"Windows"));

				SS = getProperty("STYLE_BEFORE_LOGON");
				setProperty("STYLE_CURRENT",LuiString.NVL(SS,"default"));

				XMLcmd.addScaPar("Skin",LuiString.NVL(SS,"default"));

				String locale = NLS.currentLang.locale;

				// Only the language part of the locale goes to the client: en_US becomes en. A
				// locale with no underscore, or one starting with it, is sent whole in lower case.
				if( locale.indexOf("_")>0 ) {
					locale = locale.substring(0, locale.indexOf("_"));
				}

				XMLcmd.addScaPar("Locale",locale.toLowerCase());

				// The LUI application itself sends no title or icon; other applications default
				// the title to their code.
				if( !code.equals("LUI") ) {
					SS = LuiString.NVL(getProperty("BROWSER_WINDOW_TITLE"),code);
					XMLcmd.addScaPar("Application",SS);

					SS = getProperty("BROWSER_WINDOW_ICON");
					if (LuiString.is_not_null(SS)) {
						// A relative icon is resolved against the style folder: with icon fav.png
						// and STYLE_BEFORE_LOGON blue, the client gets luiSeance.url +
						// "custom/blue-desktop/fav.png". Values starting with http are sent
						// unchanged.
						if (!LuiString.like(SS, "http%")) {
							SS = luiSeance.url + "custom/" + getProperty("STYLE_BEFORE_LOGON") + "-desktop/" + SS;
						}
						XMLcmd.addScaPar("Favicon", SS);
					}

				}

				// Dictionary of every LUI message of severity V, keyed by code, in the current
				// language.
				LuiCollection_2 dict=conntmp.getSelectAllRowsTwoColsValMap("select code,NLS(message_text,'"+NLS.currentLang.code+"','LUI') from lui_t_message where severety='V' and app_code='LUI'");

				String ownVal="";
				XMLcg=commandWriter.addGroup("Dictionary");
				for (String wc : dict.keySet()) {
					ownVal = "";
					// For other applications, a message of their own with the same code takes
					// precedence over the LUI text through the NVL below.
					if( !"LUI".equals(code) ) {
						ownVal=conntmp.getSelectResult("select NLS(message_text,'"+NLS.currentLang.code+"','"+code+"') from lui_t_message where severety='V' and app_code='"+code+"' and code='"+wc+"'");
					}
					XMLcmd=XMLcg.addCommand("Dict");
					XMLcmd.addScaPar("Key",wc);
					XMLcmd.addScaPar("Value",LuiString.NVL(ownVal,dict.get(wc)));
				}

			}

				// Service database address, until addUserDbConnection sets these properties from
				// the first user connection.
				setProperty("dbURL",metaConnPool.getURL());
				setProperty("dbSCHEMA",metaConnPool.getSchema());

				pMetaConnPool.SetFree(conntmp);

		} catch (SQLException ex) {
			msgWriter.write("LUI-00006",code,"\n"+ex.getLocalizedMessage());
		}  catch (Exception ex) {
			msgWriter.write("LUI-00006",code,"\n"+ex.getLocalizedMessage());
		} finally {
			try {
				metaConnPool.SetFree(conntmp);
			} catch (SQLException ex) {
			}

		}

		// Resolves and creates the application directory and publishes AppFilePath. It runs after
		// the metadata block, so the APP_FILES_PATH property is already set.
		getAppDir();
		// These values are expression text calling App.getTmpDir() and App.getTmpDirURL(), not
		// paths. getTmpDir later overwrites TmpDirURL with the concrete URL.
		addProperty("TmpDir","{JS:App.getTmpDir();}");
		addProperty("TmpDirURL","{JS:App.getTmpDirURL();}");

		if( luiSeance!=null ) {
			loadTemplates();

			verifiers=new HashMap<String,LuiAppForm>();
			// The client is told to load verify.js from AppDirURL only when loadVerifiers actually
			// wrote the file.
			if( loadVerifiers() ) {
				LuiClCommandGroup XMLcg = commandWriter.addGroup("Verifier script");
				LuiClCommand XMLcmd=XMLcg.addCommand("Script");
				XMLcmd.addScaPar("Name",getProperty("AppDirURL")+"verify.js");
			}
		}

		// Registers the reserved LUI$ connection over the metadata pool, with a masked password.
		// It is skipped by the connection fallback in getAppConnAndStmt and never disconnected by
		// close.
		LuiAppConn srvc = new LuiAppConn(this, "LUI$", "LUI service connection", "COMMON", metaConnPool.getUser(), "***", "", "lui");
		srvc.connPool = metaConnPool;
		srvc.dbURL = metaConnPool.getURL();
		userDbConnections.put("LUI$", srvc);

	}

	/**
	 * Fills verifiers in two passes. First come the common verifiers of commonForms, loaded from
	 * LUI with VERIFIER_CONFIGURATION, but only for applications other than LUI. Then the
	 * application's own unversioned verifiers replace any with the same code, loaded with DEFAULT
	 * config. Returns true only when some verifier had VERIFIER_PRG and verify.js was written.
	 */
	public boolean loadVerifiers() throws SQLException, LuiException {

		LuiAppForm verifier;

		String conf = getProperty("VERIFIER_CONFIGURATION");
		String filename = AppFilePath+"verify.js";

		if( LuiString.is_null(conf) ) conf = "DEFAULT";

		LuiDbConn lc = null;
		boolean fg = false;

		try {

			if( !code.equals("LUI") ) {
				for (String commonVrf : commonForms.keySet()) {
					// commonForms maps form codes to form types; only entries typed VERIFIER are
					// loaded.
					if( commonForms.Get_Element(commonVrf).equals("VERIFIER") ) {
						verifier=new LuiAppForm(this, commonVrf,"VERIFIER");
						verifier.setProperty("ConfigCode", conf);
						verifier.load("LUI","");
						verifiers.put(commonVrf,verifier);
					}
				}
			}

			lc = metaConnPool.GetFree(NLS.currentLang.locale, NLS.currentLang.code, this.code, getLuiSessionID(), getAppUser());
			ArrayList<LuiCollection_2> vrf = lc.getSelectAllRowsValMap("select code from lui_t_form where formtype_code='VERIFIER' and app_code='"+code+"' and version_number is null");
			if( vrf!=null ) {
				for(int i=0;i<vrf.size();i++) {

					// An application verifier replaces a common verifier of the same code, so the
					// application can override it.
					if( verifiers.containsKey(vrf.get(i).Get_Element("code")) ) verifiers.remove(vrf.get(i).Get_Element("code"));

					verifier=new LuiAppForm(this,vrf.get(i).Get_Element("code"),"VERIFIER");
					verifier.setProperty("ConfigCode", "DEFAULT");
					verifier.load(code,"");
					verifiers.put(vrf.get(i).Get_Element("code"),verifier);
				}
			}

			// Concatenates every VERIFIER_PRG, one per line, in HashMap order. An empty result
			// writes no file.
			String verifierJS="";
			for (String VrfCode : verifiers.keySet()) {
				if( verifiers.get(VrfCode).properties.containsKey("VERIFIER_PRG") ) verifierJS+=verifiers.get(VrfCode).getProperty("VERIFIER_PRG")+"\n";
			}
			if( LuiString.is_not_null(verifierJS) ) {
				// Overwrites verify.js as UTF-8, prefixed with the fieldVerify object declaration
				// the scripts add to.
				Writer filew = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"));
				filew.write("var fieldVerify={};\n"+verifierJS);
				filew.close();
				fg=true;
			}

		} catch (IOException ioex) {
				// An I/O failure is reported as LUI-00114 with the file name, and the method then
				// returns false.
				msgWriter.write("LUI-00114",filename,ioex.getMessage());
		} finally {
			if (lc!=null) metaConnPool.SetFree(lc);
		}

		return fg;

	}

	/**
	 * Loads the five standard templates in the same way. Each first loads with no metadata
	 * application. If that throws LuiException, the messages it left are cleared and the template
	 * is loaded from LUI instead, and a second failure is reported as LUI-00006. Called again by
	 * setCurrentLANG after a language switch.
	 */
	public void loadTemplates() throws SQLException, LuiException {
		String conf = getProperty("TEMPLATE_CONFIGURATION");

		if( LuiString.is_null(conf) ) conf = "DEFAULT";
		// Message count before any template loads. Each fallback truncates msgArray back to this
		// count, dropping only the failed attempt's messages.
		int msgs = msgWriter.msgArray.size();

		LuiAppForm tmpl=new LuiAppForm(this,"BLANK_TEMPLATE","BLANK");
		tmpl.setProperty("ConfigCode", conf);
		try {
			tmpl.load(null,"");
			formTemplates.put("BLANK_TEMPLATE",tmpl);
		} catch (LuiException lex) {
			msgWriter.ClearMsgArray(msgs);
			try {
				tmpl.load("LUI","");
				formTemplates.put("BLANK_TEMPLATE",tmpl);
			} catch (Exception ex) {
				msgWriter.write("LUI-00006",code,"\n"+ex.getLocalizedMessage());
			}
		}

		// Same two-step load for the LIST, TREE, MENU and CHART templates, each stored under its
		// _TEMPLATE key.
		tmpl=new LuiAppForm(this,"LIST_TEMPLATE","LIST");
		tmpl.setProperty("ConfigCode", conf);
		try {
			tmpl.load(null,"");
			formTemplates.put("LIST_TEMPLATE",tmpl);
		} catch (LuiException lex) {
			msgWriter.ClearMsgArray(msgs);
			try {
				tmpl.load("LUI","");
				formTemplates.put("LIST_TEMPLATE",tmpl);
			} catch (Exception ex) {
				msgWriter.write("LUI-00006",code,"\n"+ex.getLocalizedMessage());
			}
		}

		tmpl=new LuiAppForm(this,"TREE_TEMPLATE","TREE");
		tmpl.setProperty("ConfigCode", conf);
		try {
			tmpl.load(null,"");
			formTemplates.put("TREE_TEMPLATE",tmpl);
		} catch (LuiException lex) {
			msgWriter.ClearMsgArray(msgs);
			try {
				tmpl.load("LUI","");
				formTemplates.put("TREE_TEMPLATE",tmpl);
			} catch (Exception ex) {
				msgWriter.write("LUI-00006",code,"\n"+ex.getLocalizedMessage());
			}
		}

		tmpl=new LuiAppForm(this,"MENU_TEMPLATE","MENU");
		tmpl.setProperty("ConfigCode", conf);
		try {
			tmpl.load(null,"");
			formTemplates.put("MENU_TEMPLATE",tmpl);
		} catch (LuiException lex) {
			msgWriter.ClearMsgArray(msgs);
			try {
				tmpl.load("LUI","");
				formTemplates.put("MENU_TEMPLATE",tmpl);
			} catch (Exception ex) {
				msgWriter.write("LUI-00006",code,"\n"+ex.getLocalizedMessage());
			}
		}

		tmpl=new LuiAppForm(this,"CHART_TEMPLATE","CHART");
		tmpl.setProperty("ConfigCode", conf);
		try {
			tmpl.load(null,"");
			formTemplates.put("CHART_TEMPLATE",tmpl);
		} catch (LuiException lex) {
			msgWriter.ClearMsgArray(msgs);
			try {
				tmpl.load("LUI","");
				formTemplates.put("CHART_TEMPLATE",tmpl);
			} catch (Exception ex) {
				msgWriter.write("LUI-00006",code,"\n"+ex.getLocalizedMessage());
			}
		}

	}

	/**
	 * Creates and registers a form without loading it. It resolves the metadata application and
	 * form type, assigns an ID, reconciles the requested type with the metadata type, and copies
	 * meta properties from the template registered under the final type.
	 */
	public LuiAppForm addForm(String pFormID,String pCode,String pType) throws LuiException, SQLException {

		String mdApp=null;

		LuiDbConn lc = null;

		// A prefix of at least two characters before the first dot may name an application. With
		// HR.EMP and HR present in lui_t_application, HR becomes the metadata application and EMP
		// the code. With an unknown prefix, the code keeps its dot and this application is used.
		int point = pCode.indexOf(".");
		if( point > 1) {
			mdApp = pCode.substring(0,point);
			try {
				lc = metaConnPool.GetFree(NLS.currentLang.locale, NLS.currentLang.code, code, getLuiSessionID(), getAppUser());
				String tmp=null;
				tmp=lc.getSelectResult("select code from lui_t_application where code='"+quoteSql(mdApp)+"'");
				if( LuiString.is_null(tmp) ) {
					mdApp=code;
				} else {
					pCode = pCode.substring(point+1);
				}
			} finally {
				if (lc!=null) metaConnPool.SetFree(lc);
			}
		} else {
			mdApp=getProperty("AppCode");
		}

		LuiAppForm frm=new LuiAppForm(this,pCode,pType);
		frm.setProperty("MetadataCode",pCode);

		String mdType=null;

		lc = null;
		try {
			lc = metaConnPool.GetFree(NLS.currentLang.locale, NLS.currentLang.code, code, getLuiSessionID(), getAppUser());
			mdType=lc.getSelectResult("select formtype_code from lui_t_form where app_code='"+quoteSql(LuiString.NVL(mdApp,""))+"' and code='"+quoteSql(pCode)+"'");
			// Falls back to the shared LUI_COMMON forms of LUI. When the form is found in neither
			// place, LUI-00015 is written.
			if( LuiString.is_null(mdType) ) {
				mdType = lc.getSelectResult("select formtype_code from lui_t_form where app_code='LUI' and formgroup_code='LUI_COMMON' and code='"+quoteSql(pCode)+"'");
				if( LuiString.is_null(mdType) ) {
					msgWriter.write("LUI-00015",pCode);
				} else {
					frm.setProperty("MetadataApp","LUI");
				}
			} else {
				frm.setProperty("MetadataApp",mdApp);
			}
		} finally {
			if (lc!=null) metaConnPool.SetFree(lc);
		}

		// Without an ID the form gets FRM plus the next counter value, for example FRM7.
		if( LuiString.is_null(pFormID) ) pFormID="FRM"+getNextUniqueID();

		forms.put(pFormID,frm);
		frm.addProperty("FormID",pFormID);
		// HOST forms do not become the current form, so the form that started a command stays
		// current.
		if( !mdType.equals("HOST") ) setVal("FormID",pFormID);

		// Type rules: with no requested type, the metadata type wins. A LIST opened as TREE stays
		// TREE and becomes its own RootFormID. LIST as BLANK, BLANK as LIST, and CHART as LIST or
		// BLANK all take the metadata type, and any other pair keeps the requested type.
		if( LuiString.is_null(pType) ) {
			pType=mdType;
		} else if( mdType.equals("LIST") && "TREE".equals(pType) ) {
			frm.setVal("RootFormID",pFormID);
		} else if( mdType.equals("LIST") && "BLANK".equals(pType) ) {
			pType=mdType;
		} else if( mdType.equals("BLANK") && "LIST".equals(pType) ) {
			pType=mdType;
		} else if( mdType.equals("CHART") && "LIST".equals(pType) ) {
			pType=mdType;
		} else if( mdType.equals("CHART") && "BLANK".equals(pType) ) {
			pType=mdType;
		}
		frm.setProperty("FType",pType);

		// A TREE form uses the LIST template.
		if( pType.equals("TREE") ) pType="LIST";

		if( formTemplates!=null && formTemplates.containsKey(pType) ) {
			for (String propcode : formTemplates.get(pType).properties.keySet()) {
				// Only properties marked is_meta are copied, as their uncomputed values.
				if( formTemplates.get(pType).properties.get(propcode).is_meta ) frm.addProperty(propcode, formTemplates.get(pType).getNonCompValue(propcode));
			}
		}
  
		return frm;

	}

	/**
	 * Cancels running work. Forms still loading (or with no status) are closed with CANCEL, and
	 * forms caught closing go back to Run. Each form busy with an action is then rolled back and
	 * the shared undo list replayed, unless a child form was opened by that very action.
	 */
	public void actionBreak() throws LuiException, SQLException {

		if( progressBar != null ) progressBar.stopProgress();

		for (String frmid : forms.keySet()) {
			// A null Status counts as Loading, so such forms are closed too.
			if( LuiString.NVL(forms.get(frmid).getVal("Status"),"Loading").equals("Loading") ) {
				forms.get(frmid).close(null,"CANCEL");
			} else if( forms.get(frmid).getVal("Status").equals("Closing") ) {
				forms.get(frmid).setVal("Status","Run");
			}
		}

		boolean is_need4break=true;

		for (String frmid : forms.keySet()) {

			LuiAppForm frm = forms.get(frmid);

			if( LuiString.is_not_null(frm.getVal("CurrentAction")) ) {

				is_need4break=true;

				// A child whose ParentFormID is this form and whose CallAction matches this form's
				// CurrentAction keeps the parent's action alive, so nothing is rolled back for it.
				for (String childfrmid : forms.keySet()) {
					LuiAppForm cfrm = forms.get(childfrmid);
					if( cfrm.getVal("ParentFormID").equals(frmid) && cfrm.getVal("CallAction").equals(frm.getVal("CurrentAction")) ) {
						is_need4break=false;
					}
				}

				if( is_need4break ) {
					frm.rollback();

					// Undo runs from the last added step to the first, so later changes are undone
					// before the ones they built on. The list is shared, so the first form rolled
					// back consumes all steps.
					for(int i=backList.size()-1;i>=0;i--) {
						backList.get(i).back();
					}

					backList.clear();

					frm.setVal("CurrentAction",null);
					frm.checkRunTimer();
				}
			}
		}

	}

	/**
	 * Returns null and changes nothing for the reserved code LUI$. An existing connection with the
	 * same code is disconnected and replaced.
	 */
	public LuiAppConn addUserDbConnection(String pCode,String pName,String pSTC,String pUsername,String pPassword,String pDbURL,String pSchema) throws LuiException, SQLException {

		if( "LUI$".equals(pCode) ) return null;

		if( userDbConnections.containsKey(pCode) ) {
			userDbConnections.get(pCode).disconnect();
			userDbConnections.remove(pCode);
		}

		LuiAppConn c=new LuiAppConn(this,pCode,pName,pSTC,pUsername,pPassword,pDbURL,pSchema);

		try {
			c.connect();
		} catch (SQLException ex) {
			int errorcode = ex.getErrorCode();
			String sqlstate = ex.getSQLState();
			c.disconnect();

			// SQLSTATE 28P01 gets its own message, LUI-00009; any other failure writes LUI-00008
			// with the driver text.
			if( sqlstate.equals("28P01") ) {
				msgWriter.write("LUI-00009");
			} else {
				msgWriter.write("LUI-00008",ex.getLocalizedMessage());
			}
		}

		// If the message calls return, the connection object is registered even after a failed
		// connect.
		userDbConnections.put(pCode,c);

		// Only the first connection added while dbUser is empty defines dbUser, dbURL, dbSCHEMA
		// and the encrypted dbPassword. getAppUser falls back to dbUser.
		if( LuiString.is_null(getProperty("dbUser")) ) {
			setProperty("dbUser",c.username);
			setProperty("dbURL",c.dbURL);
			setProperty("dbSCHEMA",c.schema);
         setProperty("dbPassword",crypter.encrypt(c.password));
		}

		// Restores the service connection if the map lost it.
		if( !userDbConnections.containsKey("LUI$") ) {
			LuiAppConn srvc = new LuiAppConn(this, "LUI$", "LUI service connection", "COMMON", metaConnPool.getUser(), "***", "", "lui");
			srvc.connPool = metaConnPool;
			userDbConnections.put("LUI$", srvc);
		}

		return c;

	}

	/**
	 * Chooses the connection for a statement and returns [connection code, statement text], or
	 * null after writing LUI-00020. The order is: a leading (CODE) prefix naming a known
	 * connection, then pDefConn, then the Connection property of the given or current form, then
	 * the first non-LUI$ connection in HashMap order.
	 */
	public ArrayList<String> getAppConnAndStmt(String pString,String pDefConn,String pForFormID) throws LuiException, SQLException {

		ArrayList<String> ac=null;

		if( LuiString.is_not_null(pString) ) {
			pString=LuiString.RTrim(pString);
			// Example: "(HR) select 1" with an HR connection gives ["HR", " select 1"]. An unknown
			// code writes LUI-00019, and the later branches then return the text with its prefix
			// still attached.
			if( pString.charAt(0)=='(' ) {
				int cb=pString.indexOf(")");
				if (cb>0) {
					String connCode=pString.substring(1,cb);
					if( userDbConnections.containsKey(connCode) ) {
						ac=new ArrayList<String>();
						ac.add(connCode);
						ac.add(pString.substring(cb+1));
						return ac;
					} else {
						msgWriter.write("LUI-00019",connCode,pString);
					}
				}
			}
		}

		if ( LuiString.is_not_null(pDefConn) && userDbConnections.containsKey(pDefConn) ) {
			ac=new ArrayList<String>();
			ac.add(pDefConn);
			ac.add(pString);
			return ac;
		}

		String FrmID="";
		if( LuiString.is_not_null(pForFormID) ) {
			FrmID=pForFormID;
		} else {
			FrmID=getVal("FormID");
		}
		if( LuiString.is_not_null(FrmID) ) {
			// This assumes the current FormID names a registered form.
			String fc=forms.get(FrmID).getProperty("Connection");
			if( LuiString.is_not_null(fc) &&  userDbConnections.containsKey(fc) ) {
				ac=new ArrayList<String>();
				ac.add(fc);
				ac.add(pString);
				return ac;
			}
		}

		for (String cc : userDbConnections.keySet()) {
			if( !"LUI$".equals(cc) ) {
				ac=new ArrayList<String>();
				ac.add(cc);
				ac.add(pString);
				return ac;
			}
		}

		msgWriter.write("LUI-00020",pString);

		return ac;

	}

	/**
	 * Increments before returning, so the first call gives "1".
	 */
	public String getNextUniqueID () {
		sesUniqueID++;
		return String.valueOf(sesUniqueID);
	}

	/**
	 * Opens the initial form. Its form-level PARAM elements, read with their DEFAULT config VALUE,
	 * become the parameter string given to executeForm.
	 */
	public void run() throws LuiException, SQLException {

		LuiCollection_2 params=new LuiCollection_2("POSITION:WorkCenter;");

		LuiDbConn lc = null;

		try {

			lc = metaConnPool.GetFree(NLS.currentLang.locale, NLS.currentLang.code, this.code, getLuiSessionID(), getAppUser());

			params=lc.getSelectAllRowsTwoColsValMap(
				"select code,v.value "+
				" from lui_t_element e , lui_t_value v \n"+
				"where e.app_code='"+code+"'\n"+
				"and e.form_code='"+quoteSql(LuiString.NVL(getProperty("INITIAL_FORM"),""))+"'\n"+
				"and e.etype='PARAM'\n"+
				"and e.element_code is null\n"+
				"and v.app_code=e.app_code\n"+
				"and v.form_code=e.form_code\n"+
				"and v.config_Code='DEFAULT'\n"+
				"and v.element_code=e.code\n"+
				"and v.property_code ='VALUE'"
			);

			// When the form has no such parameters, the form is opened at the WorkCenter position
			// through POSITION$.
			if( params==null ) params=new LuiCollection_2("POSITION$:WorkCenter;");

		} finally {
			if (lc!=null) metaConnPool.SetFree(lc);
		}

		// The initial form type, looked up by the constructor, is passed as the requested type.
		executeForm(getProperty("INITIAL_FORM"),params.toString(),"",getProperty("INITIAL_FORMTYPE"));

	}

	/**
	 * Opens a form and sends its window and form commands. A new top-level window is used unless
	 * the parent's current action has an AUTO role without WIZARD; in that case the form is
	 * embedded in the parent's window. The steps run in order: build or reuse the form, link it to
	 * the parent, load the metadata, describe the window, describe the form, set the focus,
	 * reload, and mark it Run.
	 */
	public void executeForm(String pMetaDataCode,String pParams,String pParentFormID,String pFormType) throws LuiException, SQLException {

		String parentWindowID="";
		String parentAction="";

		String parentActionRole = "";
		String parentActionCommand = "";

		// A window ID is always taken from the counter, even when the form ends up embedded and
		// this ID is dropped.
		String windowID="WIN"+getNextUniqueID();

		LuiClCommandGroup XMLcg=null;
		LuiClCommand XMLcmd=null;

		String formID=null;
		LuiAppForm frm=null;

		LuiDbConn c=null;

		XMLcg=commandWriter.addGroup("");

		if( LuiString.is_not_null(pParentFormID) ) {

			// Any form still loading under the same parent is closed first, so only one child load
			// is pending.
			for (String fid : forms.keySet()) {
				if( forms.get(fid).getVal("ParentFormID").equals(pParentFormID) && forms.get(fid).getVal("Status").equals("Loading") ) forms.get(fid).close(null,null);
			}

			parentWindowID=forms.get(pParentFormID).getVal("WindowID");
			parentAction=forms.get(pParentFormID).getVal("CurrentAction");

			if( LuiString.is_not_null(parentAction) && forms.get(pParentFormID).elements.containsKey(parentAction) ) {
				parentActionRole=forms.get(pParentFormID).elements.get(parentAction).getProperty("ROLE");
				parentActionCommand=forms.get(pParentFormID).elements.get(parentAction).getProperty("COMMAND");

				if( LuiString.like(parentActionRole,"%AUTO%") && !LuiString.like(parentActionRole,"%WIZARD%") ) {
					windowID = "";
					// An embedded form's ID is stable per command: parent FRM3 with a command
					// hashing to 12345 gives FRM3+12345. Running the same command again reuses
					// that form instead of adding a new one.
					formID = pParentFormID+"+"+String.valueOf(parentActionCommand.hashCode());

					// Clears the parent's current action, so actionBreak does not treat it as
					// busy.
					forms.get(pParentFormID).setVal("CurrentAction","");
				}
			}

		}

		LuiCollection_2 paramCollection=new LuiCollection_2(pParams);
		if( LuiString.is_not_null(pMetaDataCode) ) {

			// CONFIG in pParams picks the configuration, with DEFAULT as the fallback.
			if( LuiString.is_null(formID) ) formID="FRM"+getNextUniqueID();

			String config=LuiString.NVL(paramCollection.Get_Element("CONFIG"),"DEFAULT");

			if( !forms.containsKey(formID) ) {
				frm=addForm(formID,pMetaDataCode,pFormType);
			} else {
				frm=forms.get(formID);
			}

			setVal("FormID",formID);
			frm.setVal("Status","Loading");

			// The new form takes the application's COMMIT value as its commit mode.
			frm.setVal("CommitMode",getVal("COMMIT"));

			frm.setProperty("ConfigCode",config);

		} else {

			// Without a metadata code, the current form is reused as it stands.
			formID=getVal("FormID");
			frm=forms.get(formID);

		}

		if( LuiString.is_not_null(pParentFormID) && forms.containsKey(pParentFormID) )
		{
			LuiAppForm pfrm=forms.get(pParentFormID);

			// The child's connection comes from the parameters.
			frm.setConnectionProperty(pParams);

			frm.setVal("ParentFormID",pParentFormID);

			frm.setVal("ParentFormType",pfrm.getType());

			if( LuiString.is_not_null(parentAction) ) {

				frm.setVal("CallAction",parentAction);
				pfrm.elements.get(parentAction).setProperty("CalledFormID",formID);
				// CHILD_COMMIT on the calling action decides the child's COMMIT statement. Y gives
				// a real commit, N gives an insert into LUI_T_DUMMY_COMMIT, and anything else
				// inherits the parent's COMMIT.
				String chco = pfrm.elements.get(parentAction).getProperty("CHILD_COMMIT");
				if( "Y".equals(chco) ) frm.addProperty("COMMIT","commit");
				else if( "N".equals(chco) ) frm.addProperty("COMMIT","Insert into LUI_T_DUMMY_COMMIT values (null)");
				else frm.addProperty("COMMIT",pfrm.getProperty("COMMIT"));

			}

			// A child of a form that needs a lock opens read-only.
			if( pfrm.getVal("IsNeedLock").equals("Y") ) {
				frm.setVal("ReadOnly","Y");
			} else {
				frm.setVal("ReadOnly","N");
			}

		}

		// REQUERY makes loadFormFromMetadata keep the form's collections and skip removeForm.
		if( LuiString.is_not_null(pMetaDataCode) ) loadFormFromMetadata(formID,pParams,"REQUERY");

		// A non-empty window ID means a new top-level window; the parent's window is disabled
		// while this one is open.
		if( LuiString.is_not_null(windowID) )
		{
			LuiAppWindow w=new LuiAppWindow(this,windowID,parentWindowID);
			windows.put(windowID,w);

			if( LuiString.is_not_null(parentWindowID) )
			{
				XMLcmd=XMLcg.addCommand("DisableWindow");
				XMLcmd.addScaParameter("WindowID",parentWindowID,"");
			}

			XMLcmd=XMLcg.addCommand("Window");
			XMLcmd.addScaParameter("WindowID",windowID,"");

			frm.setVal("MasterForm","Y");

			// The window type comes from the WINDOW_TYPE$ parameter, then from a form-level PARAM
			// element of that name, and defaults to Common.
			if( paramCollection.Exists_Element("WINDOW_TYPE$") ) {
				frm.setProperty("WindowType",paramCollection.Get_Element("WINDOW_TYPE$"));
			} else if ( frm.elements.containsKey("WINDOW_TYPE$") && frm.elements.get("WINDOW_TYPE$").getType().equals("PARAM") &&
						frm.elements.get("WINDOW_TYPE$").getParent().equals("Form") ) {
				frm.setProperty("WindowType",frm.elements.get("WINDOW_TYPE$").getProperty("Value"));
			}
			XMLcmd.addScaPar("WindowType",LuiString.NVL(frm.getProperty("WindowType"),"Common"));

			// Width and height come from the user's saved visual preference, then the WINWIDTH$ or
			// WINHEIGHT$ parameter, then a form-level PARAM element; they may stay null.
			String winWidth = frm.getVisualPref("", "WinWidth", "");
			if( LuiString.is_null(winWidth) ) {
				winWidth = paramCollection.Get_Element("WINWIDTH$");
			}
			if( LuiString.is_null(winWidth) && frm.elements.containsKey("WINWIDTH$") && frm.elements.get("WINWIDTH$").getType().equals("PARAM") &&
						frm.elements.get("WINWIDTH$").getParent().equals("Form") ) {
				winWidth = frm.elements.get("WINWIDTH$").getValue();
			}

			String WinHeight = frm.getVisualPref("", "WinHeight", "");
			if( LuiString.is_null(WinHeight) ) {
				WinHeight = paramCollection.Get_Element("WINHEIGHT$");
			}
			if( LuiString.is_null(WinHeight) && frm.elements.containsKey("WINHEIGHT$") && frm.elements.get("WINHEIGHT$").getType().equals("PARAM") &&
						frm.elements.get("WINHEIGHT$").getParent().equals("Form") ) {
				WinHeight = frm.elements.get("WINHEIGHT$").getValue();
			}

			XMLcmd.addScaPar("Width",winWidth);
			XMLcmd.addScaPar("Height",WinHeight);

			String closeAction = frm.checkHotKey("CLOSE","Form");

			// The close button is hidden only when the CLOSE hot-key action is active yet has no
			// initial procedure, command or final procedure and AFTER is NONE, so closing would
			// run nothing.
			if( LuiString.is_not_null(closeAction) && frm.elements.get(closeAction).getNonCompValue("ACTIVE").equals("Y") && LuiString.is_null(frm.elements.get(closeAction).getNonCompValue("PROC_INITIALLY")) && LuiString.is_null(frm.elements.get(closeAction).getNonCompValue("COMMAND")) && LuiString.is_null(frm.elements.get(closeAction).getNonCompValue("PROC_FINALLY")) && frm.elements.get(closeAction).getNonCompValue("AFTER").equals("NONE") ) {
				XMLcmd.addScaParameter("CloseButton","N","");
			}

			if( paramCollection.Exists_Element("POSITION$") ) {
				frm.setVal("Position",paramCollection.Get_Element("POSITION$"));
			} else if ( frm.elements.containsKey("POSITION$") && frm.elements.get("POSITION$").getType().equals("PARAM") &&
						frm.elements.get("POSITION$").getParent().equals("Form") ) {
				frm.setVal("Position",frm.elements.get("POSITION$").getProperty("Value"));
			}
			String pos = frm.getVal("Position");
			// Position TopLeft sends neither Position nor ParentID. Any other position is sent
			// (defaulting to Cascade) with the parent window, and no position sends only ParentID.
			if( LuiString.is_not_null(pos) ) {
				if( !"TopLeft".equals(pos) ) {
					XMLcmd.addScaParameter("Position",frm.getVal("Position"),"Cascade");
					XMLcmd.addScaParameter("ParentID",parentWindowID,"");
				}
			} else {
				XMLcmd.addScaParameter("ParentID",parentWindowID,"");
			}

		} else {

			// An embedded form drops pending commands grouped under its form ID before being
			// described again.
			commandWriter.removeGroup(formID);

		}

		XMLcmd=XMLcg.addCommand("Form");
		XMLcmd.addScaParameter("FormID",formID,"");

		// Client type names differ for two types: BLANK is sent as Blanc and MENU as Tree.
		String xmlFtype=LuiString.withCapitalLetter(frm.getType());

		if( xmlFtype.equals("Blank") ) {
			xmlFtype="Blanc";
		}

		if( xmlFtype.equals("Menu") ) {
			xmlFtype="Tree";
		}
		
		XMLcmd.addScaParameter("Type",xmlFtype,"");

		String ParentID=null;
		// A child of a tree is attached to the tree's root form when the parent has a RootFormID.
		if( LuiString.is_not_null(pParentFormID) && forms.containsKey(pParentFormID) ) {
			if( LuiString.is_not_null(forms.get(pParentFormID).getVal("RootFormID")) ) {
				ParentID=forms.get(pParentFormID).getVal("RootFormID");
			} else {
				ParentID=pParentFormID;
			}
		}

		if (ParentID!=null) XMLcmd.addScaParameter("ParentID",ParentID,"");

		// Embedded forms share the parent's window. A LIST goes to the bottom and other types to
		// the right, and a MENU parent always places the child to the right.
		if( LuiString.is_null(windowID) ) {

			windowID=parentWindowID;

			String pos="Bottom";
			if( !LuiString.NVL(pFormType,frm.getType()).equals("LIST") ) pos="Right";

			if( LuiString.is_not_null(pParentFormID) && forms.get(pParentFormID).getType().equals("MENU") ) pos="Right";

			XMLcmd.addScaPar("Position",pos);

			XMLcmd.addScaParameter("",frm.getVisualPref("","ChildWidth",""),"");
		}

		frm.setVal("WindowID",windowID);
		XMLcmd.addScaParameter("WindowID",windowID,"");

		if ( LuiString.is_not_null(windowID) ) {

			// Earlier Focus commands are removed from every group, so only this one reaches the
			// client; a tree's root form takes the focus.
			commandWriter.removeCommadFromAllGroups("Focus");

			XMLcmd=XMLcg.addCommand("Focus");
			XMLcmd.addScaParameter("FormID",LuiString.NVL(frm.getVal("RootFormID"),formID),"");

		}

		// DefCfg names a saved user configuration applied before the form reloads.
		if ( LuiString.is_not_null(paramCollection.Get_Element("DefCfg")) ) {
			frm.loadUserConfig(paramCollection.Get_Element("DefCfg"));
		}

		frm.reloadForm();

		XMLcmd=XMLcg.addCommand("Window");
		XMLcmd.addScaParameter("WindowID",windowID,"");

		// The system menu button shows if any form in the window has SysMenu unset or Y.
		String visibleSysMenu = "N";
		for (String fc : forms.keySet()) {
			if( windowID.equals(forms.get(fc).getVal("WindowID")) && LuiString.NVL(forms.get(fc).getVal("SysMenu"),"Y").equals("Y") ) {
				visibleSysMenu = "Y";
				break;
			}
		}
		XMLcmd.addScaPar("SysMenu",visibleSysMenu);

		frm.setVal("Status","Run");

	}

	/**
	 * REFRESH empties the form's elements, ordering, QBE and check lists and forgets the user
	 * configuration before reloading. REQUERY reloads in place. Any other mode calls removeForm
	 * first and restores the application Status value around that call. The form object is loaded
	 * in every case from its MetadataApp, with pParams kept as TransitParam.
	 */
	public void loadFormFromMetadata(String pFormID,String pParams,String pIsInteractive) throws SQLException, LuiException {

		LuiAppForm frm=forms.get(pFormID);

		String metadataApp = frm.getProperty("MetadataApp");

		if( "REFRESH".equals(pIsInteractive) ) {

			frm.checkRows.clear();
			frm.el4order.clear();
			frm.listQBE.clear();
			frm.elements.clear();
			frm.elSortedList.clear();

			frm.setVal("UserConfiguration", null);

		} else if( !"REQUERY".equals(pIsInteractive) ) {

			String Status=getVal("Status");
			removeForm(pFormID);
			setVal("Status",Status);

		}

		frm.setVal("Changed","N");
		frm.setVal("TransitParam", pParams);
		frm.load(metadataApp, pParams);

	}

	/**
	 * Releases a form: it clears the checking, closes the form's main cursor when its connection's
	 * session mode is not C, closes the form unless it is already closing or loading, unlinks its
	 * properties from the properties they depend on, and removes it. On any exception the form is
	 * still removed from the map.
	 */
	public void removeForm(String pFormID) {

		if (forms.containsKey(pFormID)) {

			try {

				LuiAppForm frm=forms.get(pFormID);
	
        	    frm.clearChecking();

				LuiAppConn ac;

				String cc=frm.getProperty("Connection");

				if ( LuiString.is_not_null(cc) && userDbConnections.containsKey(cc) ) {
					ac=userDbConnections.get(cc);

					if ( LuiString.is_not_null(frm.getVal("MainCursor")) && (ac.getSessionMode()!='C') ) {
           				ac.currentConnection.CursorClose(Integer.valueOf(frm.getVal("MainCursor")));
					}

				}

				if( !frm.getVal("Status").equals("Closing") && !frm.getVal("Status").equals("Loading") ) frm.close(null,null);

				for (String elcode : frm.elements.keySet()) {
					LuiAppElement el = frm.elements.get(elcode);
					for (String epcode : el.properties.keySet()) {
						LuiAppProp ep = el.properties.get(epcode);
						// Removes this form's properties from the depends maps of their sources,
						// so those sources no longer point at a discarded form.
						for (LuiAppProp pfrom : ep.dependsFrom.keySet()) if(pfrom.depends.containsKey(ep))  pfrom.depends.remove(ep);
					}
				}
		
				forms.remove(pFormID);
			} catch (Exception ex) {
				forms.remove(pFormID);
				System.out.println(ex.toString());
			}

		}

	}

	/**
	 * Builds the system menu for one window from the displayed SYSMENU$ actions of its forms.
	 * Items are grouped by code, and identical labels collapse, the later form's item replacing
	 * the earlier one in the earlier slot. When exactly one item is displayed and active, its
	 * action runs at once instead of showing a menu.
	 */
	public void systemMenu(String pWindowID) throws LuiException, SQLException {

		changeSCN("SystemMenu");

		LinkedHashMap<String,LuiCollection_2> sysMenu = new LinkedHashMap<String, LuiCollection_2>();

		LuiAppElement ael = null;
		int items4Show = 0;

		int listCnt = 0;
		int treeCnt = 0;
		int blankCnt = 0;
		int chartCnt = 0;

		LuiClCommandGroup XMLcg=commandWriter.addGroup("SystemMenu");
		LuiClCommand XMLcmd=XMLcg.addCommand("LocalMenu");

		// Counts the window's forms by type. These counts decide whether labels need the form
		// name; trees and menus count only when they are the master form.
		for (String frmcode : forms.keySet()) {
			if( forms.get(frmcode).getVal("WindowID").equals(pWindowID) && LuiString.NVL(forms.get(frmcode).getVal("SysMenu"),"Y").equals("Y") ) {

				switch( forms.get(frmcode).getType() ) {
					case "LIST":
						listCnt++;
						break;
					case "TREE":
					case "MENU":
						if( "Y".equals(forms.get(frmcode).getVal("MasterForm")) ) treeCnt++;
						break;
					case "BLANK":
						blankCnt++;
						break;
					case "CHART":
						chartCnt++;
						break;
				}

			}
		}

		for (String frmcode : forms.keySet()) {
			LuiAppForm frm = forms.get(frmcode);
			if( frm.getVal("WindowID").equals(pWindowID) && LuiString.NVL(forms.get(frmcode).getVal("SysMenu"),"Y").equals("Y") ) {
				for(int i=0;i<frm.elements.size();i++) {
					LuiAppElement el = frm.elSort(i);
					if( el.getType().equals("ACTION") && LuiString.like(el.getCode(),"SYSMENU$%") && el.getProperty("DISPLAY").equals("Y") ) {

						items4Show++;
						ael = el;

						String item_code = el.getCode();
						String item_name = el.getProperty("PROMPT");
						String group_code = "Usr";

						switch( item_code ) {

							// List
							case "SYSMENU$ENTERQUERY":
							case "SYSMENU$EXECUTEQUERY":
							case "SYSMENU$SORTS":
							case "SYSMENU$ROWCOUNT":
							case "SYSMENU$PRINT":
							case "SYSMENU$SAVECONFIG":
							case "SYSMENU$DATA_GROUPING":
								// Example: two list forms Orders and Items both offering Print
								// give the labels Print|Orders and Print|Items. With one list,
								// both would be plain Print and only one item would remain.
								if ( listCnt>1 ) {
									item_name += "|"+LuiString.NVL(frm.getProperty("HEADER"),LuiString.NVL(frm.getProperty("ConfigName"),frm.getCode()));
								}
								group_code = "List";
								break;

							case "SYSMENU$QBENOT":
								group_code = "List";
								break;

							case "SYSMENU$CLEARVISUAL":
							case "SYSMENU$FULLPATH":
							case "SYSMENU$CALCULATOR":
								group_code = "AddOns";
								break;

							case "SYSMENU$CHOOSELANGUAGE":
								group_code = "Lang";
								break;
                            case "SYSMENU$DEBUGON":
                            case "SYSMENU$DEBUGOFF":
							case "SYSMENU$GETSTAT":
							case "SYSMENU$GETTRACEINFO":
								group_code = "Supp";
								break;

							case "SYSMENU$HELP":
								group_code = "Help";
								// Help and About get the form name once the window shows more than
								// one form of any counted type.
								if ( listCnt+blankCnt+treeCnt+chartCnt>1 ) {
									item_name += "|"+LuiString.NVL(frm.getProperty("HEADER"),LuiString.NVL(frm.getProperty("ConfigName"),frm.getCode()));
								}
								break;

							case "SYSMENU$ABOUT":
								group_code = "Help";
								if ( listCnt+blankCnt+treeCnt+chartCnt>1 ) {
									item_name += "|"+LuiString.NVL(frm.getProperty("HEADER"),LuiString.NVL(frm.getProperty("ConfigName"),frm.getCode()));
								}
								break;


						}

						LuiCollection_2 menuItemCo = new LuiCollection_2("");
						menuItemCo.Add_Element("Code", item_code);
						menuItemCo.Add_Element("Group", group_code);
						menuItemCo.Add_Element("FormID", frm.getFormID());
						// An inactive item is sent disabled, with its icon markup stripped from
						// the label.
						if( !el.isActionActive() ) {
							menuItemCo.Add_Element("Enable", "N");
							menuItemCo.Add_Element("Label", LuiString.RemoveIco(item_name));
						} else {
							menuItemCo.Add_Element("Enable", "Y");
							menuItemCo.Add_Element("Label", item_name);
						}

						if( !sysMenu.containsKey(item_name) ) {
							sysMenu.put(item_name, menuItemCo);
						} else {
							sysMenu.replace(item_name, menuItemCo);
						}

					}
				}
			}

		}

		for (String iname : sysMenu.keySet()) {

			XMLcmd=XMLcg.addCommand("AddMenuItem");
			XMLcmd.addScaPar("Type","System");
			XMLcmd.addScaPar("Code",sysMenu.get(iname).Get_Element("Code"));
			XMLcmd.addScaPar("Label",sysMenu.get(iname).Get_Element("Label"));
			XMLcmd.addScaPar("Group",sysMenu.get(iname).Get_Element("Group"));
			XMLcmd.addScaPar("FormID",sysMenu.get(iname).Get_Element("FormID"));
			if( sysMenu.get(iname).Get_Element("Enable").equals("N") ) {
				XMLcmd.addScaPar("Enable","N");
			}
			XMLcmd.addScaPar("Params","WindowID:"+pWindowID+";");
		}

		// items4Show counts every displayed item, even ones later collapsed by label.
		if( items4Show==1 && ael != null && ael.isActionActive() ) {
			commandWriter.removeGroup("SystemMenu");
			ael.getForm().runAction(ael.getCode());
		}

	}

	/**
	 * Asks the client a question through the Question plugin and returns the unmasked answer.
	 * Without variants, a text ending in ? gets Yes/No answers, and a No or empty answer then
	 * throws the break LuiException. Other texts get Continue/Cancel answers, and Cancel is just
	 * returned. A text already starting with Question: goes to the plugin as it is, without that
	 * prefix.
	 */
	public String ask(String pQuestion,String pVariants,LuiAppProp pProp) throws LuiException, SQLException {

		if( LuiString.is_null(pQuestion) ) return "";

		String retVal=null;
		boolean NoAsActionBreak=false;

		if( !LuiString.like(pQuestion,"Question:%") ) {
			if( LuiString.is_null(pVariants) ) {
				if( LuiString.like(LuiString.RTrim(pQuestion," \n"),"%?") ) {
					NoAsActionBreak=true;
					pVariants="Y:"+NLS.NLS("RUS:Да;ENG:Yes;")+";N:"+NLS.NLS("RUS:Нет;ENG:No;")+";";
				} else {
					pVariants="Y:"+NLS.NLS("RUS:Продолжить;ENG:Continue;")+";N:"+NLS.NLS("RUS:Отменить;ENG:Cancel;")+";";
				}
			}

			LuiCollection_2 col = new LuiCollection_2("");
			col.Add_Element("Question",pQuestion);

			// substring(9) drops the first nine characters, the length of the key Question:,
			// leaving the escaped question entry, to which the variants are appended.
			retVal = col.toString().substring(9) + pVariants;
			retVal=parser.plugins.get("Question").compute(retVal,pProp);
		} else {
			retVal=parser.plugins.get("Question").compute(pQuestion.replace("Question:",""),pProp);
		}

		retVal = LuiParser.reMask(retVal);

		if( NoAsActionBreak && LuiString.NVL(retVal,"N").equals("N") ) throw new LuiException("break","","","",null,"",this);

		return retVal;

	}

	/**
	 * Depth-first walk of the forms under pParent (empty means top level), skipping forms attached
	 * to a tree node. Each form is replaced by its ContextForkID form when one is set, and only
	 * forms in Run status are visited. Forms without a current action are collected, parents
	 * before their children.
	 */
	void makeCheckDetList(String pParent,ArrayList<LuiAppForm> pCheckList) throws LuiException, SQLException {
		for (String fc : forms.keySet()) {
			if( (forms.get(fc).getVal("ParentFormID").equals(pParent) || (LuiString.is_null(forms.get(fc).getVal("ParentFormID")) && LuiString.is_null(pParent)))
																								&& LuiString.is_null(forms.get(fc).getVal("ParentNode")) ) {
				String contextForkID = fc;
				if (LuiString.is_not_null(forms.get(fc).getVal("ContextForkID"))) contextForkID = forms.get(fc).getVal("ContextForkID");
				if (forms.containsKey(contextForkID) && forms.get(contextForkID).getVal("Status").equals("Run")) {
					if( LuiString.is_null(forms.get(contextForkID).getVal("CurrentAction")) ) pCheckList.add(forms.get(contextForkID));
					makeCheckDetList(contextForkID,pCheckList);
				}              
			}
		}	
	}

	/**
	 * Runs checkFrmDetails on the collected forms in that parent-first order.
	 */
	public void checkDetails(String pParent) throws LuiException, SQLException {
	
		ArrayList<LuiAppForm> checkList=new ArrayList<LuiAppForm>();
		makeCheckDetList(pParent,checkList);

		for(int i=0;i<checkList.size();i++) {    
			checkList.get(i).checkFrmDetails();
       	}              

	}

	/**
	 * Runs the action that findAndMute returns for pCode on the given form, after clearing
	 * CurrentNodeType. An unknown form or code does nothing beyond the SCN bump.
	 */
	public void choiceMenuItem(String pType,String pCode,String pFormID,String pParams) throws LuiException, SQLException {
		changeSCN("ChoiceMenuItem");
		LuiAppElement el = null;
		if (forms.containsKey(pFormID)) {
			LuiAppForm frm=forms.get(pFormID);
			el = frm.findAndMute(pCode);
			if( el!=null ) {
				frm.setVal("CurrentNodeType","");
				frm.runAction(el.getCode());
			}
		}

	}

	/**
	 * pWorkID becomes the current form and, unless it is a MENU, takes its element values from
	 * pContextStr. pOpenWorkID then becomes current with row 0 and all its ITEM elements blanked,
	 * so the last branch taken decides the current form.
	 */
	public void setContext4Node(String pWorkID,String pContextStr,String pOpenWorkID) throws LuiException, SQLException {

		if( LuiString.is_not_null(pWorkID) ) {
		    setVal("FormID",pWorkID);
			if( forms.containsKey(pWorkID) ) {
               LuiAppForm frm=forms.get(pWorkID);
				if( !"MENU".equals(frm.getType()) ) {
					frm.setElementsValues(new LuiCollection_2(pContextStr));
				}
			}
		}

		if( LuiString.is_not_null(pOpenWorkID) && forms.containsKey(pOpenWorkID) ) {
		    LuiAppForm frm=forms.get(pOpenWorkID);
			if( !"MENU".equals(frm.getType()) ) {
				frm.setVal("CurrentRow","0");

				LuiCollection_2 EmptyContext = new LuiCollection_2("");
				for(String elcode : frm.elements.keySet()) {
					LuiAppElement el = frm.elements.get(elcode);
					if( el.getType().equals("ITEM") ) {
						EmptyContext.Add_Element(el.getCode(),"");
					}
				}
				setVal("FormID",pOpenWorkID);
				frm.setElementsValues(EmptyContext);
			}
		}

	}

	/**
	 * Closes, depth first, the child forms of pFormID whose ParentNode equals pNode or whose first
	 * word equals it. Grandchildren close before their parent, and the same node is matched at
	 * every level.
	 */
	public void collapseNodeForms(String pFormID,String pNode) throws LuiException, SQLException {
		for(String frmc : forms.keySet()) {
			LuiAppForm frm=forms.get(frmc);
			if( frm.getParentID().equals(pFormID) ) {
				String pn=LuiString.NVL(frm.getVal("ParentNode"),"");
				if( pn.equals(pNode) || LuiString.NVL(LuiString.Extract_Word(pn,1),"").equals(pNode) ) {
					collapseNodeForms(frmc,pNode);
					frm.close("","");
				}
			}
		}
	}

	/**
	 * The first level can be limited to children attached to a node. Deeper levels close every
	 * child, because the recursion passes true.
	 */
	public void collapseNodeForms2(String pFormID,boolean notCheckParentNode) throws LuiException, SQLException {
		for(String frmc : forms.keySet()) {
			LuiAppForm frm=forms.get(frmc);
			if( frm.getParentID().equals(pFormID) && (notCheckParentNode || LuiString.is_not_null(frm.getVal("ParentNode"))) ) {
				collapseNodeForms2(frmc,true);
				frm.close("","");
			}
		}
	}

	public void setUserProperty(String pWindowID,String pFormID,String pElement,String pProperty,String pValue) throws LuiException, SQLException {

		changeSCN("SetUserProperty");

		String frmID=pFormID;

		// Without a form ID, the window's master form is used; if several match, the last one in
		// map order wins.
		if ( LuiString.is_null(frmID) && LuiString.is_not_null(pWindowID) ) {
			for (String key : forms.keySet()) {
				if( forms.get(key).getVal("WindowID").equals(pWindowID) && forms.get(key).getVal("MasterForm").equals("Y") ) frmID=key;
			}
		}

		if ( LuiString.is_not_null(frmID) && LuiString.is_not_null(pProperty) ) {
			forms.get(frmID).changeVisualParam(pElement,pProperty,pValue);
		}

	}

	/**
	 * Saves one user visual preference. It updates the matching lui_t_user_pref row and inserts
	 * one only when nothing was updated and pIns is true. A configuration ID of "0" means none,
	 * and without an application user nothing is stored.
	 */
	public void setVisualParams(String pFormCode,String pConfigCode,String pElementCode,String pPropertyCode,String pUserCfgID,String pValue,boolean pIns) throws SQLException, LuiException {

		if( pUserCfgID.equals("0") ) pUserCfgID="";

		if( LuiString.is_null(getAppUser()) ) return;

		LuiDbConn lc = null;

		HashMap<String,String> binds = new HashMap<String,String>();

		binds.put("app_code",quoteSql(code));
		binds.put("user_name",quoteSql(getAppUser()));

		// Example: a null form code and element NAME bind form_code to "is null" and element_code
		// to "='NAME'", producing "... form_code is null ... element_code ='NAME'".
		if( LuiString.is_null(pFormCode) ) binds.put("form_code","is null");
		else binds.put("form_code","='"+quoteSql(pFormCode)+"'");

		if( LuiString.is_null(pConfigCode) ) binds.put("config_code","is null");
		else binds.put("config_code","='"+quoteSql(pConfigCode)+"'");

		if( LuiString.is_null(pElementCode) ) binds.put("element_code","is null");
		else binds.put("element_code","='"+quoteSql(pElementCode)+"'");

		binds.put("property_code",quoteSql(pPropertyCode));

		if( LuiString.is_null(pUserCfgID) ) binds.put("usrcfg_id","is null");
		else binds.put("usrcfg_id","='"+quoteSql(pUserCfgID)+"'");

		binds.put("value","='"+quoteSql(LuiString.NVL(pValue,""))+"'");

		String stmt = fillStmt(STMT4UPDATEUSRPREF,binds);

		try {

			lc = metaConnPool.GetFree(NLS.currentLang.locale, NLS.currentLang.code, code, getLuiSessionID(), getAppUser());

			if (lc.executeDML(stmt)==0 && pIns ) {

				HashMap<String,String> insBinds = new HashMap<String,String>();
				insBinds.put("user_name",quoteSql(getAppUser()));
				insBinds.put("app_code",quoteSql(code));

				// The insert binds use bare literals: 'x' or null.
				if( LuiString.is_null(pFormCode) ) insBinds.put("form_code","null");
				else insBinds.put("form_code","'"+quoteSql(pFormCode)+"'");

				if( LuiString.is_null(pConfigCode) ) insBinds.put("config_code","null");
				else insBinds.put("config_code","'"+quoteSql(pConfigCode)+"'");

				if( LuiString.is_null(pElementCode) ) insBinds.put("element_code","null");
				else insBinds.put("element_code","'"+quoteSql(pElementCode)+"'");

				insBinds.put("property_code",quoteSql(pPropertyCode));

				if( LuiString.is_null(pUserCfgID) ) insBinds.put("usrcfg_id","null");
				else insBinds.put("usrcfg_id","'"+quoteSql(pUserCfgID)+"'");

				insBinds.put("value","'"+quoteSql(LuiString.NVL(pValue,""))+"'");

				stmt = fillStmt(STMS4INSERTUSRPREF,insBinds);
				lc.executeDML(stmt);
			}

		} finally {
			metaConnPool.SetFree(lc);
		}

	}

	/**
	 * Doubles each single quote so the text can sit inside a quoted SQL literal: O'Hara becomes
	 * O''Hara. The argument must not be null.
	 */
	private static String quoteSql(String pText) {
		return pText.replace("'", "''");
	}

	/**
	 * Replaces each <name> with its bind, leaving placeholders with no bind as they are.
	 * quoteReplacement keeps $ and \ in values literal. Example: "code='<form_code>'" with
	 * form_code=EMP gives "code='EMP'".
	 */
	private static String fillStmt(String pTemplate, HashMap<String,String> pBinds) {
		Matcher m = Pattern.compile("<(\\w+)>").matcher(pTemplate);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = pBinds.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * An unknown code writes LUI-00031, and the current language is a no-op. A switch updates the
	 * language value and the CURRENT_LANG property, then reloads the templates.
	 */
	public void setCurrentLANG(String pLangCode) throws LuiException, SQLException {
		if( NLS.langList.containsKey(pLangCode) ) {

			if( getProperty("CURRENT_LANG").equals(pLangCode) ) {
				return;
			}

			NLS.setCurrentLang(pLangCode);
			setVal("NLScurrentLanguage",NLS.currentLang.code);
			setProperty("CURRENT_LANG",NLS.currentLang.code);

			loadTemplates();

		} else {

			msgWriter.write("LUI-00031",pLangCode);

		}
	}

	public void changes() throws LuiException, SQLException {
		for(String fc : forms.keySet()) {
			LuiAppForm frm=forms.get(fc);
			// Only running forms with pending changes are asked to report them.
			if( frm.changeFlag && frm.getVal("Status").equals("Run") ) frm.changes();
		}

	}

	/**
	 * Timer tick. On forms that are not trees, not in QBE mode, not busy and in an enabled window,
	 * it runs every active action whose role contains TIME and checks details after each one. The
	 * next tick is scheduled at 1000 ms, or 500 ms once any TIME500 role is seen; with no timed
	 * actions no tick is queued.
	 */
	public void interval() throws LuiException, SQLException {

		changeSCN("Interval");

		String Timer="";

		for(String fc : forms.keySet()) {
			LuiAppForm frm=forms.get(fc);
			if( frm.getType().equals("TREE") ) continue;
			if( !frm.getVal("Is_QBE_Mode").equals("Y") && LuiString.is_null(frm.getVal("CurrentAction")) ) {
				String win = frm.getVal("WindowID");
				if (windows.containsKey(win) && "Enable".equals(windows.get(win).getProperty("AbleStatus")) ) {
					for(int i=0;i<frm.elements.size();i++) {
						LuiAppElement el = frm.elSort(i);
						// The raw role decides whether the action counts for the timer; the
						// computed role and the active flag decide whether it runs now.
						if(el.getType().equals("ACTION") && LuiString.like(el.properties.get("ROLE").getNonCompValue(),"%TIME%")) {
							if ( LuiString.like(el.getProperty("ROLE"),"%TIME%") && el.isActionActive() ) {
								frm.runAction(el.getCode());
								checkDetails("");
							}
							if( LuiString.is_null(Timer) ) Timer="1000";
							if( LuiString.like(el.properties.get("ROLE").getNonCompValue(),"%TIME500%") ) Timer="500";
						}
					}
				}
			}
		}

		if ( LuiString.is_not_null(Timer) ) {
			LuiClCommandGroup XMLcg=commandWriter.addGroup("Timer");
			LuiClCommand XMLcmd = XMLcg.addCommand("Event");
			XMLcmd.addScaPar("EventCode","Interval");
			XMLcmd.addScaPar("MS",Timer);
		} else {
			setProperty("LUI Timer","");
		}

	}

	/**
	 * Form flags are reset only when the application's own flag is set.
	 */
	public void resetChangeFlag() {
		if( changeFlag ) {
			for (String pkey : properties.keySet()) {
				properties.get(pkey).changeFlag = false;
			}
			for (String frmc : forms.keySet()) {
				forms.get(frmc).resetChangeFlag();
			}
			changeFlag = false;
		}
	}

	public void close() {
		// Removes one form per pass and restarts the iteration, because removeForm changes the map
		// being iterated.
		while(forms.size()>0) {
			for (String frmc : forms.keySet()) {
				removeForm(frmc);
				break;
		   	}
		}
		if(luiSession!=null) {
			luiSession.endSession(true);
			luiSession=null;
		}

		// LUI$ is skipped, since it wraps the shared metadata pool.
		for (String c : userDbConnections.keySet()) {
			if( !"LUI$".equals(c) ) userDbConnections.get(c).disconnect();
   		}
		userDbConnections.clear();

		if (windows!=null) windows.clear();

	}


	@Override
	public int getCurrentSCN() {
		// A missing or non-numeric SCN reads as 0.
		if ( properties.containsKey("SCN") ) {
			try {
				return Integer.valueOf(getProperty("SCN"));
			} catch(Exception ex) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Records the event name and increments SCN, starting at 1. Unlike getCurrentSCN, a
	 * non-numeric stored SCN makes Integer.valueOf throw here.
	 */
	public void changeSCN(String pEvent) throws LuiException, SQLException {

		setVal("SCN name",pEvent);

		Integer SCN;    

		if ( properties.containsKey("SCN") ) {
			SCN=Integer.valueOf(getProperty("SCN"))+1;
		} else {
			SCN = 1;
		}

		setProperty("SCN",SCN.toString() );

	}

	@Override
	public String getGenesis() {
		return "Application:"+this.code+";";
	}

	@Override
	public LuiApplication getApplication() {
		return this;
	}

	@Override
	public LuiAppForm getForm() {
		if ( LuiString.is_not_null(getVal("FormID")) ) {
			return forms.get(getVal("FormID"));
		} else {
			return null;
		}
	}

	public String getDbUser() throws LuiException, SQLException {
		return getProperty("dbUser");
	}

	/**
	 * Falls back to dbUser, which the first user connection sets.
	 */
	public String getAppUser() throws LuiException, SQLException {
		if( properties.containsKey("AppUser") ) {
			return getProperty("AppUser");
		} else {
			return getDbUser();
		}
	}

	public String getWorkPlace() throws LuiException, SQLException {
		return getProperty("WorkPlace");
	}

	/**
	 * Returns Y without a query when access rights are off, when there is no user, for user LUI in
	 * any case, and for the application owner. Otherwise lui_f_get_effective_right decides; an SQL
	 * failure is reported through sqlError and gives N.
	 */
	public String getEffectiveRight(String pObjType,String pObj,String pRgh) throws LuiException, SQLException {

		if("N".equals(getProperty("ACCESS_RIGHT"))) return "Y";

		String pUser = getAppUser();
		String stmt = "";

		if( LuiString.is_null(pUser) ) return "Y";
		if( pUser.equalsIgnoreCase("LUI") ) return "Y";

		if( pUser.equals(owner) ) return "Y";

		if( pObj.equals("SD_B_MSG+LUI_L_LINKED_FILE.FILETYPE_NAME") ) { 
           String s = "here";
		}

		String retVal="N";
		LuiDbConn c = null;

		try {
			c = metaConnPool.GetFree(NLS.currentLang.locale,NLS.currentLang.code,this.code,getLuiSessionID(),getAppUser());
			stmt = "select lui_f_get_effective_right('"+quoteSql(LuiString.NVL(pObjType,""))+"','"+quoteSql(pObj)+"','"+quoteSql(LuiString.NVL(pRgh,""))+"','"+quoteSql(pUser)+"','"+quoteSql(this.code)+"')";
			retVal = c.getSelectResult(stmt);
		} catch (SQLException ex) {
			msgWriter.sqlError(c,ex,null,stmt);
			return retVal;
		} finally {
			if (c!=null) metaConnPool.SetFree(c);
		}

		return retVal;

	}

	public String getLuiSessionID() {
		if ( luiSession!=null ) {
			return(luiSession.id);
		} else {
			return null;
		}
	}

	/**
	 * Makes sure getTmpDir has run, so TmpDirURL holds a concrete URL rather than expression text.
	 */
	public String getTmpDirURL() throws LuiException,SQLException {
		if (properties.containsKey("TmpDirURL")) {
			if ( LuiString.is_null(properties.get("TmpDirURL").getCurrentValue()) ) getTmpDir();
			return(properties.get("TmpDirURL").getCurrentValue());
		} else {
			getTmpDir();
			if (properties.containsKey("TmpDirURL")) {
				return(properties.get("TmpDirURL").getCurrentValue());
			}
			else return("");
		}
	}

	/**
	 * Resolves the application directory from the constructor argument, the APP_FILES_PATH
	 * property or the LUI application property, writing LUI-00056 if none is set. It then appends
	 * a separator and the code folder. Example: /data/lui with code HR becomes /data/lui/ and then
	 * /data/lui/HR/. File.mkdir creates one level per call.
	 */
	public String getAppDir() throws LuiException,SQLException {

		String delimiter=System.getProperty("file.separator");

		if ( LuiString.is_null(AppFilePath) ) {

			if (LuiString.is_null(getProperty("APP_FILES_PATH"))) {

				LuiDbConn lc = null;

				try {
					lc = metaConnPool.GetFree(NLS.currentLang.locale,NLS.currentLang.code,this.code,getLuiSessionID(),getAppUser());
           			AppFilePath = lc.getSelectResult("select lui_f_get_application_property('LUI','APP_FILES_PATH')");
				} finally {
					metaConnPool.SetFree(lc);
				}

			} else {
				AppFilePath=getProperty("APP_FILES_PATH");
			}

			if ( LuiString.is_null(AppFilePath) ) {
           		msgWriter.write("LUI-00056");
			}

		}

		File dir= new File(AppFilePath);

		if( AppFilePath.charAt(AppFilePath.length()-1) != delimiter.charAt(0) ) AppFilePath=AppFilePath+delimiter;

		dir.mkdir();

		// The code folder is appended only if the path does not already end in it, so repeated
		// calls keep the same path.
		if ( !LuiString.like(AppFilePath,"%"+delimiter+code+delimiter) ) {
			if( AppFilePath.charAt(AppFilePath.length()-1) != delimiter.charAt(0) ) AppFilePath=AppFilePath+delimiter;
			AppFilePath=AppFilePath+code+delimiter;

			dir= new File(AppFilePath);
	  		dir.mkdir();
		}

		addProperty("AppFilePath",AppFilePath);

		return(AppFilePath);

 	}

	public String getTmpDir() throws LuiException,SQLException {

		// A missing session or AppUser writes LUI-00057 before the path is built.
		if ( luiSession==null || LuiString.is_null(getProperty("AppUser")) ) {
			msgWriter.write("LUI-00057","TmpDir");
		}

		if( LuiString.is_null(TmpFilePath) ) {

			String delimiter=System.getProperty("file.separator");

			TmpFilePath=AppFilePath;
	
			// Builds AppFilePath/<AppUser>/<session id>/, creating one level at a time because
			// mkdir does not create parents. LUI-00058 is written if the last level still does not
			// exist.
			TmpFilePath=TmpFilePath+getProperty("AppUser")+delimiter;
			File dir= new File(TmpFilePath);
			dir.mkdir();

			TmpFilePath=TmpFilePath+luiSession.id+delimiter;
			dir= new File(TmpFilePath);
			dir.mkdir();

			if( !dir.exists() ) msgWriter.write("LUI-00058","TmpFilePath");

			// Replaces the expression text the constructor stored with the concrete URL under
			// ApplicationURL.
			addProperty("TmpDirURL",getProperty("ApplicationURL")+"appfiles/"+code+"/"+getProperty("AppUser")+"/"+luiSession.id+"/");

		}

   		return(TmpFilePath);

	}

	/**
	 * Splits a command line into arguments the way a shell would. Blanks separate words, quotes
	 * group text, and a backslash escapes a backslash, a quote or a blank. Example: cp "a b" c\ d
	 * gives [cp, a b, c d]. A backslash before any other character is kept, and an unclosed quote
	 * or a trailing backslash writes LUI-00129 or LUI-00130.
	 */
	public LinkedList<String> parseCommandLine(String pCmdLine) throws LuiException {
		boolean aSpaces = true;
	    boolean aEscape = false;
	    char aWaitFor = 0;
		StringBuilder aSB = null;
		LinkedList<String> aParts = new LinkedList<String>();

		for (char c : pCmdLine.toCharArray()) {

			// The first non-blank character starts a new word buffer. Without this step, aSB would
			// still be null from the previous word.
			if (aSpaces) {

				switch (c) {
					case ' ':
					case '\n':
					case '\t':
						continue;
					default:
						aSpaces = false;
						aSB = new StringBuilder();
						break;
				}

			}

			if (aEscape) {

				switch (c) {

					case '\\':
					case '\'':
					case '\"':
					case ' ':
					case '\n':
					case '\t':
						aSB.append(c);
						break;
					default:
						aSB.append('\\').append(c);
						break;
				}

				aEscape = false;

			} else if (aWaitFor != 0) {

				// Inside quotes, only the same quote character ends the group; the other quote and
				// blanks are kept as text.
				if (c == '\\')
					aEscape = true;
				else if (c == aWaitFor)
					aWaitFor = 0;
				else
					aSB.append(c);

			} else {

				switch (c) {

					case ' ':
					case '\n':
					case '\t':
						aSpaces = true;
						aParts.add(aSB.toString());
						aSB = null;
						break;

					case '\'':
					case '\"':
						aWaitFor = c;
						break;

					case '\\':
						aEscape = true;
						break;

					default:
						aSB.append(c);
						break;

				}

			}

		}

		if (aWaitFor != 0) msgWriter.write("LUI-00129","("+pCmdLine+")");
		if (aEscape) msgWriter.write("LUI-00130","("+pCmdLine+")");
		// Adds the last word when the line does not end in a blank. An empty pair of quotes still
		// yields an empty argument.
		if ( !aSpaces ) aParts.add(aSB.toString());

		return aParts;

	}

	/**
	 * Runs an operating system command described by a HOST form. The form, keyed
	 * <command>.<config>, is reused or created; matching form-level PARAM elements take the call's
	 * parameters, and COMMAND_TEXT is recomputed and split with parseCommandLine. The process runs
	 * with output discarded and is waited for. The exit code is stored in RESULT_CODE and
	 * LastHostResultCode, and COMMAND_RESULT is stored and returned; I/O or interrupt failures
	 * write a message and return an empty string.
	 */
	public String HOST(String commandCode,String pParams) throws LuiException,SQLException {

		LuiCollection_2 colpar=new LuiCollection_2(pParams);
		String parentFormID=getVal("FormID");

		String config=LuiString.NVL(colpar.Get_Element("CONFIG"),"DEFAULT");

		int procRowNum = 0;
		int totRowNum = 0;

		LuiAppForm oscfrm;

		if( forms.containsKey(commandCode+"."+config) ) {
			oscfrm=forms.get(commandCode+"."+config);
			oscfrm.reloadForm();
		} else {

			oscfrm = addForm(commandCode+"."+config,commandCode,"HOST");
			oscfrm.setProperty("ConfigCode",config);

			oscfrm.setVal("ParentFormID",parentFormID);
			oscfrm.setProperty("FormID",commandCode+"."+config);

			oscfrm.load(oscfrm.getProperty("MetadataApp"), pParams);

			oscfrm.setProperty("HEADER",oscfrm.getProperty("ConfigName"));

			oscfrm.elSort(0);

		}

		if (oscfrm.properties.containsKey("Variables")) oscfrm.properties.remove("Variables");

		String Variables = "";
		LuiAppElement vel;
		String V="";

		for (String parCode : colpar.keySet()) {

			if( oscfrm.elements.containsKey(parCode) ) {
				vel = oscfrm.elements.get(parCode);
				if( vel.getParent().equals("Form") ) {
					if( vel.getType().equals("PARAM") ) {
						V = colpar.Get_Element(parCode);
						vel.properties.get("Value").startedValue = V;
						// A value containing {...} is left for recalculation. Any other value is
						// fixed as the current value with recalculation cleared.
						if( LuiString.like(V,"%{%}%") ) {
							vel.properties.get("Value").recalculate = true;
						} else {
							vel.properties.get("Value").currentValue = V;
							vel.properties.get("Value").recalculate = null;
						}

						// Variable parameters are formatted with COMMAND_VARIABLE_FORMAT and
						// appended, space-separated, to the Variables property.
						if( vel.getProperty("isVariable").equals("Y") ) {
							vel.addProperty("FormattedValue",oscfrm.getProperty("COMMAND_VARIABLE_FORMAT"));
							Variables=Variables+" "+vel.getProperty("FormattedValue");
						}

					}
				}
			}
		}

		oscfrm.addProperty("Variables",Variables);

		String cmd = oscfrm.getProperty("COMMAND_WRKDIR");
		File wrkdir = (cmd != null && !cmd.isEmpty()) ? new File(cmd) : null;

		// Clears the cached COMMAND_TEXT so it is computed again from the new parameter values.
		oscfrm.properties.get("COMMAND_TEXT").clearCompVal();

		// Debug logging runs unless the parameters contain LUI$LOG:N;. The command text is
		// computed with decr false and cleared again, so the text actually run is computed afresh
		// below.
		if ( pParams.indexOf("LUI$LOG:N;")<0 && "Y".equals(properties.get("DEBUG_MODE").currentValue) ) {
			decr = false;
			cmd = oscfrm.getProperty("COMMAND_TEXT");
			decr = true;
			oscfrm.properties.get("COMMAND_TEXT").clearCompVal();

			LuiCollection_2 allpar =new LuiCollection_2("");
			for(int i=0;i<oscfrm.elements.size();i++) {
				vel=oscfrm.elSort(i);
				allpar.Add_Element(vel.getCode(),vel.getValue());
			}

			if ( LuiString.is_not_null(oscfrm.getVal("ParentFormID")) && forms.containsKey(oscfrm.getVal("ParentFormID")) ) {
				procRowNum=Integer.valueOf(LuiString.NVL(forms.get(oscfrm.getVal("ParentFormID")).getProperty("ProcessingRowNumber"),"0"));
				totRowNum=Integer.valueOf(LuiString.NVL(forms.get(oscfrm.getVal("ParentFormID")).getProperty("TotalRowNumber"),"0"));
			}

			// In a row loop of the parent form, only the first ten rows and the last row are
			// logged. With 500 rows, rows 0 to 9 and 500 are logged.
			if( procRowNum<10 || procRowNum==totRowNum ) {
               log.addRecord("ACTION",NLS.NLS("RUS:Выполнение команды ОС;ENG:Execute OS command;")+" "+commandCode,
						   			  NLS.NLS("RUS:Входные параметры;ENG:Input paremeters;")+":\n"+allpar.toString().replace(";","\n")+
						   			  NLS.NLS("RUS:Полный текст команды;ENG:Input paremeters;")+":\n"+cmd,
								   			  oscfrm.getFormID());
           }

		}

		cmd = oscfrm.getProperty("COMMAND_TEXT");

		try {
			String[] aCmd = parseCommandLine(cmd).toArray(new String[0]);
			Process p = new ProcessBuilder(aCmd).directory(wrkdir).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();

			int rc = p.waitFor();
			oscfrm.addProperty("RESULT_CODE", String.valueOf(rc));

			// Сохранение результатов выполнения команды ОС
			setProperty("LastHostResultCode",String.valueOf(rc));
			cmd=oscfrm.getProperty("COMMAND_RESULT");
			setProperty("LastHostResult",cmd);

			return cmd;

		} catch (final IOException ex) {
			msgWriter.write("LUI-00058",commandCode, cmd,ex.getMessage());
		} catch (InterruptedException ex) {
			msgWriter.write("LUI-00059",commandCode, cmd,ex.getMessage());
		}

		return "";

}

	public LuiSeance getSeance() {
		return(luiSeance);
	}

	public LuiSession getSession() {
		return(luiSession);
	}

   /**
    * Searches every seance of the server for the application whose session has this ID; returns
    * null when none matches.
    */
   public LuiApplication getAppBySessionID(String pSessionID) {

	   LuiSrv selveRen = getSeance().getServer();

	   for (LuiSeance seance : selveRen.getSeances()) {
		   LuiApplication lapp = seance.getApplication();
		   if (lapp!=null) {
			   LuiSession lses = lapp.getSession();
			   if ( lses!=null && lses.id.equals(pSessionID) ) return(lapp);
		   }
	   }

	   return(null);

   }

   /**
    * Does nothing when messaging is off for this seance. Otherwise it delivers to the target
    * session's application.
    */
   public void sendMsg2Session(String pSessionID,String pMsgType, String pMsgText) {

   	if( !luiSeance.getMessaging() ) return;

   	LuiApplication app = getAppBySessionID(pSessionID);

	if( app!=null ) app.show_message(this, pMsgType, pMsgText);

   }

   public void show_message(LuiApplication pAppFrom, String pMsgType,String pMsgText) {

   	try {

   		if( !luiSeance.getMessaging() ) pAppFrom.msgWriter.write("LUI-00100",getSession().id);

		switch( pMsgType ) {
			case "I":
				luiSeance.msgWriterSecondary.write("LUI-00101",pMsgText);
				break;
			case "W":
				luiSeance.msgWriterSecondary.write("LUI-00102",pMsgText);
				break;
			case "E":
				luiSeance.msgWriterSecondary.write("LUI-00103",pMsgText);
				break;
			default:
				luiSeance.msgWriterSecondary.write("LUI-00101",pMsgText);
		}

		luiSeance.msgWriterSecondary.msgs2commands(luiSeance.commandWriterSecondary);

		luiSeance.commandWriterSecondary.flush();

   	} catch (Exception e) {
	}

   }

   /**
    * Path forms: P is form property P of the current form, E.P is property P of element E on the
    * current form, and F.E.P names the form as well. An element part of Form means the form's own
    * properties. Any missing part or object gives null.
    */
   public LuiAppProp findProperty(String pPath) throws LuiException, SQLException{

   	String frmID,elcode,pcode;

   	if ( pPath.indexOf(".") < 0)  {
   		frmID=getProperty("FormID");
   		elcode="Form";
   		pcode=pPath;
   	} else {
	   	frmID=LuiString.Extract_Word(pPath,1,".");
   		elcode=LuiString.Extract_Word(pPath,2,".");
   		pcode=LuiString.Extract_Word(pPath,3,".");
   		if(LuiString.is_null(pcode)){
   			pcode=elcode;
   			elcode=frmID;
   			frmID=getProperty("FormID");
		}
   	}

   	if( LuiString.is_null(frmID) || LuiString.is_null(elcode) || LuiString.is_null(pcode) ) return null;

   	if( !forms.containsKey(frmID) ) return null;

   	LuiAppForm frm=forms.get(frmID);

   	if( "Form".equals(elcode) ) {
   		if( !frm.properties.containsKey(pcode) ) return null;
   		return frm.properties.get(pcode);
   	}

   	if( !frm.elements.containsKey(elcode) ) return null;

   	LuiAppElement el=frm.elements.get(elcode);

   	if( !el.properties.containsKey(pcode) ) return null;

   	return el.properties.get(pcode);

	 }


   public String getTableAndAliasFromQueryEditor(String pQuery, String pCursor) {

   	int i;

        try {
    	// A non-numeric cursor position counts as 0.
    	i = Integer.valueOf(pCursor);
        } catch (Exception ex) {
    	i = 0;
        }

   	return LuiString.GetTableAndAliasFromCursor(pQuery,i);

   }

   /**
    * Derives the table under the cursor from the element's Value and StartCursor and lists its
    * columns. Otherwise it returns one placeholder row with empty fields, so the caller always
    * gets a JSON array with the expected keys.
    */
   public String getColumnsFromDTDBC2JSON4Field(String pFormID,String pElCode) throws LuiException, SQLException {

   	if ( forms.containsKey(pFormID) ) {

   		LuiAppForm frm=forms.get(pFormID);

   		if ( frm.elements.containsKey(pElCode) ) {

   			LuiAppElement el=frm.elements.get(pElCode);

   			if ( el.properties.containsKey("Value") &&  el.properties.containsKey("StartCursor") ) {

   				String table = getTableAndAliasFromQueryEditor(el.getProperty("Value"), el.getProperty("StartCursor"));

   				if ( LuiString.is_not_null(table) ) return getColumnsFromDTDBC2JSON(table);

   			}

   		}

   	}

       String retval = "[";

       retval += "{";
       retval += "\"CONN\":\"\",";
       retval += "\"SCHEMA\":\"\",";
       retval += "\"NAME\":\"\",";
       retval += "\"DATA_TYPE\":\"\",";
       retval += "\"CMNT\":\"\",";
       retval += "\"PK\":\"\",";
       retval += "\"NULLABLE\":\"\"";
       retval += "}";

       retval += "]";

       return retval;

   }

   /**
    * Lists tables over the connections registered in lui_t_dtdbc for EditAppCode, or only LUI$
    * when there are none. Connections not open in userDbConnections are skipped. Each row is
    * tagged with its connection code, and an empty result becomes one placeholder row with empty
    * fields.
    */
   public String getTablesFromDTDBC2JSON() throws LuiException {

   	String retval = "";

   	LuiCollection_2 dtdbcCol = null;

   	LuiAppConn ac = null;

   	LuiDbConn mlc = null;
   	LuiDbConn lc = null;

   	String stmt = "";

   	LuiCollection_2 tabDescr = null;
   	ArrayList<LuiCollection_2> tabsDescr = null;

   	try {

   		mlc = metaConnPool.GetFree(NLS.currentLang.locale,NLS.currentLang.code,this.code,getLuiSessionID(),getAppUser());

   		dtdbcCol = mlc.getSelectAllRowsTwoColsValMap("select code,name from lui_t_dtdbc where app_code='"+getProperty("EditAppCode")+"'");

   		if( dtdbcCol == null ) dtdbcCol = new LuiCollection_2("LUI$:;");

   		for (String dtdbc : dtdbcCol.keySet()) {

   			ac = null;
   			lc = null;

   			tabsDescr = null;

   			if( !userDbConnections.containsKey(dtdbc) ) continue;

   			ac = userDbConnections.get(dtdbc);

   			try {

   				// In session mode C a connection is borrowed from the pool and returned in the
   				// finally block. Otherwise the connection's current session is used and not
   				// released.
   				if ( ac.getSessionMode()=='C' ) lc = ac.connPool.GetFree(NLS.currentLang.locale,NLS.currentLang.code,this.code,getLuiSessionID(),getAppUser());
   				else lc = ac.currentConnection;

   				if (lc==null) continue;

   				// The table query comes from the connection, so each database vendor supplies its
   				// own; without one, the connection is skipped.
   				stmt=lc.getQuery4Table();

   				if( LuiString.is_null(stmt) ) continue;

   				tabsDescr=lc.getSelectAllRowsValMap(stmt);

   				if( tabsDescr==null ) continue;

   				for(int i=0;i<tabsDescr.size();i++) {

   					tabDescr = tabsDescr.get(i);

   					tabDescr.Add_Element("CONN",dtdbc);

   					// Rows from every connection are joined with commas and wrapped in brackets
   					// once at the end.
   					if( LuiString.is_not_null(retval) ) retval += ",";

   					retval += tabDescr.ToJSON();

   				}

   			} catch (Exception e) {
   			} finally {
   				if (ac!=null && ac.getSessionMode()=='C') {
   					try {
   						ac.connPool.SetFree(lc);
   					} catch (Exception ex) {
   					}
   				}
   			}

   		}

   	} catch (Exception e) {
   	} finally {
   		if (mlc!=null) {
   			try {
   				metaConnPool.SetFree(mlc);
   			} catch (Exception ex) {
   			}
   		}
   	}

   	if ( LuiString.is_null(retval) ) {

   		retval += "[";

   		retval += "{";
   		retval += "\"CONN\":\"\",";
   		retval += "\"SCHEMA\":\"\",";
   		retval += "\"TABLE_NAME\":\"\",";
   		retval += "\"TABLE_TYPE\":\"\",";
   		retval += "\"COMMENTS\":\"\"";
   		retval += "}";

   		retval += "]";

   	} else {
   		retval = "["+retval+"]";
   	}


   	return retval;

   }

   /**
    * Same walk as getTablesFromDTDBC2JSON, but it lists the columns of pTable and maps each
    * database type to a LUI data type. An application-specific row of lui_t_data_convert is tried
    * first, then the LUI one, and CHAR is the fallback.
    */
   public String getColumnsFromDTDBC2JSON(String pTable) throws LuiException {

   	// Orders the default mapping for the database type first, so the first result is the default.
   	String STMT4TYPE="select dc.lui_datatype from lui_t_data_convert dc where dc.dbms_type='<dbms_type>' and dc.app_code='<app_code>' and dc.dbms_datatype='<dbms_datatype>' order by dc.is_default4dbms2lui desc";

   	String retval = "";

   	String dt="";
   	String ldt="";

   	LuiCollection_2 dtdbcCol = null;
   	LuiAppConn ac = null;
   	LuiDbConn mlc = null;
   	LuiDbConn lc = null;

   	LuiCollection_2 colDescr = null;
   	ArrayList<LuiCollection_2> colsDescr = null;

   	String stmt = "";

   	try {

   		mlc = metaConnPool.GetFree(NLS.currentLang.locale,NLS.currentLang.code,this.code,getLuiSessionID(),getAppUser());

   		dtdbcCol = mlc.getSelectAllRowsTwoColsValMap("select code,name from lui_t_dtdbc where app_code='"+getProperty("EditAppCode")+"'");

   		if( dtdbcCol == null ) dtdbcCol = new LuiCollection_2("LUI$:;");

   		for (String dtdbc : dtdbcCol.keySet()) {

   			ac = null;
   			lc = null;

   			colsDescr = null;

   			if( !userDbConnections.containsKey(dtdbc) ) continue;

   			ac = userDbConnections.get(dtdbc);

   			try {

   				if ( ac.getSessionMode()=='C' ) lc = ac.connPool.GetFree(NLS.currentLang.locale,NLS.currentLang.code,this.code,getLuiSessionID(),getAppUser());
   				else lc = ac.currentConnection;

   				if (lc==null) continue;

   				stmt=lc.getQuery4Column(pTable);

   				if( LuiString.is_null(stmt) ) continue;

   				colsDescr=lc.getSelectAllRowsValMap(stmt);

   				if( colsDescr==null ) continue;

   				for(int i=0;i<colsDescr.size();i++) {

   					colDescr = colsDescr.get(i);

   					dt=colDescr.Get_Element("DATA_TYPE");

   					ldt = null;
   					// The conversion rows are read through the metadata connection mlc, not the
   					// user connection being listed.
   					ldt = mlc.getSelectResult(STMT4TYPE.replace("<app_code>",getProperty("EditAppCode")).replace("<dbms_type>",lc.getDBvendor()).replace("<dbms_datatype>",dt),1);
   					if( LuiString.is_null(ldt) ) ldt = mlc.getSelectResult(STMT4TYPE.replace("<app_code>","LUI").replace("<dbms_type>",lc.getDBvendor()).replace("<dbms_datatype>",dt),1);

   					if( LuiString.is_null(ldt) ) ldt = "CHAR";

   					colDescr.Add_Element("CONN",dtdbc);
   					colDescr.Add_Element("LUI_DATA_TYPE",ldt);

   					if( LuiString.is_not_null(retval) ) retval += ",";

   					retval += colDescr.ToJSON();

   				}

   			} catch (Exception e) {
   			} finally {
   				if (ac!=null && ac.getSessionMode()=='C') {
   					try {
   						ac.connPool.SetFree(lc);
   					} catch (Exception ex) {
   					}
   				}
   			}

   		}

   	} catch (Exception e) {
   	} finally {
   		if (mlc!=null) {
   			try {
   				metaConnPool.SetFree(mlc);
   			} catch (Exception ex) {
   			}
   		}
   	}

   	if ( LuiString.is_null(retval) ) {

   		retval += "[";

   		retval += "{";
   		retval += "\"CONN\":\"\",";
   		retval += "\"SCHEMA\":\"\",";
   		retval += "\"NAME\":\"\",";
   		retval += "\"DATA_TYPE\":\"\",";
   		retval += "\"CMNT\":\"\",";
   		retval += "\"PK\":\"\",";
   		retval += "\"NULLABLE\":\"\"";
   		retval += "}";

   		retval += "]";

   	} else {
   		retval = "["+retval+"]";
   	}


   	return retval;

   }

	/**
	 * Gson quotes the text and escapes it as a JSON string: a"b becomes "a\"b".
	 */
	public String str2JSON(String s) {
		return gson.toJson(s);
	}

	/**
	 * Counts the CloseForm commands queued in every command group not yet sent.
	 */
	public int countCloseForm() {
		int rc = 0;

		for(int g=0;g<commandWriter.commandGroupList.size();g++) {
			for(int c=0;c<commandWriter.commandGroupList.get(g).commandList.size();c++) {
				if( commandWriter.commandGroupList.get(g).commandList.get(c).name.equals("CloseForm") ) rc++;
			}
		}

		return rc;
	}

}
