package ru.vellabex.tlc.lui;

import LuiDb.LuiDbConnectPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import selveren.LuiSessionDispatcher;
import selveren.LuiSrv;
import selveren.LuiTaskAsync;

/* This class used to start LUI Server from command line(s)
 * Used configuration file specified as command line parameter or default (file named "SelveRen.cfg" should be same to SelveRen.jar directory) 
 * Configuration file format: plain text pairs "parameter=value"
 *
 * Supported paramters:
 * dbuser           username of special lui postgresql role (often named "lui_common"), used to access for LUI metadata
 * dbpasswd         password for dbuser account
 * dbhost           IP or DNS name of database host
 * dbport           TCP port of database host
 * listen           TCP port to listen for incoming connections
 * schema           name of postgresql schema with LUI metadata
 * owner            name of postgresql LUI object owner ( function, procedures, tables )
 * appfiles         appfiles upload directory path
 * plugins          plugins directory path
 * taskDispatcherTimeOut - Async tasks dispatcher time out in milliseconds. If "0" then dispatcher not starting 
 * 
 * Parameters in command line overrides same pareametrs in configuration file
 * 
 * Command line parameters:
 * --config <path>  - use "path" as configuration file location
 * --debug          - show some debug info and print configuration to the stdout
 * --dbuser <name>      - set postgresql username ( overrides config )
 * --dbpasswd <passwd>  - set postgresql user password ( overrides config )
 * --dbhost <ip/dns>    - set postgresql hostname ( overrides config )
 * --dbport <number>    - set postgresql TCP port ( overrides config )
 * --database <name>    - set postgresql database name
 * --listen <number>    - set listening port ( overrides config )
 * --help               - print help and exit
 */
public class Starter {

    private static String LuiSrvName = null;
    
    private static Properties stConfig=null; // configuration properties
    private static File stHomeDir=null;      // jar file location
    private static File stConfigFile=null;   // configuration file location
    private static boolean stDebug=false;    // show some debugging messages
    private static File stAppFiles;          // appfiles upload directory location
    private static String stDbURL=null;      // database connection string
    private static String taskDispatcherTimeOut  = "3000";
    private static LuiSrv aLuiSrv = null;

