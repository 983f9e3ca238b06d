/*
 * Runs one client session on its own thread: the constructor ties an event reader and a command
 * writer to the channel. run() then loops, reading a batch of events and passing each one through
 * clEventHandler to the LuiApplication built by an Open event. After each batch it prunes the
 * queued commands, applies form and window commands to the application state and flushes the
 * commands to the client. The loop, the handlers and the error methods share ev, openMode, appSys,
 * lastLuiException and the writer's commandGroupList. The session ends when mShutdown is set by a
 * read error LUI-00001, a LogOff command, a closed database session, a failed flush, preStop or
 * stop.
 */
package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;
import LuiDbInterface.LuiDbConnPool;

import CalroZo.LuiException;
import CalroZo.LuiMsgWriter;

import GalveRex.GalveRex_2;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.script.ScriptException;

public	class	LuiSeance	implements	Runnable
{
/**
 * The event being handled; run sets it before calling clEventHandler, which takes no parameters
 * and reads it from here.
 */
private LuiClEvent	ev;
/**
 * True when the batch stopped at an Open event; run then skips changes() and remFrmWinApp and
 * applies only window enable and disable commands.
 */
private	boolean	openMode		=		false;
private	final	EventChannel	mChannel;
/**
 * Secondary channel, created at most once by createSecondaryChannel and null until then.
 */
private	EventChannel	sChannel;
/**
 * Atomic because preStop and stop may set it from another thread while run keeps reading it.
 */
private	final	AtomicBoolean	mShutdown		=		new	AtomicBoolean(false);
private	final	LuiMsgWriter	msgWriter;
private	final	LuiClEventReader		eventReader;
private	final	LuiClCommandWriter		commandWriter;
protected	LuiMsgWriter	msgWriterSecondary;
protected	LuiClCommandWriter		commandWriterSecondary;
private	final	GalveRex_2	NLS;
private	LuiApplication		appSys;
private	final	LuiDbConnPoolArray	connPoolArray;
private	final	LuiDbConnPool	metaConnPool;
private	final HashMap <String,LuiAppForm>	formTemplates;
private	final	HashMap<String,Class>	stdPluginClasses;
private	final HashMap<String,String>	stdPluginIsInter;
private	final	LuiCollection_2	commonForms;
private	final	LuiDataConverter		LuiDatConv;
public	LuiProcTimer	procTimer;
public	Thread	thread;
/**
 * Shared by every seance, so each gets a distinct id; the first one created gets 1.
 */
private	static	final	AtomicLong	stSeanceCounter	=	new	AtomicLong(0);
private	final	long	mSeanceId;
private	String	AppFilePath;
private	final	LuiSrv	mOwnerServer;
/**
 * Used by LuiExceptionHandle to skip showing an error whose text repeats the previous one; cleared
 * before each flush so a repeat after a send is shown again.
 */
private	LuiException		lastLuiException;
private	LuiCrip	crypter;
public	String	url;
private	String	LuiSrvName;
/**
 * Set to true only after the secondary channel's handshake has been written and flushed.
 */
private	boolean	messaging;

// Constructor
public	LuiSeance(LuiSrv pServer,EventChannel	pChannel,	LuiDbConnPoolArray	p_ConnPoolArray,LuiDbConnPool	p_metaConnPool,GalveRex_2	pNLS
				,	HashMap<String,LuiAppForm>	pFormTemplates,HashMap<String,Class>	pStdPluginClasses
				,	HashMap<String,String>	PstdPluginIsInter	,	LuiCollection_2	p_commonForms,	LuiCrip	p_crypter,String	pLuiSrvName
				,	String	pAppFilePath	,	LuiDataConverter	pLuiDatConv	)
	{
		LuiDatConv				=	pLuiDatConv;
		LuiSrvName				=	pLuiSrvName;
		mOwnerServer	=	pServer;
		mSeanceId		=	stSeanceCounter.incrementAndGet();
		mChannel	=	pChannel;
		connPoolArray	=	p_ConnPoolArray;
		metaConnPool	=	p_metaConnPool;
		NLS						=	pNLS;
		formTemplates			=	pFormTemplates;
		stdPluginClasses		=	pStdPluginClasses;
		stdPluginIsInter		=	PstdPluginIsInter;
		commonForms				=	p_commonForms;
		procTimer				=	new	LuiProcTimer();
		messaging	=	false;
		crypter	=	p_crypter;

		AppFilePath				=	pAppFilePath;

		// The message writer must exist first, because the command writer and event reader both
		// take it, along with the shared procTimer.
		msgWriter				=	new	LuiMsgWriter(metaConnPool,NLS,"LUI");
		commandWriter	=	new	LuiClCommandWriter(mChannel.writer(),msgWriter,procTimer);
		eventReader		=	new	LuiClEventReader(mChannel.reader(),msgWriter,procTimer);
	}

// Get seance id.
public	long	getSeanceId()
	{
		return	mSeanceId;
	}

// Event processing loop.
public	void	run()
	{
		try
		{
			// Each pass reads events if none are queued, handles them, prunes and applies
			// commands, then sends them.
			while	(!mShutdown.get())
			{
				// Read events for the first step.
				if	(eventReader.eventList.size()==0)
				{
					try
					{
						eventReader.readEvents();
					}
					catch	(LuiException	ex)
					{
						// Code LUI-00001 from the reader ends the session; any other read error is
						// queued as a message and the pass goes on.
						if	(ex.getCode().equals("LUI-00001"))
						{
							mShutdown.set(true);
						}
						else
						{
							LuiExceptionHandle(ex);
						}
					}
				}
				if	(mShutdown.get())
				{
					break;
				}
				if	(appSys!=null)
				{
					appSys.setVal("Close Detail Mode","");
				}

				try
				{
					openMode		=	false;
					// Handles queued events one by one; after an Open it breaks with openMode true
					// and leaves the rest queued. For a batch [Open, NewValue], Open is handled
					// and changes() is skipped; NewValue waits for the next pass. When the queue
					// runs empty, getEvent returns null and changes() runs unless openMode is set.
					while	(true)
					{
						if	((ev=eventReader.getEvent())!=null)
						{
							clEventHandler();
							if	(!(ev.name.equals("Open")))
							{
								continue;
							}
							openMode=true;
						}
						if	((appSys!=null)&&(!openMode))
						{
							appSys.changes();
						}
						break;
					}
				} //	Handling error
				catch	(LuiException	exr)
				{
					// The "break" code interrupts the running action, ignoring its failure, and
					// leaves the queued commands as they are.
					if	(exr.getCode().equals("break"))
					{
						try
						{
							appSys.actionBreak();
						}
						catch	(Exception	ss)
						{
						}
					}
					else	if	(exr.getCode().equals("LUI-00001"))
					{
						mShutdown.set(true);
					}
					else
					{
						LuiExceptionHandle(exr);
					}
				}	//	Handling SQLError
				catch	(SQLException	exr)
				{
					SQLExceptionHandle(exr);
				}		//	Handling java error
				catch	(Exception	exr)
				{
					ExceptionHandle(exr);
				}
				// Commands marked not real are dropped before the writer's messages are added as
				// commands, so this prune never sees those message commands.
				remZeroCmd();
				msgWriter.msgs2commands(commandWriter);
				// With no application, before an Open or after a LogOff, queued commands are sent
				// with errors ignored and no window state is touched.
				if	(appSys==null)
				{
					if	(commandWriter.commandGroupList.size()>0)
						{
							try
							{
								lastLuiException	=	null;
								commandWriter.flush();
							}
							catch	(Throwable	e)
							{
							}
						}
					continue;
				}

				// Apply form and window commands to the application state
				if	(!openMode)
				{
					remFrmWinApp();
				}else
				{
					// After an Open only EnableWindow, Window and DisableWindow commands change
					// window state here.
					for	(int	i=0;i<commandWriter.commandGroupList.size();i++)
					{
						if	(appSys!=null)
						{
							for	(int	j=0;j<commandWriter.commandGroupList.get(i).commandList.size();j++)
							{
								// Get command from groupwriter
								if	(appSys!=null)
								{
									LuiClCommand	XMLcmd	=	commandWriter.commandGroupList.get(i).commandList.get(j);
									switch	(XMLcmd.name)
									{
										case	"EnableWindow":
										case	"Window":
										{
											String	par	=	XMLcmd.getParValue("WindowID");
											if	(appSys.windows!=null)
											{
												if	(appSys.windows.containsKey(par))
												{
													appSys.windows.get(par).enable();
												}
											}
											break;
										}
										case	"DisableWindow":
										{
											String	par	=	XMLcmd.getParValue("WindowID");
											if	(appSys.windows.containsKey(par))
											{
												appSys.windows.get(par).disable();
											}
											break;
										}
									}
								}
							}
						}
					}
				}

				// Send commands
				if	(eventReader.eventList.size()==0)
				{
					try
					{
						lastLuiException	=	null;
						commandWriter.flush();
					}
					catch	(Exception	ex)
					{
						System.out.println(ex.toString());
						try
						{
							mChannel.close();
						}
						catch	(Throwable	ss)
						{
						}
						mShutdown.set(true);
					}
					// A shutdown set during this pass, for example by LogOff or an ended session,
					// closes the channel after the final send.
					if	(mShutdown.get())
					{
						try
						{
							mChannel.close();
						}
						catch	(Throwable	ss)
						{
						}
					}
				}
			}
			// Метод close() не вызывается, если поток завершён принудительно
			if	(appSys!=null)
			{
				appSys.close();
			}
			System.out.println("Socket thread "+Thread.currentThread().getName()+" finished");
		}
		finally
		{
			// Runs even if the loop throws, so the channels are closed and the server never keeps a
			// reference to a finished seance.
			try
			{
				mChannel.close();
				if	(sChannel!=null)
				{
					sChannel.close();
				}
			}
			catch	(Throwable	ss)
			{
			}
			// Runs even when the loop throws, so the server drops this seance on every exit path.
			mOwnerServer.removeSeance(this);
		}
	}

/* Handling event */
private	void	clEventHandler()	throws	LuiException,SQLException,ScriptException
	{
		// An event other than Open with no application reports LUI-00005 through the message
		// writer.
		if	((appSys==null)&&(!(ev.name.equals("Open"))))
		{
			msgWriter.write("LUI-00005",ev.name);
		}

		// An Open replaces any running application; its pending commands are discarded so none
		// reach the client after the new one opens.
		if	(ev.name.equals("Open"))
		{
// Close previous application, if exists
			if	(appSys!=null)
			{
				commandWriter.commandGroupList.clear();
				appSys.close();
				appSys	=	null;
			}

			String appcode		= "";
			String lang	= "";
			// The parameter string is looked up as "Params" and then as "params".
			String	Params	=	ev.getParValue("Params");

			if	(	LuiString.is_null(Params)	)
			{
				Params	=	ev.getParValue("params");
			}
			String	browserlang		=	"";

			// With Params, the upper-cased string is parsed for APPCODE and LANG, and browserlang
			// stays empty. Without it, AppCode, Lang and UserLang are read separately.
			if	(	LuiString.is_not_null(Params)	)
			{
				LuiCollection_2	parcol	=	new	LuiCollection_2(Params.toUpperCase());
				appcode		=	LuiString.NVL(parcol.Get_Element("APPCODE"),mOwnerServer.defApp);
				lang	=	parcol.Get_Element("LANG");
			}
			else
			{
				appcode		=	LuiString.NVL(ev.getParValue("AppCode"),mOwnerServer.defApp);
				lang	=	ev.getParValue("Lang");
				browserlang		=	ev.getParValue("UserLang");
				// UserLang "ru-RU" upper-cases to "RU-RU" and matches %RU%, giving RUS; "en-US"
				// gives ENG.
				if	(LuiString.like(browserlang.toUpperCase(),"%RU%"))		{				browserlang		=	"RUS"; 			}else{ browserlang		=	"ENG";	}
			}

			// An explicit language wins; otherwise the browser-derived one is used, which is empty
			// when Params was given.
			lang	=	LuiString.NVL(lang,browserlang);

			String	HostName				=	ev.getParValue("HostName");
			url				=	ev.getParValue("URL");
			String	clientID				=	ev.getParValue("ClientID");
			String	msgPort				=	ev.getParValue("MsgPort");

			// A meta connection is borrowed only to check that the application code exists, and it
			// is returned in finally even if the query throws. A missing code is reported as
			// LUI-00006.
			LuiDbConn lc	=	null;
			try
			{
				lc	=	metaConnPool.GetFree(NLS.currentLang.locale,NLS.currentLang.code,appcode,"","");

				// Quotes are doubled so the client-supplied code stays a literal
				String	res	=	lc.getSelectResult("select code from lui_t_application where code='"+(appcode==null?null:appcode.replace("'","''"))+"'");

				if	(LuiString.is_null(res))
				{
					msgWriter.write("LUI-00006",appcode,NLS.NLS("RUS:Приложение не найдено;ENG:Application not found;"));
				}
			}
			finally
			{
				if	(lc!=null)
				{
					metaConnPool.SetFree(lc);
				}
			}

			// The application shares this seance's writer, reader, timer and pools; it gets the
			// client URL as the ApplicationURL property before changeSCN("Open") and run().
			appSys			=	new	LuiApplication(this,appcode,lang,metaConnPool,msgWriter,connPoolArray
				,NLS,formTemplates,commandWriter,stdPluginClasses,stdPluginIsInter,eventReader,procTimer
				,commonForms,HostName,crypter,clientID,msgPort,LuiSrvName,AppFilePath,LuiDatConv,Params);
			appSys.addProperty("ApplicationURL",url);
			appSys.changeSCN("Open");
			appSys.run();

			// Open is fully handled here and never reaches the dispatch below.
			return;
		}

		// Every other event first checks that the database session is still open, which may set
		// mShutdown.
		checkLuiSession("EventHandler");

		// A FormID in the event becomes the application's current form; without one, the current
		// form is used.
		String	evFormID	=	ev.getParValue("FormID");
		if	(LuiString.is_not_null(evFormID))
		{
			appSys.setVal("FormID",evFormID);
		}
		else
		{
			evFormID=	appSys.getVal("FormID");
		}
		
		if	(!appSys.forms.containsKey(evFormID))
		{
			evFormID=	appSys.getVal("FormID");
		}
		
		// Routes the event by name to a form, a form element, a window or the application.
		// ColumnDC, ColumnRMB, NextPartLOV and unlisted names do nothing.
		switch	(ev.name)
		{
			case	"ButtonPressed":
			appSys.forms.get(evFormID).buttonPressed(ev.getParValue("Code"));
			break;
			case	"CellButton":
			appSys.forms.get(evFormID).elements.get(ev.getParValue("Column")).cellButton(ev.getParValue("Name"));
			break;
			case	"CellRMB":	
			// CellRMB acts only when the event carries both Column and Row.
			if	((ev.params.containsKey("Column")&&(ev.params.containsKey("Row")&&(true)))	)
			{
				appSys.forms.get(evFormID).elements.get(ev.getParValue("Column")).cellRMB(ev.getParValue("Row"),ev.getParValue("Context"));
			}
			break;
			case	"ChangeConfig":	appSys.forms.get(evFormID).changeConfig(ev.getParValue("ConfigID"));	break;
			case	"ChangeMode":	appSys.forms.get(evFormID).changeMode();	break;
			case	"ChangeNode":	appSys.forms.get(evFormID).changeNode(ev.getParValue("Node"),ev.getParValue("State"),ev.getParValue("NType"),ev.getParValue("Context"),ev.getParValue("ContextID"),ev.getParValue("ChildsContextID"));	break;
			case	"ChangeState":	appSys.forms.get(evFormID).changeState(ev.getParValue("Node"),ev.getParValue("State"),ev.getParValue("NType"),ev.getParValue("Context"),ev.getParValue("ContextID"),ev.getParValue("ChildsContextID"));	break;
			case	"ChartClick":	appSys.forms.get(evFormID).chartClick(ev.getParValue("Parameters"));	break;
			case	"CheckAll":	appSys.forms.get(evFormID).checkAll();	break;
			case	"CheckNode":	appSys.forms.get(evFormID).checkNode(ev.getParValue("Node"),ev.getParValue("State"),ev.getParValue("Context"),ev.getParValue("ContextID"),ev.getParValue("isCheck"));	break;
			case	"CheckRow":	appSys.forms.get(evFormID).checkRow(ev.getParValue("IsCheck"),appSys.forms.get(evFormID).getUK());	break;
			case	"ChoiceMenuItem":	appSys.choiceMenuItem(ev.getParValue("Type"),ev.getParValue("Code"),evFormID,ev.getParValue("Params"));	break;
			case	"CloseWindow":	appSys.windows.get(ev.getParValue("WindowID")).close();	break;
			case	"ColumnLMB":	if	( LuiString.is_not_null(ev.getParValue("Column"))	)	{	appSys.forms.get(evFormID).elements.get(ev.getParValue("Column")).columnLMB();	};	break;
			case	"ColumnDC":	break;
			case	"ColumnRMB":	break;
			case	"DefaultAction":	appSys.forms.get(evFormID).defaultAction();	break;
			case	"DeleteBar":	appSys.forms.get(evFormID).deleteBar();	break;
			case	"DeleteRow":	appSys.forms.get(evFormID).deleteRow();	break;
			case	"DownArrayBar":	appSys.forms.get(evFormID).elements.get(ev.getParValue("Element")).downArrayBar();	break;
			// DropDown appends ¦ to the chosen value before passing it to the field's newValue.
			case	"DropDown":	appSys.forms.get(evFormID).elements.get(ev.getParValue("Field")).newValue(ev.getParValue("Value")+"¦","","","Y",true,false);	break;
			case	"EnterBar":	appSys.forms.get(evFormID).defaultAction();	break;
			case				"EscapeBar":
			if	(appSys.forms.containsKey(evFormID))
			{
				String	win	=	appSys.forms.get(evFormID).getVal("WindowID");
				if	(appSys.windows.containsKey(win))
				{
					appSys.windows.get(win).close();
				}
			}
			break;
			// Function-key bars, QBE, InsertBar and ShiftF6Bar all pass the whole event to the
			// form's fBar.
			case				"F1Bar":
			case				"F5Bar":
			case				"F4Bar":
			case				"F6Bar":
			case				"F7Bar":
			case				"F8Bar":
			case				"F9Bar":
			case				"QBE":
			case				"InsertBar":
			case				"ShiftF6Bar":
			appSys.forms.get(evFormID).fBar(ev);	break;
			// F10Bar acts only on a form whose type is BLANK.
			case				"F10Bar":
			if	(appSys.forms.get(	evFormID	).getType().equals("BLANK"))
			{
				appSys.forms.get(	evFormID	).defaultAction();
			}
			break;
			case	"FetchRows":	appSys.forms.get(evFormID).fetchRows();	break;
			case	"FieldButton":	appSys.forms.get(evFormID).fieldButton(ev.getParValue("Name"));	break;
			case	"FieldRMB":	appSys.forms.get(evFormID).elements.get(ev.getParValue("Field")).fieldRMB();	break;
			case	"GetTotal":
				if	(appSys.forms.containsKey(evFormID))
				{
					appSys.forms.get(evFormID).getTotal();
				}
			break;
			case	"InvertChecking":	appSys.forms.get(evFormID).invertChecking();	break;
			case	"Interval":	appSys.interval();	break;
			case	"GotoCell":	appSys.forms.get(evFormID).gotoCell(ev.getParValue("RowNum"),ev.getParValue("Column"),new	LuiCollection_2(ev.getParValue("Context")),false);	break;
			case	"GotoField":	appSys.forms.get(evFormID).setField(ev.getParValue("Field"));	break;
			case	"NextPartLOV":	break;
			// A NewValue without a Value parameter passes null, so a missing value differs from an
			// empty one.
			case	"NewValue":
			if	(	LuiString.is_not_null(ev.getParValue("Field"))	)
			{
				if	(	ev.params.containsKey("Value")	)
				appSys.forms.get(evFormID).elements.get(ev.getParValue("Field")).newValue(ev.getParValue("Value"),ev.getParValue("StartCursor"),ev.getParValue("EndCursor"),ev.getParValue("IsCheckFormat"),true,true);
				else
				appSys.forms.get(evFormID).elements.get(ev.getParValue("Field")).newValue(null,ev.getParValue("StartCursor"),ev.getParValue("EndCursor"),ev.getParValue("IsCheckFormat"),true,true);
			}
			break;
			case	"NodeDC":	appSys.forms.get(evFormID).nodeDC(ev.getParValue("Node"),ev.getParValue("State"),ev.getParValue("NType"),ev.getParValue("Context"),ev.getParValue("ContextID"),ev.getParValue("ChildsContextID"));	break;
			case	"NodeRMB":	appSys.forms.get(evFormID).nodeRMB(ev.getParValue("Node"),ev.getParValue("State"),ev.getParValue("NType"),ev.getParValue("Context"),ev.getParValue("ContextID"));	break;
			case	"PatternMatch":	appSys.forms.get(evFormID).patternMatch();	break;
			// ProgressCancel queues a ProgressClose for the given ProcessID only when a progress
			// bar exists.
			case	"ProgressCancel":
			{
				if	(appSys.progressBar	!=	null)
				{
					LuiClCommandGroup	pXMLcg	=	commandWriter.addGroup("Progress bar");
					LuiClCommand	pXMLcmd	=	pXMLcg.addCommand("ProgressClose");
					pXMLcmd.addScaPar("ProcessID",ev.getParValue("ProcessID"));
				}
			}
			break;
			case	"Requery":	appSys.forms.get(evFormID).requery();	break;
			case	"SetUserProperty":	appSys.setUserProperty(ev.getParValue("WindowID"),ev.getParValue("FormID"),ev.getParValue("Element"),ev.getParValue("Property"),ev.getParValue("Value"));	break;
			case	"SystemMenu":	appSys.systemMenu(ev.getParValue("WindowID"));	break;
			case	"ToolBarButton":	appSys.forms.get(evFormID).toolBarButton(ev.getParValue("Name"));	break;
			case	"UnCheckAll":	appSys.forms.get(evFormID).unCheckAll();	break;
			// Duplicate is followed by the default action, as for EnterBar
			case	"Dublicate":	appSys.forms.get(evFormID).duplicate();	appSys.forms.get(evFormID).defaultAction();	break;
		}
	}

/**
 * Sets the flag and interrupts the thread; the run loop stops at its next check and its finally
 * block closes the channels and deregisters the seance.
 */
public	void		preStop()
	{
		mShutdown.set(true);
		if	(thread!=null)
		{
			if	(thread.isAlive())
			{
				thread.interrupt();
			}
		}
	}

/**
 * Closes the application, then sets the flag and closes both channels; an exception in any step
 * skips the steps after it without a report.
 */
public	void		stop()
	{
		try
		{
			if	(appSys!=null)
			{
				appSys.close();
			}
			mShutdown.set(true);
			mChannel.close();
			if	(sChannel!=null)
			{
				sChannel.close();
			}
		}
		catch	(Exception	ex)
		{
		}
	}


/**
 * Returns "Y" for an empty user, for LUI in any letter case, and for the owner of the running
 * application when pAppCode matches its code. Otherwise it returns what the database function
 * lui_f_get_effective_right gives. For example, pUser "lui" yields "Y" without a query.
 */
public	String	getEffectiveRight(LuiDbConn	pConn,String	pAppCode,String	pObjType,String	pObj,String	pRgh,String	pUser)  throws SQLException
	{
		if	(pUser.equals(""))
		{
			return	"Y";
		}

		if	(pUser.equalsIgnoreCase("LUI"))
		{
			return	"Y";
		}

		String		lang	=	"RUS";

		if	(appSys!=null)
		{
			lang=	appSys.NLS.currentLang.code;
			if	(pAppCode.equals(appSys.code))
			{
				if	(pUser.equals(appSys.owner))
				{
					return	"Y";
				}
			}

		}
			
		// Each argument goes through quoteLiteral, so O'Neil is sent as 'O''Neil'.
		return	pConn.getSelectResult("select lui_f_get_effective_right('"+quoteLiteral(pObjType)+"','"+quoteLiteral(pObj)+"','"+quoteLiteral(pRgh)+"','"+quoteLiteral(pUser)+"','"+quoteLiteral(pAppCode)+"')");
	}

// Doubles quotes so the value stays inside a string literal
private	static	String	quoteLiteral(String	pValue)
	{
		// A null value stays null, which string concatenation renders as the text null.
		return	pValue==null?null:pValue.replace("'","''");
	}

/**
 * Unless its text equals the previous exception's text, discards the queued commands but errors; a
 * repeat leaves them, with the commands of the first error, in place. Then breaks the running
 * action, ignoring any failure, and shows an error that is not a repeat. The error form named by
 * ERROR_MESSAGE_FORM is used only when it differs from the current form's MetadataCode. Otherwise,
 * or if opening it fails, a plain Message command is queued.
 */
public	void		LuiExceptionHandle(LuiException ex)
	{
		boolean	show	=	true;
		if	(lastLuiException!=null)
		{
			if	(lastLuiException.toString().equals(ex.toString()))
			{
				show	=	false;
			}
		}

		if	(show)
		{
			// Only the Error groups survive, so messages from earlier errors in this pass stay
			// queued.
			commandWriter.commandGroupList.removeIf(g->!g.name.equals("Error"));
		}

		if	(appSys!=null)
		{
			try
			{
				appSys.actionBreak();
			}
			catch	(	LuiException	|	SQLException	ss	)
			{
			}

		}

		if	(show)
		{
			String	errfrmCode	=	null;
			if	(appSys	!=	null)
			{
				try
				{
					errfrmCode	=	appSys.getProperty("ERROR_MESSAGE_FORM");
					String	FormID	=	LuiString.NVL(appSys.getVal("FormID"),"");
					String	FormCode	=	"";
					if	(appSys.forms.containsKey(FormID))
					{
						FormCode	=		LuiString.NVL(appSys.forms.get(FormID).getProperty("MetadataCode"),"");
					}

					if	(LuiString.is_not_null(errfrmCode))
					{
						if	(	!(errfrmCode.equals(FormCode))	)
						{
							LuiCollection_2	parcol	=	new	LuiCollection_2("");
							parcol.Add_Element("CONFIG","DEFAULT");
							parcol.Add_Element("MSG_SEVERETY",ex.severity);
							parcol.Add_Element("MSG_CODE",ex.message_code);
							parcol.Add_Element("MSG_TEXT",ex.message_text);
							parcol.Add_Element("MSG_HELPTEXT",ex.message_helptext);
							parcol.Add_Element("MSG_CALLING",ex.calling);

							appSys.executeForm(errfrmCode,parcol.toString(),appSys.getVal("FormID"),null);
						}
						else
						{
							// The error form is already the current form, so an empty code makes
							// the plain Message below be queued instead.
							errfrmCode	=	"";
						}
					}
				}
				catch	(LuiException	lex)
				{
					// Opening the error form failed, so the plain Message is queued instead.
					errfrmCode	=	null;
				}
				catch	(SQLException	lex)
				{
					errfrmCode	=	null;
				}
			}

			if	(LuiString.is_null(errfrmCode))
			{
				LuiClCommandGroup	cg	=	commandWriter.addGroup("Error");
				LuiClCommand	c	=	cg.addCommand("Message");
				c.addParameter("Type","Fail");
				String	err	=	"Error ";
				if	(appSys!=null)
				{
					err	=	appSys.NLS.NLS("RUS:Ошибка ;ENG:Error ;");
				}
				c.addParameter("Title",err+ex.getCode());
				c.addParameter("Text",ex.getMessage());
				c.addParameter("Notes",ex.toString());
			}
		}

		// Recorded so the next identical error is not shown again.
		lastLuiException	=	ex;

		// An exception that carries an index has its entry removed from msgWriter.msgArray, which
		// run turns into commands later in the pass.
		Integer msgind	=	ex.getIndex();
		if	(msgind	!=	null)
		{
			msgWriter.msgArray.remove(msgind.intValue());
		}
	}

/**
 * Unlike LuiExceptionHandle, it clears every queued group, including Error groups, and it does
 * nothing once shutdown is set.
 */
public	void		ExceptionHandle(Exception ex)
	{
		if	(!mShutdown.get())
		{
			commandWriter.commandGroupList.clear();

			if	(appSys!=null)
			{
				try
				{
					appSys.actionBreak();
				}
				catch	(	LuiException	|	SQLException	ss	)
				{
				}

			}
			LuiClCommandGroup	cg	=	commandWriter.addGroup("Error");
			LuiClCommand	c	=	cg.addCommand("Message");
			c.addScaPar("Type","Fail");
			c.addScaPar("Title","Java Error");
			StackTraceElement[]		ste	=	ex.getStackTrace();

			// The text is the message, or " null pointer " when it is null, then " in " and one
			// line per stack frame. A null message with one frame gives " null pointer  in "
			// followed by a line like "pkg.Cls.method:line12".
			String		m	=	LuiString.NVL(ex.getMessage()," null pointer ");
			m				+=	" in ";
			for	(int	i=0;i<ste.length;i++)
			{
				StackTraceElement	st	=	ste[i];
				m+="\n";
				m+=	st.getClassName()+"."+	st.getMethodName()+":line"+	st.getLineNumber();
			}

			c.addScaPar("Text",m);
		}
	}

/**
 * Follows LuiExceptionHandle's error-form path with fixed severity E and code LUI-XXXXX. It clears
 * all queued groups, never skips repeats and does nothing once shutdown is set.
 */
public	void		SQLExceptionHandle(Exception ex)
	{
		if	(!mShutdown.get())
		{
			commandWriter.commandGroupList.clear();

			if	(appSys!=null)
			{
				try
				{
					appSys.actionBreak();
				}
				catch	(	LuiException	|	SQLException	ss	)
				{
				}

			}

			String	errfrmCode	=	null;

			if	(appSys	!=	null)
			{
				try
				{
					errfrmCode	=	appSys.getProperty("ERROR_MESSAGE_FORM");
					errfrmCode	=	appSys.getProperty("ERROR_MESSAGE_FORM");
					String	FormID	=	LuiString.NVL(appSys.getVal("FormID"),"");
					String	FormCode	=	"";
					if	(appSys.forms.containsKey(FormID))
					{
						FormCode	=		LuiString.NVL(appSys.forms.get(FormID).getProperty("MetadataCode"),"");
					}

					if	(LuiString.is_not_null(errfrmCode))
					{
						if	(	!(errfrmCode.equals(FormCode))	)
						{
							LuiCollection_2	parcol	=	new	LuiCollection_2("");
							parcol.Add_Element("CONFIG","DEFAULT");
							parcol.Add_Element("MSG_SEVERETY","E");
							parcol.Add_Element("MSG_CODE","LUI-XXXXX");
							parcol.Add_Element("MSG_TEXT",ex.getMessage());
							parcol.Add_Element("MSG_HELPTEXT","");
							parcol.Add_Element("MSG_CALLING","");

							appSys.executeForm(errfrmCode,parcol.toString(),appSys.getVal("FormID"),null);
						}
						else
						{
							errfrmCode	=	"";
						}
					}
				}
				catch	(LuiException	lex)
				{
					errfrmCode	=	null;
				}
				catch	(SQLException	lex)
				{
					errfrmCode	=	null;
				}
			}

			if	(LuiString.is_null(errfrmCode))
			{
				LuiClCommandGroup	cg	=	commandWriter.addGroup("Error");
				LuiClCommand	c	=	cg.addCommand("Message");
				c.addParameter("Type","Fail");
				c.addParameter("Title","SQL Error");
				c.addParameter("Text",ex.getMessage());
				c.addParameter("Notes","error note");

			}
		}
	}

/**
 * Runs only while the session is active and the application has a session id. If no connection can
 * be borrowed, it returns and the session counts as valid.
 */
public	void	checkLuiSession(String	pFrom)	throws	SQLException,	LuiException
	{

		if	(!mShutdown.get())
		{
			if	(appSys!=null)
			{
				if	(appSys.luiSession!=null)
				{
					if	(appSys.luiSession.id!=null)
					{
						LuiDbConn	lc	=	null;
						try
						{
							try
							{
								lc	=	appSys.metaConnPool.GetFree(appSys.NLS.currentLang.locale,appSys.NLS.currentLang.code,appSys.code,appSys.luiSession.id,appSys.getAppUser());
							}
							catch	(SQLException	ex)
							{
								return;
							}
							// No row for an open session with this id means the session has ended.
							// The seance then shuts down and sends LUI-00042 at once, as it does
							// for any error here other than a LuiException.
							lc.getSelectResult("select 1 from lui_t_session where end_datetime is null and id="+appSys.luiSession.id);
							if	(lc.getRowCount()<1)
							{
								mShutdown.set(true);
								appSys.msgWriter.write("LUI-00042");
								appSys.commandWriter.flush();
							}
						}
						catch	(LuiException	ex)
						{
							// A LuiException goes to the caller unchanged, so run's handlers
							// report it.
							throw	ex;
						}
						catch	(Exception	ex)
						{
							mShutdown.set(true);
							appSys.msgWriter.write("LUI-00042");
							appSys.commandWriter.flush();
						}
						finally
						{
							// The connection is returned only while the application and its pool
							// still exist.
							if	(lc!=null)
							{
								if	(appSys!=null)
								{
									if	(appSys.metaConnPool!=null)
									{
										appSys.metaConnPool.SetFree(lc);
									}
								}
							}
						}
					}
				}
			}
		}
	}

public	LuiSrv	getServer()
	{
		return	mOwnerServer;
	}

public	LuiApplication	getApplication()
	{
		return	appSys;
	}

/**
 * Does nothing if a secondary channel already exists or the main channel is not a socket. It
 * connects to the client's address on pMsgPort, which must parse as an integer.
 */
public	void	createSecondaryChannel(String pMsgPort,String pClientID)
			throws LuiException
	{
		if (sChannel!=null)
			return;
		if	(mChannel	instanceof	SocketChannel)
		{
			try	{
				((SocketChannel)mChannel).getSocket().getInetAddress().toString();
				Socket secondarySocket = new Socket(
						((SocketChannel) mChannel).getSocket().getInetAddress(),
						Integer.parseInt(pMsgPort));
			sChannel		=	new SocketChannel(secondarySocket, Charset.forName("UTF8"));
			msgWriterSecondary	=	new	LuiMsgWriter(metaConnPool,NLS,"LUI");
			commandWriterSecondary	=	new	LuiClCommandWriter(sChannel.writer(),msgWriterSecondary,procTimer);
			// Handshake: the client id on one line, then an empty line, flushed at once.
			commandWriterSecondary.getWriter().write(pClientID+"\n");
			commandWriterSecondary.getWriter().write("\n");
			commandWriterSecondary.getWriter().flush();

					messaging	=	true;

			} catch (IOException e)	{
				// Any failure, including a port that is not a number, is reported as LUI-00104 and
				// leaves messaging false. A failure after sChannel is set still makes later calls
				// return early.
				msgWriter.write("LUI-00104",e.getMessage());
			}
			catch	(	Exception	ex	)	{
				msgWriter.write("LUI-00104",ex.getMessage());
			}
			
			
		}
	}

public	boolean	getMessaging()
	{
		return	messaging;
	}

/**
 * Mirrors queued commands in the application state: forms are removed, and windows are removed,
 * hidden, enabled or disabled. LogOff closes the application and ends the session, and the null
 * checks then skip every later command.
 */
public	void	remFrmWinApp()
	{
		for	(int	i=0;i<commandWriter.commandGroupList.size();i++)
		{
			// Delete commands for deleted forms & windows.

			if	(appSys!=null)
			{
				for	(int	j=0;j<commandWriter.commandGroupList.get(i).commandList.size();j++)
				{
					// Get command from groupwriter
					if	(appSys!=null)
					{
						LuiClCommand	XMLcmd	=	commandWriter.commandGroupList.get(i).commandList.get(j);
						switch	(XMLcmd.name)
						{
							case	"CloseForm":
							{
								String	par	=	XMLcmd.getParValue("FormID");
									appSys.removeForm(par);
							break;
							}
							case	"CloseWindow":
							{
								String	par	=	XMLcmd.getParValue("WindowID");
								if	(appSys.windows.containsKey(par))
								{
									appSys.windows.remove(par);
								}
								break;
							}
							case	"HideWindow":
							{
								String	par	=	XMLcmd.getParValue("WindowID");
								if	(appSys.windows.containsKey(par))
								{
									appSys.windows.get(par).hide();
								}
									break;
							}
							case	"EnableWindow":
							case	"Window":
							{
								String	par	=	XMLcmd.getParValue("WindowID");
								if	(appSys.windows!=null)
								{
									if	(appSys.windows.containsKey(par))
									{
										appSys.windows.get(par).enable();
									}
								}
								break;
							}
							case	"DisableWindow":
							{
								String	par	=	XMLcmd.getParValue("WindowID");
								if	(appSys.windows.containsKey(par))
								{
									appSys.windows.get(par).disable();
								}
									break;
							}

							case	"LogOff":
							appSys.close();
							appSys	=	null;
							mShutdown.set(true);
							break;
						}
					}
				}
			}
		}

		// Forms still marked Loading that have a WindowID are removed, then the application's
		// change flag is reset.
		if	(appSys!=null)
		{
			for	(String	frmc	:	appSys.forms.keySet())
			{
				if	(appSys.forms.get(frmc).getVal("Status").equals("Loading"))
				{
					if	(	LuiString.is_not_null(appSys.forms.get(frmc).getVal("WindowID"))	)
					{
						appSys.removeForm(frmc);
					}
				}
			}
			appSys.resetChangeFlag();
		}
	}

/**
 * Removes every command whose really flag is false and then every empty group, restarting each
 * scan after a removal. For groups A{x real, y not} and B{z not}, y leaves A, which is kept; B
 * empties and is removed. A group that starts empty is removed too.
 */
public	void	remZeroCmd()
	{
		boolean	a	=	true;

		while	(a)
		{
			a	=	false;
			for	(int	i=0;i<commandWriter.commandGroupList.size();i++)
			{
				boolean	b	=	true;
				while	(b)
				{
					b	=	false;
					for	(int	j=0;j<commandWriter.commandGroupList.get(i).commandList.size();j++)
					{
						if	(!commandWriter.commandGroupList.get(i).commandList.get(j).really)
						{
							b	=	true;
							commandWriter.commandGroupList.get(i).commandList.remove(j);
							break;
						}
					}
				}

				if	(commandWriter.commandGroupList.get(i).commandList.size()==0)
				{
					commandWriter.commandGroupList.remove(i);
					a	=	true;
					break;
				}
			}
		}

	}

	
}
