/*
 * Builds a server from a database connection pool and serves clients over TCP. The constructor
 * borrows one connection to load language texts, datatypes, common forms, form templates and
 * plugin classes from the LUI tables. It can also write application properties and start an async
 * task dispatcher thread. Each TCP listener thread accepts sockets and hands each one to
 * createSeance, which runs a seance on its own daemon thread and records it in mSeances. shutdown
 * stops listeners first, then lets seances wind down, stops them and finally drops the pools; both
 * shared sets are locked on themselves.
 */
package selveren;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDb.LuiDbConnectPool;

import LuiDbInterface.LuiDbConn;
import LuiDbInterface.LuiDbConnPool;

import CalroZo.LuiException;
import CalroZo.LuiMsgWriter;

import GalveRex.GalveRex_2;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class LuiSrv
{
  private LuiDbConnPool         metaConnPool;

  private LuiDbConnPoolArray    connPoolArray;

  /**
   * Every access in this class locks on this set itself, and getSeances hands out this same
   * instance.
   */
  public final Set<LuiSeance>   mSeances          = new HashSet<>();

  private final AtomicBoolean   mShutdown         = new AtomicBoolean(false);

  /**
   * Guarded by locking on the set; each ServerThread removes itself in its finally block when its
   * accept loop ends.
   */
  private final Set<ServerThread> mListeningThreads = new HashSet<>();

  public final GalveRex_2         NLS;
  public final HashMap<String, LuiAppForm>    formTemplates;
  public final LuiCollection_2  commonForms;
  /**
   * Keyed by plugin code; a later row with the same code overwrites an earlier one.
   */
  public final HashMap<String, Class> stdPluginClasses;
  
  /**
   * Holds the raw is_interactive column text per plugin code, not a parsed boolean.
   */
  public final HashMap<String,String> stdPluginIsInter;
  

  public final String           LuiSrvName;

  public final String           defApp;

  public LuiTaskDispatcher      taskDisp;

  public LuiDataConverter       LuiDatConv;
  
  LuiCrip                       crypter;

  /**
   * Zero or less means no task dispatcher is started.
   */
  int                           taskDispatcherTimeOut = 0;

  /**
   * Stays empty unless pLUIParams carries APP_FILES_PATH; the dispatcher and every seance receive
   * this value.
   */
  String                        AppFilePath           = "";

  public LuiSrv(LuiDbConnectPool pPool, String pPluginsLocation)
      throws SQLException, LuiException, MalformedURLException, ClassNotFoundException
  {
    // Passing a null timeout makes the parse below fail, so this form never starts a task
    // dispatcher.
    this(pPool, null, pPluginsLocation, null, null, null);
  }

  public boolean isShutdown()
  {
    return mShutdown.get();
  }

  public LuiSrv(LuiDbConnectPool pPool, String pDefApp, String pPluginsLocation,
                Map<String, String> pLUIParams, String pTaskDispatcherTimeOut, String pLuiSrvName)
      throws SQLException, LuiException, MalformedURLException, ClassNotFoundException
  {
    LuiSrvName = pLuiSrvName;
    connPoolArray = new LuiDbConnPoolArray();
    connPoolArray.addPool(pPool);

    metaConnPool = pPool;
    defApp = LuiString.NVL(pDefApp, "LUI");
    crypter = new LuiCrip(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });
    try
    {
      // Any parse failure leaves 0 and disables the dispatcher, e.g. "30" gives 30 while null or
      // "abc" gives 0.
      taskDispatcherTimeOut = Integer.valueOf(pTaskDispatcherTimeOut);
    }
    catch (Exception ex)
    {
      taskDispatcherTimeOut = 0;
    }

    // This single connection serves every startup query and is returned to pPool in the finally
    // block whatever happens.
    LuiDbConn aConn = pPool.GetFree(null, null, null, null, null);
    try
    {
      NLS = new GalveRex_2(aConn, "LUI");
      aConn.setLocale(NLS.currentLang.locale);
      var aMsgWriter = new LuiMsgWriter(aConn, NLS, "LUI", System.err, System.out);
      System.out.print("Loading LUI datatypes...");
      try
      {
        LuiDatConv = new LuiDataConverter("LUI", aConn);
      }
      catch (Exception ex)
      {
        // Completes the "Loading LUI datatypes..." console line with the error, then rethrows so
        // construction fails.
        System.out.println(" Error:" + ex.toString());
        throw ex;
      }
      System.out.println(" OK");
      commonForms = aConn.getSelectAllRowsTwoColsValMap(
          "select code,formtype_code from lui_t_form where formgroup_code='LUI_COMMON'");

      formTemplates = new HashMap<String, LuiAppForm>();
      LuiLoadFormTemplate.Load(aConn, NLS, aMsgWriter, formTemplates);

      stdPluginClasses = new HashMap<>();
      stdPluginIsInter = new HashMap<>();
      var plist = aConn.getSelectAllRowsValList(
          "select code,name,notes,filename,classname,is_interactive from lui_t_plugin where app_code='LUI'");

      // A set, so plugins sharing one library file yield one URL; with location "/opt/p" and
      // filename "a.jar" the entry is the URI of /opt/p/a.jar.
      HashSet<URL> aURLSet = new HashSet<>();
      for (var aRow : plist)
      {
        String aPath = aRow.get(3);
        if (pPluginsLocation != null)
          aPath = pPluginsLocation + "/" + aPath;
        aURLSet.add(new File(aPath).toURI().toURL());
      }
      aURLSet.forEach(aURL -> System.out.printf("\tPlugin library: %s\n", aURL.toString()));
      URL[] aURLList = new URL[aURLSet.size()];

      // Parent is this class's loader, so plugin classes can resolve the server's own types.
      URLClassLoader aPluginsLoader = new URLClassLoader(aURLSet.toArray(aURLList),
                                                         this.getClass().getClassLoader());

      for (var aRow : plist)
      {
        String aPluginCode = aRow.get(0);
        String aClassName = aRow.get(4);
        System.out.printf("\tPlugin: %s: %s ", aPluginCode, aClassName);
        // A missing class throws ClassNotFoundException and aborts construction through the catch
        // below.
        Class<?> aPlugin = aPluginsLoader.loadClass(aClassName);
        System.out.println("OK");
        stdPluginClasses.put(aPluginCode, aPlugin);
        stdPluginIsInter.put(aPluginCode,aRow.get(5));
      }
      if (pLUIParams != null)
      {
        Connection aJConn = aConn.getConnection();
        // Each map entry updates one LUI property row by code; a key with no matching row changes
        // nothing.
        try (CallableStatement aStmt = aJConn.prepareCall("UPDATE  lui_t_application_property\n" +
                                                          "   SET  VALUE=?\n" +
                                                          " WHERE  APP_CODE='LUI'\n" +
                                                          "        AND CODE=?\n"); )
        {
          for (var aPair : pLUIParams.entrySet())
          {
            aStmt.setString(1, aPair.getValue());
            aStmt.setString(2, aPair.getKey());
            aStmt.execute();
          }
        }
        // JDBC forbids commit on an auto-commit connection, so commit only when auto-commit is
        // off.
        if (!aJConn.getAutoCommit())
        {
          aJConn.commit();
        }
        if (pLUIParams.containsKey("APP_FILES_PATH"))
          AppFilePath = pLUIParams.get("APP_FILES_PATH");
      }
      if (taskDispatcherTimeOut > 0)
      {
        taskDisp = new LuiTaskDispatcher(metaConnPool, NLS, crypter, connPoolArray, stdPluginClasses,
            stdPluginIsInter,LuiSrvName, taskDispatcherTimeOut, commonForms, formTemplates, AppFilePath,
            LuiDatConv);
        taskDisp.thread = new Thread(taskDisp);
        // Daemon, so the dispatcher never keeps the JVM alive on its own.
        taskDisp.thread.setDaemon(true);
        taskDisp.thread.setName("LUI async task dispatcher");
        taskDisp.thread.start();
      }
    }
    catch (Throwable t)
    {
      // On any failure every pool in the array, pPool included, is dropped before rethrowing; the
      // finally still returns aConn.
      connPoolArray.removeAllPools();
      throw t;
    }
    finally
    {
      pPool.SetFree(aConn);
    }
  }

  public void shutdown()
  {
    // Order matters: flag and pools first, then listeners stop accepting, then seances get
    // preStop, a pause, and stop.
    mShutdown.set(true);
    connPoolArray.setShutdown();
    synchronized (mListeningThreads)
    {
      mListeningThreads.stream().forEach(t -> t.shutdown());
    }
    synchronized (mSeances)
    {
      mSeances.stream().forEach(s -> s.preStop());
    }
    try
    {
      // Gives seances half a second between preStop and stop; an interrupt only shortens the wait.
      Thread.sleep(500);
    }
    catch (InterruptedException e)
    {
    }
    synchronized (mSeances)
    {
      mSeances.stream().forEach(s -> s.stop());
    }
    connPoolArray.removeAllPools();
  }

  public void startTCPListener(String pAddress, int pPort) throws IOException
  {
    System.out.printf("Listening on %s:%s\n", pAddress, pPort);
    var aListener = new ServerThread(pAddress, pPort);
    synchronized (mListeningThreads)
    {
      // Starting and adding under the same lock the thread's finally uses guarantees the add
      // happens before the thread can remove itself.
      aListener.start();
      mListeningThreads.add(aListener);
    }
  }

  public LuiSeance createSeance(EventChannel pChannel)
  {
    var aSeance = new LuiSeance(this, pChannel, connPoolArray, metaConnPool, NLS, formTemplates,
        stdPluginClasses, stdPluginIsInter,commonForms, crypter, LuiSrvName, AppFilePath, LuiDatConv);
    aSeance.thread = new Thread(aSeance);
    aSeance.thread.setDaemon(true);
    // Dead seances left in mSeances are purged by the listener loop on its next pass.
    aSeance.thread.setName(String.format("LUI Seance %d", aSeance.getSeanceId()));
    aSeance.thread.start();

    synchronized (mSeances)
    {
      mSeances.add(aSeance);
    }
    return aSeance;

  }

  protected void removeSeance(LuiSeance pSeance)
  {
    synchronized (mSeances)
    {
      mSeances.remove(pSeance);
    }
  }

  /**
   * Accept loop for one address and port, creating a seance per incoming connection until shutdown
   * closes its socket.
   */
  public class ServerThread extends Thread
  {
    private final String  mListenAddr;

    private final int     mListenPort;

    private final ServerSocket mServerSocket;

    private final AtomicBoolean mShutdown = new AtomicBoolean(false);

    public ServerThread(String pListenAddr, int pListenPort) throws IOException
    {
      mListenAddr = pListenAddr;
      mListenPort = pListenPort;
      ServerSocket aServer;
      // Backlog is 10; a null or empty address binds to all local addresses.
      if (pListenAddr == null || pListenAddr.isEmpty())
      {
        aServer = new ServerSocket(pListenPort, 10);
      }
      else
      {
        aServer = new ServerSocket(pListenPort, 10, InetAddress.getByName(pListenAddr));
      }
      mServerSocket = aServer;
      // Accept waits at most 10 seconds, so the loop regularly rechecks the shutdown flag and
      // purges dead seances even with no clients.
      mServerSocket.setSoTimeout(10000);
      setName(String.format("LUI Listener %s:%d", mListenAddr, mListenPort));
      setDaemon(true);
    }

    public void shutdown()
    {
      mShutdown.set(true);
      try
      {
        // Closing the socket makes a blocked accept throw SocketException, ending the wait at
        // once.
        mServerSocket.close();
      }
      catch (Throwable e)
      {
      }
    }

    @Override
    public void run()
    {
      try
      {
        while (!mShutdown.get())
        {
          // Чистим мертвые тредики :)
          synchronized (LuiSrv.this.mSeances)
          {
            // A seance whose thread was never assigned or has ended is dropped.
            LuiSrv.this.mSeances
                .removeIf(s -> s.thread == null || !s.thread.isAlive());
          }
          try
          {
            Socket clientSocket = mServerSocket.accept();
            clientSocket.setKeepAlive(true);
            // Zero means reads on the client socket never time out.
            clientSocket.setSoTimeout(0);
            LuiSrv.this.createSeance(new SocketChannel(clientSocket, Charset.forName("UTF8")));
          }
          catch (java.net.SocketTimeoutException e)
          {
          }
          catch (java.net.SocketException ex)
          {
            // "Socket closed" is the expected result of shutdown closing the socket, so only other
            // socket errors are printed.
            if (!ex.getMessage().equals("Socket closed"))
              ex.printStackTrace();
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }
        System.out.println("Stop LUI-Server...");
      }
      finally
      {
        synchronized (LuiSrv.this.mListeningThreads)
        {
          LuiSrv.this.mListeningThreads.remove(this);
        }
      }
    }

  }

  /**
   * Returns the live set, not a copy; callers iterating it would need to lock on it as this class
   * does.
   */
  public Set<LuiSeance> getSeances()
  {
    return mSeances;
  }

}
