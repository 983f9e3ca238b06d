package selveren;

import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import CalroZo.LuiException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class LuiParser {


	public static final String OPENINGBRASKET	="{";
	public static final String CLOSINGBRASKET	="}";



	/**
	 * Braces returned by plugins are swapped for these single-character marks so the scan in comp
	 * does not parse them again. reMask puts the braces back at the end.
	 */
	public static final String MASKOPENINGBRASKET=new String(new byte[]{1},Charset.forName("UTF8"));
	public static final String MASKCLOSINGBRASKET=new String(new byte[]{2},Charset.forName("UTF8"));

	public static final String HARDMASKOPENINGBRASKET=new String(new byte[]{3},Charset.forName("UTF8"));   //Жесткие маски на время выполнения парсинга
	public static final String HARDMASKCLOSINGBRASKET=new String(new byte[]{4},Charset.forName("UTF8"));



	public final HashMap<String,LuiPlugin> plugins=new HashMap<String,LuiPlugin>();
	private LuiApplication application;

	/**
	 * Apps other than LUI first load their own plugins from lui_t_plugin, taking only
	 * non-interactive ones when there is no Lui seance. Standard plugins are then added under the
	 * same seance rule, skipping codes already loaded, so the app's plugin wins. Failures go to
	 * msgWriter and do not abort construction.
	 */
	public LuiParser(LuiApplication pApp,HashMap<String,Class> pStdPluginClasses,HashMap<String,String> pStdPluginIsInter) throws LuiException{
		application=pApp;
		if (!application.code.equals("LUI")) {
			LuiDbConn conntmp=null;
			try {
				conntmp=application.metaConnPool.GetFree(application.NLS.currentLang.locale,application.NLS.currentLang.code,application.code, application.getLuiSessionID(),application.getAppUser());
				String stmt="select code,filename,classname from lui_t_plugin where app_code='"+escapeLiteral(application.code)+"'";
				if (application.luiSeance==null) {stmt=stmt+" and is_interactive='N'";}
				ArrayList<ArrayList<String>> plist=conntmp.getSelectAllRowsValList(stmt);
				if (plist!=null) {
					for (int i=0;i<plist.size();i++) {this.addPlugin(plist.get(i).get(0),plist.get(i).get(1),plist.get(i).get(2));}
				}
				application.metaConnPool.SetFree(conntmp);
				conntmp=null;
			} catch (Exception ex) {application.msgWriter.write("LUI-00018", application.code,ex.getLocalizedMessage());}
			finally {
				try {application.metaConnPool.SetFree(conntmp);} catch (SQLException e) {}
			}
		}
		for (String plugCode:pStdPluginClasses.keySet()) {
			if (application.luiSeance==null && pStdPluginIsInter.get(plugCode).equals("Y")) {continue;}	// Пропускаем интерактивные плагины если Lui-сеанса нет
			if (plugins.containsKey(plugCode)) {continue;}	// Если такой плагин уже подключен (приоритет у плагина, описанного на форме приложения)
			try {
				LuiPlugin  plugin=(LuiPlugin) pStdPluginClasses.get(plugCode).newInstance();
				plugin.setContext(pApp);
				plugins.put(plugCode, plugin);
			} catch (InstantiationException e) {
				application.msgWriter.write("LUI-00017", plugCode,e.getLocalizedMessage());
			} catch (IllegalAccessException e) {
				application.msgWriter.write("LUI-00017", plugCode,e.getLocalizedMessage());
			} catch (Exception e) {
				application.msgWriter.write("LUI-00017", plugCode,e.getLocalizedMessage());
			}

		}
	}

	public void addPlugin(String pPlugCode,String pFileName,String pClassName) throws LuiException{
		try {
			File f = new File(pFileName);
			URL url; 
			url = f.toURI().toURL(); 

			// Each plugin file gets its own class loader built from the file path.
			URLClassLoader classLoader = new URLClassLoader(new URL[] { url });
			LuiPlugin  plugin=(LuiPlugin) classLoader.loadClass(pClassName).newInstance();
			plugin.setContext(application);
			plugins.put(pPlugCode, plugin);
		} catch (MalformedURLException ex) {application.msgWriter.write("LUI-00017",pPlugCode,ex.getLocalizedMessage());
		} catch (ClassNotFoundException ex) {
			application.msgWriter.write("LUI-00017",pPlugCode,ex.getLocalizedMessage());
		} catch (InstantiationException ex) {
			application.msgWriter.write("LUI-00017",pPlugCode,ex.getLocalizedMessage());
		} catch (IllegalAccessException ex) {
			application.msgWriter.write("LUI-00017",pPlugCode,ex.getLocalizedMessage());
		}
	}

	private static String escapeLiteral(String pValue) {
		return pValue==null?null:pValue.replace("'", "''");
	}

	public static String mask(String Str) {
		if (Str==null) {return null;}
		else {
			if (Str.equals("")) {return Str;}
			else {return Str.replace(OPENINGBRASKET, MASKOPENINGBRASKET).replace(CLOSINGBRASKET, MASKCLOSINGBRASKET);}
		}
	}



	public static String reMask(String Str) {
		if (Str==null) {return null;}
		else {
			return Str.replace(MASKOPENINGBRASKET,OPENINGBRASKET).replace(MASKCLOSINGBRASKET, CLOSINGBRASKET);
		}
	}


	/**
	 * Splits the text into blocks headed by "\n\n<plugin>:" and runs them in text order. The last
	 * header is found, everything before it is executed first by recursion, and then its body goes
	 * to that plugin.
	 */
	public void execute(String RawString,LuiAppProp pProp) throws LuiException,SQLException {
		// 1 находим последний исполняемый плагин - обрабатываем остальные строки, а его - извлекаем из строки и передаем в процессор
		if (RawString==null) {return;}
		if (RawString.equals("")) {return;}
		int ddPos;
		int MaxddPos=-1;
		String langCode=null;

		for (String plugKey:plugins.keySet()) {
			// Prefixing "\n\n" lets a header at the very start match, and the found index equals
			// the header's index in RawString. E.g. "SQL:a\n\nJS:b" gives 7 for JS, so "SQL:a\n\n"
			// runs first and JS receives "b".
			ddPos=("\n\n"+RawString).lastIndexOf("\n\n"+plugKey+":");
			if (ddPos>MaxddPos) {MaxddPos=ddPos;langCode=plugKey;}
		}
		if (langCode==null) {application.msgWriter.write("LUI-00021", pProp.getGenesis());}
		else {
			this.execute(RawString.substring(0,MaxddPos),pProp);
			plugins.get(langCode).execute(LuiString.RTrim(RawString.substring(MaxddPos+langCode.length()+1), "\n"),pProp);

		}
	}



	public String compute(String pRawString,LuiAppProp pProp) throws LuiException,SQLException {
		return comp(pRawString,pProp,false);
	}


	/**
	 * Each {key:...} whose key names a plugin is replaced by that plugin's result; in find-only
	 * mode it is just passed to findDependency. Braces without a pair are masked. Constructs with
	 * no colon after the first character, or with an unknown key, are skipped by raising N. After
	 * a replacement N goes back to 1 to rescan the changed string.
	 */
	public String comp(String pRawString,LuiAppProp pProp,boolean pFindOnly) throws LuiException,SQLException {
		/*
		 * алгоритм вычисления значения свойства
		 * 1) разбираемое значение состоиn из сегментов: фрагменты текста и управляющие конструкции в {}. Все вложенные {} игнорируем.
		 * 2) в строке значения ищем фрагменты, имеющие вид { XXXX:YYYYY },  то есть внутри скобок двоеточие, однозначно отличающее управляющие скобки от {} как вида текста
		 * встретив {, ищем ближайшую парную }
		 * парсер найден ключ, поиск производим по имени парсера
		 * 3) обработка ведется согласно  строке XXXXX соответствующим парсером
		 * 4) найденную подстроку и все что в скобках помечаем ** **, обрабатываем соответсвующим парсером  результатом заменяем часть аналогичную **
		 *
		 */

		/*
		 * алгоритм поиска свойства, от которого зависит значение:
		 * разбираемое значение состоиn из сегментов: фрагменты текста и управляющие конструкции в {}. Все вложенные {} игнорируем.
		 * в строке значения ищем фрагменты, имеющие вид { XXXX:YYYYY },  то есть внутри скобок двоеточие, однозначно отличающее управляющие скобки от {} как вида текста
		 * встретив {, ищем ближайшую парную }
		 * парсер найден ключ, поиск производим по имени парсера
		 * 3) обработка ведется в соответствии с плагинами. Если плагин определяет зависимость свойства, то свойство передается на парсинг без дальнейшего разбора и в зависимость добавляется свойство
		 * вынесенное в RENOVATION
		 *
		 */

		String RetVal=pRawString;
		String PStr;
		String Dynamic;//строка в рамках управляющей конструкции {}
		int N=1;
		int B;
		int E;
		int L;
		String plugKey;
		//Ищем в строки зависимого свойства элементы { }
		while ((!"".equals(RetVal))&&((B=LuiString.InStr(RetVal,OPENINGBRASKET,0,-N))!=-1)) {
			if ((E=LuiString.Pair(RetVal,OPENINGBRASKET,CLOSINGBRASKET,B))==-1) {RetVal=RetVal.substring(0,B)+mask(OPENINGBRASKET)+RetVal.substring(B+1);}
			else
			{
				Dynamic=RetVal.substring(B+OPENINGBRASKET.length(),E);
				if ((L=Dynamic.indexOf(":"))>0) {
					plugKey=Dynamic.substring(0,L);
					if (plugins.containsKey(plugKey)) {
						if (pFindOnly) {//ищем только зависимость 
							plugins.get(plugKey).findDependency(Dynamic.substring(plugKey.length()+1),pProp);// передаем Dynamic за вычетом основного тега
							N++;
						}
						else {
							PStr=mask(plugins.get(plugKey).compute(Dynamic.substring(plugKey.length()+1),pProp));
							// A null result keeps the construct as masked literal text.
							if (PStr==null) {PStr=mask(OPENINGBRASKET+Dynamic+CLOSINGBRASKET);}
							// The construct is first replaced by the placeholder "{ * }" so
							// Inplant can quote the value for the plugin construct that encloses
							// it.
							if (plugins.get(plugKey).needRunImplant()) {RetVal=Inplant(RetVal.substring(0,B)
									+OPENINGBRASKET+" * "+CLOSINGBRASKET+RetVal.substring(E+CLOSINGBRASKET.length()),
									" * ",PStr,plugins);}
							else {RetVal=RetVal.substring(0,B)+PStr+RetVal.substring(E+CLOSINGBRASKET.length());}
							N=1;
						}
					} else {N++;}
				} else 	{N++;}
			}
		}return reMask(RetVal);
	}


	/**
	 * Resets is_depends so that only this pass's plugins can set it. A depending RENOVATION
	 * property makes its owner element's Value read {Property:RENOVATION} with recalculate off.
	 * The owner must be a LuiAppElement.
	 */
	public void findDependency(String pRawString,LuiAppProp pProp) throws LuiException,SQLException {
		pProp.is_depends=false;
		if (LuiString.is_not_null(pRawString)) comp(pRawString,pProp,true);
		// если свойство зависимое, то создаем зависимость от ренньовации
		// только если свойство самостоятельно выводит значения
		if (pProp.code.equals("RENOVATION") && pProp.is_depends ) {
			LuiAppElement el=(LuiAppElement)pProp.ownerObj;
			if (el.properties.containsKey("Value")) {
				LuiAppProp p=el.properties.get("Value");
				pProp.setDepend(p);
				p.startedValue=OPENINGBRASKET+"Property:RENOVATION"+CLOSINGBRASKET;
				p.recalculate=false;
			}
		}
	}



	/**
	 * Walks back from the placeholder counting braces. Each time the open count exceeds j, an
	 * enclosing '{' has been reached and its key is checked; an unknown key raises j to look
	 * further out. E.g. in "{SQL:select { * } from t}", if SQL is found as a plugin, quoteMask
	 * receives "SQL:select ".
	 */
	public static String Inplant(String Str,String ParCode,String ParValue,HashMap<String,LuiPlugin> plugins) {
		//ParCode - вставляемый текстовый фрагмент
		//ParValue - строка сути
		//Str - строка содержащая выражение
		//ищем ближайшую охватывающую конструкцию известного плагина:
		//если найдена - значение вставляется через его quoteMask, иначе без изменений

		if (Str==null) {return "";}
		int P=Str.indexOf(OPENINGBRASKET+ParCode+CLOSINGBRASKET);
		int M=0;
		int j=0;

		int BegStr=0;
		String PName="";
		if (P>-1) {

			for (int i=P-1;i>=0;i--) {

				switch (Str.substring(i, i+1)) {
				case OPENINGBRASKET : M++;break;
				case CLOSINGBRASKET : M--;break;}
				if (M>j) {
					PName=LuiString.Extract_Word(Str.substring(i+1), 1, "{:");
					if (plugins.containsKey(PName)) {BegStr=i+1;break;} else {j++;}
				}
			}
			// With no enclosing plugin found, the word before the first ':' of the whole string is
			// tried.
			if (M==j) {PName=LuiString.Extract_Word(Str,  1, ":");}
			if (plugins.containsKey(PName)) {return Str.replace(OPENINGBRASKET+ParCode+CLOSINGBRASKET, plugins.get(PName).quoteMask(Str.substring(BegStr, P),ParValue));}
			else {return Str.replace(OPENINGBRASKET+ParCode+CLOSINGBRASKET, ParValue);}
		} else {return Str;}

	}




}