    public static void main(final String[] pArgs) {
        try {
            // Loading the class registers the PostgreSQL driver with DriverManager, which
            // checkDatabase needs. If it is missing, the process exits with code 1 before any
            // configuration is read.
            if(Class.forName("org.postgresql.Driver")==null) {
                System.err.println("Can not load postgresql jdbc driver");
                System.exit(1);
            }
        } catch(final ClassNotFoundException ex) {
            System.err.printf("Can no load postgresql driver: %s %s\n", ex.getClass().getCanonicalName(), ex.getMessage());
            System.exit(1);
        }
        try {
            try {
                // This can only throw URISyntaxException while locating the jar directory. That
                // ends the process with code 100.
                parseParams(pArgs);
            } catch(final URISyntaxException ex) {
                printError(100, "Can not acceess config file. Does SelveRen started not from a filesystem?\nError: %s\n", ex.getMessage());
            }
            // Runs before the pool is built. Any failure here exits with codes 20 to 24, so later
            // steps can rely on a reachable database with the expected schema.
            checkDatabase();
            final LuiDbConnectPool aConnectPool=new LuiDbConnectPool(stDbURL, stConfig.getProperty("dbuser"), stConfig.getProperty("dbpasswd"), stConfig.getProperty("schema"), true, false, "LUI MetaData Access");
            final HashMap<String, String> aLUIParams=new HashMap<>();
            // The trailing separator lets the server append file names directly.
            aLUIParams.put("APP_FILES_PATH", new File(stConfig.getProperty("appfiles")).getAbsolutePath()+File.separator);
            aLUIParams.put("LUI_SCHEMA", stConfig.getProperty("schema"));
            aLUIParams.put("LUI_OWNER", stConfig.getProperty("owner"));
            aLuiSrv = new LuiSrv(aConnectPool, stConfig.getProperty("defApp"), stConfig.getProperty("plugins"), aLUIParams, taskDispatcherTimeOut, LuiSrvName);
            new LuiSessionDispatcher(aLuiSrv.mSeances, aLuiSrv).start();
            // parseParams has already checked that "listen" is between 1 and 65535, so this parse
            // cannot fail on a bad number.
            aLuiSrv.startTCPListener(null, Integer.parseInt(stConfig.getProperty("listen")));
        } catch(final Exception ex) {
            System.err.printf("Can not start LUI Server:\nException: %s\nError:%s\n", ex.getClass().getCanonicalName(), ex.getMessage());
            if(stDebug) {
                ex.printStackTrace(System.err);
            }            
            System.exit(101);
        }
        
        // The hook is registered only after a successful start, so aLuiSrv is never null inside
        // it.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {

                // If taskDisp is null, shutdown does nothing extra.
                if(aLuiSrv.taskDisp != null){
                    // Утсанавливаем состояние PAUSE для не початых заданий и ждем, когда все остальные задания завершатся.
                    aLuiSrv.taskDisp.clearNotRunTask();
                    if(aLuiSrv.taskDisp.asyncTasks.size() > 0) {
                        System.out.println("Breaking working async tasks....");
                        System.out.flush();
                        for(String tk : aLuiSrv.taskDisp.asyncTasks.keySet()) {
                            final LuiTaskAsync tas = aLuiSrv.taskDisp.asyncTasks.get(tk);
                            // Finished tasks need no stop request.
                            if(!tas.thread.isAlive()) continue;
                            final String stmt = "select lui_r_stop_async_task('" + tas.app.code + "','" + tas.frm.code + "','BREAK','STOP')";
                            System.out.print(tas.frm.code + "...");
                            System.out.flush();
                            // An error is printed but does not stop the loop, so every live task
                            // still gets its request.
                            try {
                                aLuiSrv.taskDisp.lc.getSelectResult(stmt);
                            } catch(SQLException ex) {
                                System.out.println("SQLError:" + ex.getLocalizedMessage());
                            } catch(Exception ex) {
                                System.out.println("Error:" + ex.getLocalizedMessage());
                            }
                            System.out.println("OK");
                            System.out.flush();
                        }
                        // Ждем завершения всех запущенных заданий и удаляем их.
                        do {
                            aLuiSrv.taskDisp.clearNotRunTask();
                        } while(aLuiSrv.taskDisp.asyncTasks.size() != 0);
                    }
                }
            }
        });
        
        // main never returns. It wakes every 600000 ms (10 minutes) to request a GC, and
        // interrupts are ignored.
        while(true) {
            try {
                Thread.sleep(600000);
            } catch(InterruptedException e) {
            }
            System.gc();
        }
    }

    /**
     * Checks is database available, contains specified schema with LUI metadata
     */
    private static final void checkDatabase() {
        stDbURL=String.format("jdbc:postgresql://%s:%s/%s", stConfig.getProperty("dbhost"), stConfig.getProperty("dbport"), stConfig.getProperty("database"));
        if(stDebug) System.out.printf("Trying to connect database \"%s\"\n", stDbURL);

        Connection aConn;
        try {
            aConn = DriverManager.getConnection(stDbURL, stConfig.getProperty("dbuser"), stConfig.getProperty("dbpasswd"));
        } catch(SQLException ex) {
            printError(20, "Connection to database \"%s\" failed with: %s\n", stDbURL, ex.getMessage());
            return;
        }

        String aStatement;

        try {
            // This assignment also gives aStatement a value before the next try block, whose catch
            // prints it.
            aStatement="SELECT COUNT(1) FROM pg_catalog.pg_tables WHERE schemaname=? and tablename in ( 'lui_t_value', 'lui_t_config', 'lui_t_language', 'lui_t_plugin', 'lui_t_message' )";
            try(final PreparedStatement aST=aConn.prepareStatement("SELECT COUNT(1) FROM pg_catalog.pg_tables WHERE schemaname=? and tablename in ( 'lui_t_value', 'lui_t_config', 'lui_t_language', 'lui_t_plugin', 'lui_t_message' )")) {
                aST.setString(1, stConfig.getProperty("schema"));
                try(final ResultSet aRS=aST.executeQuery()) {
                    aRS.next();
                    // All five metadata tables must be in the schema. Table names are unique
                    // within a schema, so 5 is the most the count can be. Anything less exits with
                    // code 22.
                    if(aRS.getInt(1)!=5) {
                        printError(22, "Schema \"%s\" does not exists ot corrupted in database \"%s\"", stConfig.getProperty("schema"), stDbURL);
                    }                    
                }
            }
        } catch(SQLException ex) {
            printError(21, "Can not read data from pg_catalog: %s", ex.getMessage());
            return;
        }

        try {
            CallableStatement aST;
            // The search path puts the LUI schema first, so the unqualified lui_r_refresh_roles()
            // below resolves there. Assigning aStatement inline makes the error message name the
            // statement that failed.
            aST=aConn.prepareCall(aStatement = "SET SESSION SEARCH_PATH = \""+ stConfig.getProperty("schema") +"\",\"$user\", public");
            aST.execute();
            aST.close();
            aStatement="SELECT lui_r_refresh_roles()"; //NOI18N
            aST=aConn.prepareCall("SELECT lui_r_refresh_roles()"); //NOI18N
            aST.execute();
            aST.close();
        } catch(SQLException ex) {
            printError(23, "Failed to run SQL statement '%s': %s", aStatement, ex.getMessage());
        }
        try {
            aConn.close();
        } catch(SQLException ex) {
            printError(24, "Unexpected error while disconnectiong from database: %s", ex.getMessage());
        }
    }

    /**
     * It helper function to print error message & exit
     * @param pCode
     * @param pFormat
     * @param pArgs 
     */
    private static void printError(int pCode, String pFormat, Object... pArgs) {
        // Prints the message, adds a newline if the format lacks one, and exits with pCode. It
        // never returns to the caller.
        System.err.printf(pFormat, pArgs);
        if(!pFormat.endsWith("\n")) System.err.println();
        System.err.println("Try \"--help\" option for more information");
        System.exit(pCode);
    }

    /**
     * Analyzer, parser, reader of configuration files & command line parameters
     * @param pArgs
     */
    private static void parseParams(final String[] pArgs) throws URISyntaxException {
        // A copy is needed because polling removes elements, and the list from Arrays.asList is
        // fixed-size.
        LinkedList<String> aArgs=new LinkedList<>(Arrays.asList(pArgs));

        // First analyze
        stHomeDir=new File(Starter.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
        // When run from a jar, the location is the jar file, so its parent is used. When run from
        // a class directory, the directory itself is used.
        if(!stHomeDir.isDirectory()) stHomeDir=stHomeDir.getParentFile();

        // The first pass looks only at --config, --debug and --help. That way the config file is
        // chosen, and debug output enabled, before the file is loaded.
        while(true) {
            // Parse command line parameters, searching only special ones for configuration
            // --config, --debug & --help
            if(aArgs.isEmpty()) break;
            String aParam=aArgs.pollFirst();
            if(aParam==null) break;
            if("--config".contentEquals(aParam)) {     // Configuration file location
                aParam=aArgs.pollFirst();
                if(aParam==null) {
                    printError(10, "Parameter \"--config\" present in command line, but configuration file location not specified");
                }
                stConfigFile = new File(aParam);
            }

            if("--debug".contentEquals(aParam)) {      // Show debugging messages
                stDebug=true;
            }

            if("--help".contentEquals(aParam)) {       // Show help and exit
                printHelp();
                System.exit(0);
            }
        }
        
        // The second pass starts again from the full argument list.
        aArgs=new LinkedList<>(Arrays.asList(pArgs)); // reset arguments parser collection

        // By default the config file is "SelveRen.cfg" next to the jar.
        if(stConfigFile==null) stConfigFile = new File(stHomeDir, "SelveRen.cfg");

        if(stDebug) System.out.printf("Using configuration file \"%s\"\n", stConfigFile.getAbsolutePath());
        
        // All three file checks exit with code 11.
        if(!stConfigFile.exists()) {
            printError(11, "Configuration file \"%s\" not exists", stConfigFile.getAbsolutePath());
        }

        if(!stConfigFile.isFile()) {
            printError(11, "Configuration file \"%s\" is not a file", stConfigFile.getAbsolutePath());
        }

        if(!stConfigFile.canRead()) {
            printError(11, "Configuration file \"%s\" is not readable", stConfigFile.getAbsolutePath());
        }

        // Load configuration properties
        final Properties defConfig=new Properties();
        defConfig.setProperty("dbuser", "lui_common");
        defConfig.setProperty("dbpasswd", "");
        defConfig.setProperty("dbhost", "localhost");
        defConfig.setProperty("dbport", "5432");
        defConfig.setProperty("database", "postgres");
        defConfig.setProperty("schema", "lui");
        defConfig.setProperty("owner", "lui");
        defConfig.setProperty("listen", "7777");
        defConfig.setProperty("appfiles", new File(stHomeDir,"appfiles").getAbsolutePath());
        defConfig.setProperty("plugins", new File(stHomeDir, "plugins").getAbsolutePath());
        defConfig.setProperty("taskDispatcherTimeOut", "3000");
        defConfig.setProperty("defApp", "LUI");
        // Keys missing from the file fall back to defConfig. defConfig also lists every key the
        // file may contain.
        stConfig=new Properties(defConfig);
        try(final FileReader aReader=new FileReader(stConfigFile)) {
            stConfig.load(aReader);
        } catch(FileNotFoundException ex) {
            printError(12, "Configuration file \"%s\" not found: %s", stConfigFile.getAbsolutePath(), ex.getMessage());
        } catch(IOException ex) {
            printError(12, "Failed to load configuration file \"%s\": %s", stConfigFile.getAbsolutePath(), ex.getMessage());
        }

        // Check contents
        for(final Object aParam: stConfig.keySet()) {
            if(!defConfig.containsKey(aParam)) {
                printError(13, "Unexpected parameter \"%s\" in configuration file \"%s\"", aParam, stConfigFile);
            }
        }

        // The second pass runs after the file is loaded, so command-line values override the file.
        while(true) {
            // Analyze arguments & overwriting configuration file
            if(aArgs.isEmpty()) break;
            String aParam = aArgs.pollFirst();
            if(aParam == null) break;
            switch(aParam) {
                case "--debug":
                    // already processed, do nothing
                    break;
                
                case "--config": // Configuration file already processed, skip next parameter and do nothing
                    // Skips the path, which the first pass has already used.
                    aArgs.pollFirst();
                    break;

                case "--dbuser":
                case "--dbpasswd":
                case "--dbhost":
                case "--dbport":
                case "--database":
                case "--listen":
                case "--schema":
                case "--plugins":
                case "--defApp":
                case "--appfiles":
                case "--taskDispatcherTimeOut":
                    // A missing or empty value exits with code 10.
                    String aVal=aArgs.pollFirst();
                    if(aVal==null || aVal.isEmpty()) {
                        printError(10, "No value specified for parameter \"%s\"", aParam);
                    }
                    // Strips the leading dashes, so "--dbport" sets the "dbport" property.
                    aParam=aParam.substring(2);
                    stConfig.setProperty(aParam, aVal);
                    break;

                case "--pidfile":
                    // Save pid
                    aVal=aArgs.pollFirst();
                    if(aVal==null || aVal.isEmpty()) {
                        printError(10, "No value specified for parameter \"%s\"", aParam);
                    }
                    int aPid;
                    try {
                        // On Linux, /proc/self resolves to /proc/<pid>, so the canonical name is
                        // the process id. Where that fails, only a warning is printed and no pid
                        // file is written.
                        aPid=Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
                    } catch(IOException | NumberFormatException ex) {
                        System.err.printf("Warning: Can not stat /proc/self pseudofile: %s %s\n", ex.getClass().getCanonicalName(), ex.getMessage());
                        break;
                    }
                    // PrintWriter creates or truncates the file.
                    try(final PrintWriter aPidWriter=new PrintWriter(aVal)) {
                        aPidWriter.printf("%d\n", aPid);
                    } catch(Exception ex) {
                        System.err.printf("Warning: Can not write pid to '%s': %s %s\n", aVal, ex.getClass().getCanonicalName(), ex.getMessage());
                    }
                    break;

                default:
                    // Any other argument exits with code 9.
                    printError(9, "Unexpected parameter \"%s\"", aParam);
            }
        }

        if(stDebug) {
            System.out.println("Configuration:");
            // entrySet() lists only values from the file or command line. Defaults are not shown.
            stConfig.entrySet().forEach((aProp) -> {
                System.out.printf(" \"%s\":\"%s\"\n", aProp.getKey(), aProp.getValue());
            });
        }

        // A value that is not a number leaves -1, which fails the range check and exits with code
        // 14.
        int aPort=-1;
        try {
            aPort=Integer.parseInt(stConfig.getProperty("dbport"));
        } catch(Exception ex) {
        }
        if(aPort < 1 || aPort > 65535) {
            printError(14, "%s value must be an integer between 1 and 65535, not %s", "dbport", stConfig.getProperty("dbport"));
        }

        aPort=-1;
        try {
            aPort=Integer.parseInt(stConfig.getProperty("listen"));
        } catch(Exception ex) {
        }
        if(aPort < 1 || aPort > 65535) {
            printError(14, "%s value must be an integer between 1 and 65535, not %s", "listen", stConfig.getProperty("listen"));
        }

        // This must run after the command-line overrides, so the name uses the final "listen"
        // port.
        LuiSrvName = generateServerName();

        // async tasks dispatcher timeout
        taskDispatcherTimeOut = stConfig.getProperty("taskDispatcherTimeOut");

        // Check appfiles directory location
        stAppFiles=new File(stConfig.getProperty("appfiles"));
        // These checks run in order, so the message names the first one that fails. Each exits
        // with code 15.
        if(!stAppFiles.exists()) printError(15, "appfiles directory \"%s\" does not exists", stConfig.getProperty("appfiles"));
        if(!stAppFiles.isDirectory()) printError(15, "appfiles directory \"%s\" is not a directory", stConfig.getProperty("appfiles"));
        if(!stAppFiles.canWrite()) printError(15, "appfiles directory \"%s\" is not writeable", stConfig.getProperty("appfiles"));
    }

    /**
     * Return Server Name generated from local IP address and 'listen' propertyes
     * @return  server name
     */
    public static String generateServerName() {
        String myLANIP = "?", myLANNAME = "?";
        try {
            InetAddress addr = InetAddress.getLocalHost();
            myLANIP = addr.getHostAddress();
            myLANNAME = addr.getCanonicalHostName();
        } catch(UnknownHostException ex) {
            myLANIP = "?";
            myLANNAME = "?";
        }
        // If the local host cannot be resolved with the default port, this gives "?/?:7777".
        return myLANNAME + "/" + myLANIP + ":" + (stConfig == null ? "?" : stConfig.getProperty("listen"));
    }


    /**
     * Print message with help
     */
    private static void printHelp() {
        System.out.println(""+
"Usage\n"+
" --config <path>        - use specified configuration file\n"+
"--debug                - run in debug mode\n"+
"--dbhost <ip|dns>      - PostgreSQL database address\n"+
"--dbport <number>      - PostgreSQL database TCP port (default 5432)\n"+
"--database <name>      - PostgreSQL database name\n"+
"--schema <name>        - LUI Metadata schema name in database\n"+
"--dbuser <name>        - LUI \"common\" user name\n"+
"--dbpasswd <password>  - LUI \"common\" user password\n"+
"--taskDispatcherTimeOut <msec>  - Async tasks dispatcher time out in milliseconds. If \"0\" then dispatcher not starting\n"+
"--appfiles <path>      - LUI file upload directory path (must be same to \"appfiles\" in LUI Web Application config\n"+
"--listen <number>      - TCP port to listen incoming connections from LUI Web Application\n"+
"--plugins <path>       - path to plugins directory\n"+
"--pidfile <path>       - file to write process id (On linux only. Not a reiable method. Uses /proc/self pseudo file))\n"+
"--help                 - show this help\n");
    }
}
