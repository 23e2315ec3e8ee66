/*
 * Runs one command-line invocation from start to exit. It finds the install base path, loads the
 * profile from scripts/vmcliprofile and parses the arguments, then logs a start banner that
 * includes build data read from the jar manifest. After that it either runs one Function created
 * by reflection, keeps a daemon thread alive until it stops, prints version information, or drops
 * a daemon_stop marker file, and it then calls System.exit with the accumulated return code.
 * Static state shared with the rest of the program holds the profile, a lazily created and
 * migrated database connection, the highest return code so far, temp files keyed by name, and
 * flags for down-level backends. setBasePath must run before anything that builds paths from
 * getBasePath, and checkDownLevelCommand must run before getBackends caches its list, because that
 * list honours the down-level flags.
 */
package com.ibm.storage.vmcli;

import com.ibm.storage.vmcli.cli.CliFunctionParser;
import com.ibm.storage.vmcli.constants.Release;
import com.ibm.storage.vmcli.constants.VmcliConstants;
import com.ibm.storage.vmcli.dao.ConnectionProvider;
import com.ibm.storage.vmcli.dao.DaoFactory;
import com.ibm.storage.vmcli.dao.DaoFactoryProvider;
import com.ibm.storage.vmcli.dao.DerbyDBInitialize;
import com.ibm.storage.vmcli.dao.DerbyDbUtilsDao;
import com.ibm.storage.vmcli.dao.DerbySettingDao;
import com.ibm.storage.vmcli.dao.IDbUtilsDao;
import com.ibm.storage.vmcli.dao.ISettingDao;
import com.ibm.storage.vmcli.dao.ITaskDao;
import com.ibm.storage.vmcli.data.Setting;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.functions.Function;
import com.ibm.storage.vmcli.functions.VersionsCollector;
import com.ibm.storage.vmcli.msg.Messages;
import com.ibm.storage.vmcli.profile.VmcliProfile;
import com.ibm.storage.vmcli.utils.VmcliInputStream;
import com.ibm.storage.vmcli.utils.VmcliStringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * Main class of VmcliApplication, is used to start the CLI
 * 
 */
public final class Vmcli {

    /**
     * Logger named FUNCTIONS; every log line of this class goes to it, including the start and end
     * banners.
     */
    private static Logger mLog = LogManager.getLogger("FUNCTIONS");
    /**
     * Loaded once in runVmcli and left null if loading throws; a null profile skips the whole
     * banner, function, daemon and version block.
     */
    private static VmcliProfile mVmcliProfile = null;
    /**
     * Singleton provider, fetched in runVmcli or lazily by getConnection, whichever comes first.
     */
    private static ConnectionProvider mConProvider = null;

    /**
     * Connection cached by getConnection and reused while isValid answers true within its timeout.
     */
    private static Connection con = null;
    /**
     * Comma-separated result of getBackends; once it is non-null it is returned as is and never
     * recomputed.
     */
    private static String backends = null;
    /**
     * Volatile because the daemon thread clears it through setDeamonRunning while the main loop
     * and the shutdown hook poll it from other threads.
     */
    private static volatile boolean isDaemonRunning = false;
    /**
     * Only suppresses console output; writeError and writeWarning still raise the return code when
     * silent.
     */
    private static boolean isSilent = false;
    /**
     * Created only in daemon mode; the shutdown hook checks it for null because the hook is also
     * registered only then.
     */
    private static VmcliDaemonThread daemon = null;
    /**
     * Null until setBasePath runs; profile, backend directories and the daemon_stop file are all
     * resolved against it.
     */
    private static File basePath = null;
    /**
     * Highest severity seen so far: 0 for success, 1 set by writeWarning, 2 set by any error path;
     * it becomes the process exit code.
     */
    private static int mReturnCode = 0;
    /**
     * Maps a caller-chosen name to its temp file; created on the first getTempFile call, so it
     * stays null when no temp file was requested.
     */
    private static Map<String, File> mTempFiles = null;

    /**
     * Set by checkDownLevelCommand when the Const.FCM backend is down level but the function is
     * still allowed; getBackends then leaves that backend out. The TSM flag below works the same
     * way for the Const.TSM backend.
     */
    private static boolean fcmDownLevel = false;
    private static boolean tsmDownLevel = false;

    /**
     * No other instances are made; main creates the single one that runs runVmcli.
     */
    private Vmcli() {

    }

    /**
     * Registered as a JVM shutdown hook in daemon mode only. It asks the daemon to stop, waits for
     * it and writes the closing banner with the current return code.
     */
    public class ShutdownHookThread extends Thread {

        @Override
        public synchronized void run() {
            mLog.info(Messages.getString("FMM16019I.DAEMON_SHUTDOWN"));
            if (daemon != null) {
                daemon.setKeepGoing(false);
                // Polls every 500 ms at most 60 times, so the hook waits up to about 30 seconds
                // for isDaemonRunning to turn false and then writes the banner anyway.
                int counter = 0;
                try {
                    while (isDaemonRunning) {
                        if (counter++ < 60) {
                            sleep(500);
                        } else {
                            break;
                        }
                    }
                    // Same closing block runVmcli writes at its end, so a shutdown that interrupts
                    // the daemon still logs the return code.
                    mLog.info("");
                    mLog.info("##################################################################"); //$NON-NLS-1$
                    mLog.info(Messages.getString("FMM16014I.RETURN_CODE", mReturnCode)); //$NON-NLS-1$
                    mLog.info(Messages.getString("FMM16015I.END_HASH")); //$NON-NLS-1$
                    mLog.info(""); //$NON-NLS-1$
                } catch (InterruptedException e) {
                    mLog.debug("Waiting for clean end of daemon process was interrupted");
                }
            }
        }

    }

    /**
     * Runs every stage in order and never returns normally, because each path ends in System.exit.
     * A parse failure leaves cfp null, which skips the function, daemon, version and stop steps
     * while still logging the banner and exiting with code 2.
     */
    private void runVmcli(String[] args) {

        // first setup the base path; needed later on
        setBasePath();

        // A single timestamp is rendered three ways so that the start time, the trace suffix
        // passed to the profile and the thread name match. For example, 14:05:09.123 becomes the
        // thread name 140509123.
        Date now = new Date();
        SimpleDateFormat dateFormatf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssS"); //$NON-NLS-1$
        SimpleDateFormat dateFormatTrace = new SimpleDateFormat("yyyyMMddHHmmssS"); //$NON-NLS-1$
        SimpleDateFormat dateFormatThreadName = new SimpleDateFormat("HHmmssS"); //$NON-NLS-1$
        String formatedDate = dateFormatf.format(now);
        String formatedDateTrace = dateFormatTrace.format(now);
        String threadName = dateFormatThreadName.format(now);
        // The thread is renamed to the start time, so log lines from this run can be told apart
        // from those of other runs.
        Thread.currentThread().setName(threadName);

        // Resolves to <base>/scripts/vmcliprofile, which is why setBasePath has to run first.
        String vmcliprofile = getBasePath() + File.separator + "scripts" + File.separator + "vmcliprofile";

        CliFunctionParser cfp = null;
        try {
            // If this throws, the outer catch reports FMM16000E, mVmcliProfile stays null and
            // argument parsing is skipped.
            mVmcliProfile = new VmcliProfile(vmcliprofile, formatedDateTrace);

            try {
                // On failure cfp stays null, writeError sets return code 2, and the usage for the
                // function named in the exception is printed.
                cfp = new CliFunctionParser(args);
            } catch (VmcliException e) {
                writeError(Messages.getString("FMM16005E.CMDLINE_PARSE")); //$NON-NLS-1$
                if (e != null) {
                    // An unrecognized option arrives two causes deep and is reported with its own
                    // message. Otherwise the direct cause's message is used, falling back to the
                    // exception's own message.
                    if (e.getCause() != null && e.getCause().getCause() instanceof UnrecognizedOptionException) {
                        writeError(Messages.getString("FMM16092E.UNRECOGNIZED_OPTION", e.getCause().getCause().getMessage())); //$NON-NLS-1$
                    } else if (e.getCause() != null && e.getCause().getMessage() != null) {
                        writeError(e.getCause().getMessage());
                    } else if (e.getMessage() != null) {
                        writeError(e.getMessage());
                    }
                }
                // printing the corresponding syntax in the help message
                // @formatter:off
                CliFunctionParser p = new CliFunctionParser();
                // A parser built without arguments serves only to print the syntax of the function
                // that failed to parse.
                System.out.println();
                p.printUsage(e.getVmcliFunction());
                // @formatter:on
            }
            // Stores VMCLI_TRACE_NAME in the log4j ThreadContext of this thread: daemon, stop,
            // version, or else the function name.
            if (cfp != null) {
                if (cfp.isDaemonMode()) {
                    ThreadContext.put("VMCLI_TRACE_NAME", "daemon");
                } else if (cfp.stopDaemon()) {
                    ThreadContext.put("VMCLI_TRACE_NAME", "stop");
                } else if (cfp.showVersion()) {
                    ThreadContext.put("VMCLI_TRACE_NAME", "version");
                } else {
                    ThreadContext.put("VMCLI_TRACE_NAME", cfp.getFunction());
                }
            }
            mLog.debug("BasePath: " + getBasePath().getAbsolutePath());
        } catch (VmcliException e) {
            writeError(Messages.getString("FMM16000E.READPROFILE"), e); //$NON-NLS-1$
        }

        // Joins the Build-Version and Built-Date manifest values with one space, in the order the
        // manifest iterator yields them. For example, values v1 and d1 give "v1 d1"; the string
        // stays empty when neither attribute is present.
        String buildString = ""; //$NON-NLS-1$

        // Everything up to the closing banner needs the loaded profile; without it, only the
        // stop-daemon step and the final exit run.
        if (mVmcliProfile != null) {

            mLog.info(""); //$NON-NLS-1$
            mLog.info(Messages.getString("FMM16001I.START_HASH")); //$NON-NLS-1$
            mLog.info(Messages.getString("FMM16002I.START_TIME", formatedDate)); //$NON-NLS-1$
            mLog.info(Messages.getString("FMM16003I.VERSION", Release.DISPLAY_VERSION)); //$NON-NLS-1$
            mLog.info(Messages.getString("FMM16004I.ARG_LIST", Arrays.toString(args))); //$NON-NLS-1$
            mLog.info("##################################################################"); //$NON-NLS-1$
            mLog.info(""); //$NON-NLS-1$

            try {
                // Code-source location of this class; when classes run from a directory rather
                // than a jar, the manifest is not read and buildString stays empty.
                File jarFile = new File(Vmcli.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                if (!jarFile.isDirectory()) {
                    JarFile jar = new JarFile(jarFile);
                    Manifest manifest = jar.getManifest();
                    // The jar is closed right after getManifest because the returned Manifest is
                    // already read into memory.
                    jar.close();
                    Attributes attrs = manifest.getMainAttributes();
                    Iterator<Object> it = attrs.keySet().iterator();
                    while (it.hasNext()) {
                        Attributes.Name attrName = (Attributes.Name) it.next();
                        String attrValue = attrs.getValue(attrName);
                        if (attrName.toString().equals("Build-Version")) { //$NON-NLS-1$
                            buildString += (buildString.length() > 0 ? " " : ""); //$NON-NLS-1$ //$NON-NLS-2$
                            buildString += attrValue;
                        }
                        if (attrName.toString().equals("Built-Date")) { //$NON-NLS-1$
                            buildString += (buildString.length() > 0 ? " " : ""); //$NON-NLS-1$ //$NON-NLS-2$
                            buildString += attrValue;
                        }
                        mLog.debug(attrName + ": " + attrValue); //$NON-NLS-1$
                    }
                }
            } catch (URISyntaxException e) {
                mLog.error(e);
            } catch (IOException e) {
                mLog.error(e);
            }

            // The provider is set before the down-level check because that check may call
            // getConnection to look up a task.
            mConProvider = ConnectionProvider.getInstance();

            // check if command is compatible with down level installations
            if (cfp != null && cfp.runFunction()) {
                // The down-level check runs before the function class is loaded; on failure it
                // exits at once with code 2 and prints the console end lines, but the closing log
                // banner is not written.
                try {
                    checkDownLevelCommand(cfp);
                } catch (VmcliException ve) {
                    writeError(Messages.get("FMM16012E.FUNCTION_EXECUTION"), ve);
                    mReturnCode = 2;
                    System.out.println(Messages.getString("Const._INFO") + " " + Messages.getString("FMM16014I.RETURN_CODE", mReturnCode));
                    System.out.println(Messages.getString("Const._END"));
                    System.exit(mReturnCode);

                }
            }

            // Stays null when reflection fails; every catch branch below reports an error, which
            // sets return code 2, so the run step is skipped.
            Function vFunct = null;

            if (cfp != null && cfp.runFunction()) {
                // create the function
                try {
                    mLog.debug("reflecting function ... ");
                    @SuppressWarnings("unchecked")
                    Class<Function> c = (Class<Function>) Class.forName(cfp.getFunctionClassName());
                    Constructor<Function> constr = c.getConstructor();
                    vFunct = constr.newInstance();
                    mLog.debug("reflecting function ... done");
                } catch (ClassNotFoundException e) {
                    writeError(Messages.getString("FMM16006E.UNKNOWN_FUNCTION", cfp.getFunction()), e); //$NON-NLS-1$
                } catch (SecurityException e) {
                    writeError(Messages.getString("FMM16007E.ACCESS_CONSTRUCTOR", cfp.getFunction()), e); //$NON-NLS-1$
                } catch (NoSuchMethodException e) {
                    writeError(Messages.getString("FMM16008E.CONSTRUCTOR_NOT_FOUND", cfp.getFunction()), e); //$NON-NLS-1$
                } catch (IllegalArgumentException e) {
                    writeError(Messages.getString("FMM16009E.WRONG_ARGUMENTS_FOR_CONSTRUCTOR", cfp.getFunction()), e); //$NON-NLS-1$
                } catch (InstantiationException e) {
                    writeError(Messages.getString("FMM16010E.UNABLE_TO_INSTANTIATE_CONSTRUCTOR", cfp.getFunction()), e); //$NON-NLS-1$
                } catch (IllegalAccessException e) {
                    writeError(Messages.getString("FMM16007E.ACCESS_CONSTRUCTOR", cfp.getFunction()), e); //$NON-NLS-1$
                } catch (InvocationTargetException e) {
                    writeError(Messages.getString("FMM16011E.UNABLE_TO_INVOKE_CONSTRUCTOR", cfp.getFunction()), e); //$NON-NLS-1$
                }

                // run the function
                if (vFunct != null) {
                    try {
                        // check Derby database space; below the required space the function does not run
                        if (checkDerbyDbSpace()) {
                            vFunct.handleFunction(cfp.getChildParser());
                        }
                    } catch (Exception e) {
                        // A ParseException raised while the function parses its own options prints
                        // that message and the function's usage instead of the generic execution
                        // error.
                        if (e.getCause() != null && e.getCause().getMessage() != null && e.getCause() instanceof org.apache.commons.cli.ParseException) {
                            writeError(e.getCause().getMessage());
                            // printing the corresponding syntax in the help
                            // message
                            // @formatter:off
                            CliFunctionParser p = new CliFunctionParser();
                            System.out.println();
                            p.printUsage(cfp.getFunction());
                            // @formatter:on
                        } else {
                            writeError(Messages.getString("FMM16012E.FUNCTION_EXECUTION"), e); //$NON-NLS-1$
                        }
                    } finally {
                        // Runs whether handleFunction returned, threw, or was skipped for lack of
                        // disk space, so files obtained through getTempFile do not outlive the
                        // function.
                        deleteAllTempFiles();
                    }
                }
            }
            if (cfp != null && cfp.isDaemonMode()) {

                // catch CTRL-C
                Runtime.getRuntime().addShutdownHook(new ShutdownHookThread());

                // create the daemon
                daemon = new VmcliDaemonThread("daemon");
                // Set before start, so the wait loop below cannot see false before the daemon
                // thread has run; within this class only setDeamonRunning(false) ends that loop.
                isDaemonRunning = true;
                daemon.start();
                mLog.debug("daemon started");

                // just wait as long as demon is running
                mLog.debug("loop while daemon is running");
                while (isDaemonRunning) {
                    try {
                        // Checks the flag once a second; an interrupt is only logged and waiting
                        // continues.
                        Thread.currentThread().sleep(1000);
                    } catch (InterruptedException e) {
                        mLog.debug("someone interrupted my sleep", e); //$NON-NLS-1$
                    }
                }
                // After the flag drops, the daemon thread is interrupted in case it is still
                // blocked.
                mLog.debug("daemon not running");

                // kill the daemon
                daemon.interrupt();
            }

            // print Version message
            if (cfp != null && cfp.showVersion()) {
                // Writes the version twice: once as a localized message and once as a "#PARAM
                // VmcliVersion: ... Build: ..." line.
                writeLine(Messages.getString("FMM16013I.VMCLI_VERSION", Release.DISPLAY_VERSION, buildString)); //$NON-NLS-1$
                writeLine("#PARAM VmcliVersion: " + Release.DISPLAY_VERSION + " Build: " + buildString);

                VersionsCollector versionCol = new VersionsCollector();
                try {
                    // Each backend whose version is known adds a #PARAM line, and each
                    // DOWNLEVEL_PRODUCT_FCM or DOWNLEVEL_PRODUCT_TSM setting in the returned list
                    // adds a down-level #PARAM line naming that product tag; names are matched
                    // case-insensitively.
                    ArrayList<Setting> downLevelList = versionCol.checkForDownLevelProduct();

                    if (versionCol.getFcmVersion() != null) {
                        writeLine(Messages.get("Const._PARAM") + " " + Messages.get("Const.FCM.Version_TAG") + ": " + versionCol.getFcmVersion());
                    }

                    if (versionCol.getTsm4VeVersion() != null) {
                        writeLine(Messages.get("Const._PARAM") + " " + Messages.get("Const.TSM.Version_TAG") + ": " + versionCol.getTsm4VeVersion());
                    }

                    if (downLevelList != null) {
                        Iterator<Setting> downLevelIter = downLevelList.iterator();
                        while (downLevelIter.hasNext()) {
                            Setting setting = downLevelIter.next();
                            if (setting.getName().equalsIgnoreCase("DOWNLEVEL_PRODUCT_FCM")) {
                                writeLine(Messages.get("Const._PARAM") + " " + Messages.get("Const.DOWNLEVEL_TAG") + ": "
                                        + Messages.get("Const.FCM.PRODUCT_TAG"));
                            } else if (setting.getName().equalsIgnoreCase("DOWNLEVEL_PRODUCT_TSM")) {
                                writeLine(Messages.get("Const._PARAM") + " " + Messages.get("Const.DOWNLEVEL_TAG") + ": "
                                        + Messages.get("Const.TSM.PRODUCT_TAG"));
                            }
                        }
                    }

                } catch (VmcliException e) {
                    // Lines already printed stay on the console; the failure raises the return
                    // code to 2.
                    writeError(Messages.get("FMM16115E.RETRIEVE_VERSIONS_FAILED"));
                    mLog.error(e);
                }
            }

            // Closing banner; the return code logged here is the same one passed to System.exit
            // below, since nothing after this point changes it.
            mLog.info(""); //$NON-NLS-1$
            mLog.info("##################################################################"); //$NON-NLS-1$
            mLog.info(Messages.getString("FMM16014I.RETURN_CODE", mReturnCode)); //$NON-NLS-1$
            mLog.info(Messages.getString("FMM16015I.END_HASH")); //$NON-NLS-1$
            mLog.info(""); //$NON-NLS-1$
        }

        // Sits outside the profile block, so a stop request is written even if the profile failed
        // to load. It creates an empty <base>/daemon_stop file, and createNewFile simply returns
        // false without an error when the file already exists.
        if (cfp != null && cfp.stopDaemon()) {
            String fs = File.separator;
            File stopDaemon = new File(getBasePath() + fs + "daemon_stop");
            try {
                stopDaemon.createNewFile();
            } catch (IOException e) {
                writeError("Unable to create the file " + stopDaemon.getName());
            }
        }
        // The console end lines report the final code; for example, a run that only produced
        // warnings exits with 1.
        System.out.println(Messages.getString("Const._INFO") + " " + Messages.getString("FMM16014I.RETURN_CODE", mReturnCode));
        System.out.println(Messages.getString("Const._END"));
        System.exit(mReturnCode);
    } // run

    /**
     * this is the main method
     * 
     * @param args
     *            (FUNCTION [options]) to be specified at the command line
     */
    public static void main(String[] args) {
        // run vmcli
        new Vmcli().runVmcli(args);
    } // main

    /**
     * Sets the return code for the application
     * 
     * @param rc
     *            is the return code which has been thrown during execution of
     *            an function. Obviously an already set return code will be
     *            overwritten with a higher one.
     */
    public static void setReturnCode(int rc) {
        // Keeps the maximum. With current 1 and rc 2 the result is 2; with current 2 and rc 1 it
        // stays 2, so a warning never lowers an error.
        mReturnCode = mReturnCode < rc ? rc : mReturnCode;
    } // setReturnCode

    /**
     * Resets the return code to 0
     */
    public static void resetReturnCode() {
        // Afterwards writeWarning and writeError start raising the code again from 0.
        mReturnCode = 0;
    } // resetReturnCode

    /**
     * Returns the highest return code seen since last call of resetReturn code
     * 
     * @return Returns the current return code
     */
    public static int getReturnCode() {
        return mReturnCode;
    } // getReturnCode

    /**
     * @return Returns the VmcliProfile
     * @throws VmcliException
     */

    public static VmcliProfile getVmcliProfile() throws VmcliException {
        // Returns null before runVmcli has loaded the profile or when loading failed; this body
        // itself never throws.
        return mVmcliProfile;
    }

    /**
     * @return Returns an active database connection, or null if no valid
     *         connection could be established
     */
    public static Connection getConnection() throws VmcliDBException {
        // A cached connection is reused only if isValid succeeds within 10 seconds. Otherwise a
        // new one is set up from the profile, and the schema checks below run again on it.
        try {
            if (con != null && con.isValid(10)) {
                return con;
            }
            if (mConProvider == null) {
                mConProvider = ConnectionProvider.getInstance();
            }
            // use mVmcliProfile to get parameters for database connection
            mConProvider.setupConnection(mVmcliProfile);
            con = mConProvider.getConnection();

            // Returns null rather than throwing when the provider reports no valid connection,
            // even though con has already been reassigned.
            if (!mConProvider.hasValidConnection()) {
                return null;
            }
            IDbUtilsDao utilsDao = new DerbyDbUtilsDao(con);
            // Creates the whole schema when it is missing. Each following step tests for one
            // column, column type or constraint before changing it, so an older database is
            // brought forward and a current one is left as is.
            if (!utilsDao.schemaExists(Messages.getString("Const.DB_SCHEMA_NAME"))) { //$NON-NLS-1$
                DerbyDBInitialize.initializeDB(con);
            }

            // Add column isTemplate to the database
            if (!utilsDao.columnExists(Messages
                    .getString("Const.DB_SCHEMA_NAME"), "VM_BACKUP", "ISTEMPLATE")) { //$NON-NLS-1$
                DerbyDBInitialize.updateTables(con,
                        Messages.getString("Const.DB_UPDATE_STATEMENT"));
            }

            // Add column DATASTORENAME to the database table
            // VM_BACKUP_DATASTORES
            if (!utilsDao.columnExists(Messages
                    .getString("Const.DB_SCHEMA_NAME"),
                    "VM_BACKUP_DATASTORES", "DATASTORENAME")) { //$NON-NLS-1$
                DerbyDBInitialize
                        .updateTables(
                                con,
                                Messages.getString("Const.ADD_DATASTORENAME")); //$NON-NLS-1$
            }

            // change data type of column OBJECT_LIST_FILE in TASKS table from
            // LONG VARCHAR to
            // CLOB if necessary
            if (utilsDao.getTypeOfColumn(
                    Messages.getString("Const.DB_SCHEMA_NAME"), "TASKS",
                    "OBJECT_LIST_FILE").equalsIgnoreCase(
                    Messages.getString("Const.LONG_VARCHAR"))) { //$NON-NLS-1$ 
                DerbyDBInitialize.changeDataTypeForColumn(con,
                        Messages.getString("Const.DB_SCHEMA_NAME"), "TASKS", //$NON-NLS-1$
                        "OBJECT_LIST_FILE", //$NON-NLS-1$
                        Messages.getString("Const.CLOB")); //$NON-NLS-1$
            }

            // Failures while adding either unique key are only logged at debug level, so the
            // connection is still returned.
            try {
                if (!utilsDao.constraintExists("TASK_TYPE_UK")) { //$NON-NLS-1$
                    DerbyDBInitialize.updateTables(con,
                            Messages.getString("Const.TASK_TYPE_UK")); //$NON-NLS-1$
                }
            } catch (VmcliDBException e) {
                mLog.debug("Failed to create unique key TASK_TYPE_UK");
            }

            try {
                if (!utilsDao.constraintExists("TAG_TYPE_UK")) { //$NON-NLS-1$
                    DerbyDBInitialize.updateTables(con,
                            Messages.getString("Const.TAG_TYPE_UK")); //$NON-NLS-1$
                }
            } catch (VmcliDBException e) {
                mLog.debug("Failed to create unique key TAG_TYPE_UK");
            }

            return con;
        } catch (SQLException e) {
            throw new VmcliDBException(
                    Messages.getString("FMM16016E.DB_CONNECT_FAILED"), e); //$NON-NLS-1$
        }
    }

    /**
     * @return ConnectionProvider used by Functions to retrieve new connections
     */
    public static ConnectionProvider getConnectionProvider() {
        return mConProvider;
    }

    /**
     * Write Error to log file. StackTrace is only printed if the VmcliException
     * requests it.
     * 
     * @param additionalMessage
     *            to be written
     * @param t
     *            throwable to read error information from.
     */
    public static void writeError(String additionalMessage, Throwable t) {

        // With a message, the stack trace is logged at error level only when a VmcliException asks
        // for it; otherwise the message goes to error level and the trace to debug level.
        if (additionalMessage != null) {
            if (t instanceof VmcliException && ((VmcliException) t).isPrintStackTrace()) {
                mLog.error("#ERROR " + additionalMessage, t); //$NON-NLS-1$
            } else {
                mLog.error(additionalMessage);
                mLog.error(t.getMessage());
                mLog.debug("print stacktrace", t);
            }
            if (!isSilent) {
                System.out.println(Messages.getString("Const._ERROR") + " " + additionalMessage); //$NON-NLS-1$
            }
        } else {
            // Without a message, the throwable alone is logged with its trace.
            mLog.error("", t); //$NON-NLS-1$
        }

        // Printed in both branches, so with a message the console shows two _ERROR lines: the
        // message, then the throwable's text.
        if (!isSilent) {
            System.out.println(Messages.getString("Const._ERROR") + " " + t.getMessage()); //$NON-NLS-1$
        }

        // set return code to 2 if not already done by previous error exception
        mReturnCode = mReturnCode < 2 ? 2 : mReturnCode;

    } // writeError

    /**
     * Writes an error to the logfile and flags this to the user
     * 
     * @param msg
     *            is the message flagged to the user and written into the
     *            logfile
     */
    public static void writeError(String msg) {
        // Same severity effect as the two-argument form, but no throwable is logged.
        mLog.error(msg);
        if (!isSilent) {
            System.out.println(Messages.getString("Const._ERROR") + " " + msg); //$NON-NLS-1$
        }
        // Raises the return code to at least 2 without lowering a higher one.
        setReturnCode(2);
    }

    /**
     * Writes an warning to the logfile and flags this to the user
     * 
     * @param msg
     *            is the message flagged to the user and written into the
     *            logfile
     */
    public static void writeWarning(String msg) {
        // Logged at warn level and prefixed with _WARNING on the console.
        mLog.warn(msg);
        if (!isSilent) {
            System.out.println(Messages.getString("Const._WARNING") + " " + msg); //$NON-NLS-1$
        }
        // Warnings give 1, which stays below any error already recorded.
        setReturnCode(1);
    }

    /**
     * Write Info message (same as write Error) to the logfile and flags this to
     * the user
     * 
     * @param message
     *            to be written
     */
    public static void writeInfo(String message) {
        // Sends to the console unless output is silenced.
        writeInfo(message, !isSilent);
    }

    /**
     * Write Info message (same as write Error) to the logfile and flags this to
     * the user
     * 
     * @param message
     *            to be written
     * @param systemOutput
     *            sends message to console if true
     */
    public static void writeInfo(String message, boolean systemOutput) {
        // Logged at info level; the console copy is prefixed with _INFO.
        mLog.info(message);
        if (systemOutput) {
            System.out.println(Messages.getString("Const._INFO") + " " + message); //$NON-NLS-1$
        }
    }

    /**
     * Message is written to the logfile and, unless silent, to the user
     * interface
     * 
     * @param message
     *            to be written
     */
    public static void writeLine(String message) {
        // Console output follows the silent flag, as in writeInfo.
        writeLine(message, !isSilent);
    } // writeLine

    /**
     * Message is written to the logfile and - optionally - to the user
     * interface
     * 
     * @param message
     *            to be written
     * @param systemOutput
     *            sends message to console if true
     */
    public static void writeLine(String message, boolean systemOutput) {
        // The log copy is written at debug level only, unlike writeInfo, while the console copy
        // has no prefix.
        mLog.debug(message);
        if (systemOutput) {
            System.out.println(message);
        }
    } // writeLine

    /**
     * Prints out a last message and terminates vmcli with returncode 2
     * 
     * @param msg
     *            The abort message
     */
    public static void abort(String msg) {
        // Exits immediately with 2, without the closing banner, the console end lines or temp-file
        // deletion.
        mLog.error(Messages.getString("Const._ABORT") + " " + msg); //$NON-NLS-1$
        System.exit(2);
    } // abort

    /**
     * set vmcli running mode. if true, command interpreter is started
     * 
     * @param isRunning
     *            is the interpreter started
     */
    public static void setDeamonRunning(boolean isRunning) {
        // Clearing this ends both the wait loop in runVmcli and the wait in the shutdown hook.
        isDaemonRunning = isRunning;
    } // setDeamonRunning

    /**
     * set status of vmcli output.
     * 
     * @param silent
     *            suppresses messages; return code is still set
     */
    public static void setSilent(boolean silent) {
        // Affects every later writeError, writeWarning, writeInfo and writeLine call that does not
        // pass its own console flag.
        isSilent = silent;
    }

    public static File getBasePath() {
        // Null until setBasePath has run.
        return basePath;
    }

    /**
     * Reads a text file into a string. It analyzes first 50 bytes of file. if
     * a '0' is found then binary stream is assumed and an exception is thrown.
     * 
     * @param inputFile
     *            File which needs to be read in.
     * @return string containing the content of the file
     * @throws VmcliException
     *             if file contains '0' within its first 50 characters
     * 
     */
    public static String readFile(File inputFile) throws VmcliException {
        // A null file yields null without any checks. A missing file, a zero byte within the first
        // 50 bytes, or an .rtf, .doc or .pdf name each raise VmcliException.
        String fileContent = null;
        InputStream is = null;
        VmcliInputStream vmcliInputStream = null;
        if (inputFile != null) {
            try {
                if (!inputFile.exists()) {
                    throw new VmcliException(Messages.getString("FMM16067E.FILE_NOT_EXIST", inputFile.getAbsolutePath()), false);
                }
                is = new FileInputStream(inputFile);
                // read returns -1 at end of stream, so files shorter than 50 bytes pass. A single
                // zero byte fails; for example, "A" in UTF-16LE is 0x41 0x00 and is rejected.
                for (int i = 0; i < 50; i++) {
                    if (is.read() == 0) {
                        is.close();
                        throw new VmcliException(Messages.getString("FMM16068E.FILE_NOT_VALID", inputFile.getName()));
                    }
                }

                // The extension test is case-sensitive, so a name ending in .PDF is not rejected
                // here.
                if (inputFile.getName().endsWith(".rtf") || inputFile.getName().endsWith(".doc") || inputFile.getName().endsWith(".pdf")) {
                    is.close();
                    throw new VmcliException(Messages.getString("FMM16068E.FILE_NOT_VALID", inputFile.getName()));
                }

                // dont read a byte collection.
                vmcliInputStream = new VmcliInputStream(new FileInputStream(inputFile));
                fileContent = VmcliStringUtils.convertStreamToString(vmcliInputStream.skipBOM());
                is.close();
                vmcliInputStream.close();
            } catch (IOException e) {
                // I/O failures from opening, probing or conversion are wrapped; the finally block
                // closes both streams again quietly, which is harmless after the explicit closes.
                throw new VmcliException(e);
            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(vmcliInputStream);
            }
        }
        return fileContent;
    }

    /**
     * @return absolute path of the backend executable for the current platform
     */
    public static String getBexPath(String backendName) {
        // Both branches return the absolute path of the file getBex picks for the current
        // platform.
        File bex = getBex(backendName);
        if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
            return bex.getAbsolutePath();
        } else {
            return bex.getAbsolutePath();
        }

    }

    /**
     * False for names getBex does not know, and for known backends whose executable file is
     * absent.
     */
    public static boolean bexExists(String backendName) {
        File bex = getBex(backendName);
        if (bex == null) {
            return false;
        }
        return bex.exists();
    }

    /**
     * 
     * @param backendName
     * @return backend executable for the current platform, or null for an
     *         unknown backend
     */
    public static File getBex(String backendName) {
        // The upper-cased name is compared with Const.FCM and Const.TSM, and the executable file
        // name is chosen by whether os.name contains "windows". Any other name returns null.
        File bex = null;

        if (backendName.toUpperCase().equals(Messages.get("Const.FCM"))) {
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
                bex = new File(getBexDir(backendName), Messages.get("Const.FCM_BE_WIN"));
            } else {
                bex = new File(getBexDir(backendName), Messages.get("Const.FCM_BE_UNX"));
            }
        } else if (backendName.toUpperCase().equals(Messages.get("Const.TSM"))) {
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
                bex = new File(getBexDir(backendName), Messages.get("Const.TSM_BE_WIN"));
            } else {
                bex = new File(getBexDir(backendName), Messages.get("Const.TSM_BE_UNX"));
            }
        }
        return bex;
    }

    /**
     * 
     * @param backendName
     * @return Library path of backend
     */
    public static File getLibPath(String backendName) {
        // Only the Const.FCM backend has a library path, <backend dir>/xpyv/lib; every other name
        // returns null.
        String fs = File.separator;
        File libPath = null;
        if (backendName.equalsIgnoreCase(Messages.get("Const.FCM"))) {
            libPath = new File(getBexDir(backendName), "xpyv" + fs + "lib");
        }

        return libPath;
    }

    /**
     * 
     * @param backendName
     * @return path of backend
     */
    public static File getBexDir(String backendName) {
        String fs = File.separator;
        File fcmDir = null;
        // When the DEBUG_CLI_DIR system property is set, it overrides the directory for both
        // backends on every platform. Otherwise the directory is a sibling of the base path; for
        // example, base /opt/a/cli gives /opt/a/<Const.FCM_DIR_UNX> on non-Windows systems.
        String debugDir = System.getProperty("DEBUG_CLI_DIR");
        if (backendName.toUpperCase().equals(Messages.get("Const.FCM"))) {
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
                if (debugDir == null) {
                    fcmDir = new File(getBasePath().getParentFile().getAbsolutePath() + fs + Messages.get("Const.FCM_DIR_WIN"));
                } else {
                    fcmDir = new File(debugDir);
                }
            } else {
                if (debugDir == null) {
                    fcmDir = new File(getBasePath().getParentFile().getAbsolutePath() + fs + Messages.get("Const.FCM_DIR_UNX"));
                } else {
                    fcmDir = new File(debugDir);
                }
            }
            mLog.debug("fcmDir: " + fcmDir.getAbsolutePath());
            return fcmDir;
        } else if (backendName.toUpperCase().equals(Messages.get("Const.TSM"))) {
            File tsmDir;
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
                if (debugDir == null) {
                    tsmDir = new File(getBasePath().getParentFile().getAbsolutePath() + fs + Messages.get("Const.TSM_DIR_WIN"));
                } else {
                    tsmDir = new File(debugDir);
                }
            } else {
                if (debugDir == null) {
                    tsmDir = new File(getBasePath().getParentFile().getAbsolutePath() + fs + Messages.get("Const.TSM_DIR_UNX"));
                } else {
                    tsmDir = new File(debugDir);
                }
            }
            return tsmDir;
        }

        // Unknown backend names have no directory.
        return null;
    }

    /**
     * 
     * @param name
     *            key under which the temporary file is kept
     * @return the temporary file registered for the name, created on first
     *         request
     * @throws VmcliException
     *             if it is not possible to create Temp file
     */
    public static File getTempFile(String name) throws VmcliException {
        // The same name always returns the same File while the map lives. A new file is created in
        // java.io.tmpdir; because the suffix has no dot, its name looks like vmcli123456tmp.
        if (mTempFiles == null) {
            mTempFiles = new HashMap<String, File>();
        }
        if (mTempFiles.get(name) != null) {
            return mTempFiles.get(name);
        }
        File tmp = null;
        try {
            tmp = File.createTempFile("vmcli", "tmp");
            mLog.debug("created tmp infile: " + tmp.getAbsolutePath());
        } catch (IOException e) {
            throw new VmcliException(Messages.getString("FMM16046E.CREATE_TEMP_INFILE_FAILED"), e);
        }
        mTempFiles.put(name, tmp);
        return tmp;
    }

    /**
     * The return value of delete is ignored, so files that cannot be removed are skipped silently
     * and their map entries remain.
     */
    public static void deleteAllTempFiles() {
        if (mTempFiles != null) {
            for (Map.Entry<String, File> e : mTempFiles.entrySet()) {
                e.getValue().delete();
            }
        }
    }

    /**
     * 
     * @return all available backend names in a String separated with ','
     */
    public static String getBackends() {
        // Reads the comma-separated "backends" setting only while no result is cached. A database
        // error is reported with return code 2, and null is returned.
        mLog.debug("getBackends()");
        if (backends == null) {
            String settingsBackends = null;
            try {
                ISettingDao settingDao = new DerbySettingDao(getConnection());
                Setting backendsSetting = settingDao.findSetting("backends");

                settingsBackends = backendsSetting.getValue();
            } catch (VmcliDBException e) {
                writeError(Messages.getString("FMM16062E.GET_BACKENDS_FROM_DB_FAILED"), e); //$NON-NLS-1$
            }

            if (settingsBackends != null) {
                // Each entry is trimmed and kept only if its executable exists and it is not
                // flagged down level. For example, " A ,B" where only B's executable exists gives
                // "B".
                String[] backendNames = settingsBackends.split(",");
                StringBuffer backendBuffer = null;
                for (int i = 0; i < backendNames.length; i++) {
                    if (bexExists(backendNames[i].trim())) {
                        if (backendNames[i].trim().equalsIgnoreCase(Messages.get("Const.FCM")) && isFcmDownLevel()) {
                            continue;
                        }
                        if (backendNames[i].trim().equalsIgnoreCase(Messages.get("Const.TSM")) && isTsmDownLevel()) {
                            continue;
                        }
                        if (backendBuffer == null) {
                            backendBuffer = new StringBuffer();
                            backendBuffer.append(backendNames[i].trim());
                        } else {
                            backendBuffer.append(",").append(backendNames[i].trim());
                        }
                    }
                }
                // If no backend survives, backends stays null, so the next call reads the setting
                // again.
                if (backendBuffer != null && backendBuffer.length() > 0) {
                    backends = backendBuffer.toString();
                }
            }
        }
        return backends;
    }

    /**
     * Uses the code-source location, falling back to the raw URL path when it is not a valid URI.
     * DEBUG_CLI_DIR selects the working directory instead. For a jar the base is its grandparent,
     * so /opt/app/lib/x.jar gives /opt/app, while a classes directory gives its parent.
     */
    public static void setBasePath() {
        File me;
        try {
            me = new File(Vmcli.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            me = new File(Vmcli.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        }
        if (null != System.getProperty("DEBUG_CLI_DIR")) {
            basePath = new File(System.getProperty("user.dir"));
        } else {
            if (me.getAbsolutePath().toLowerCase().endsWith(".jar")) {
                basePath = me.getParentFile().getParentFile();
            } else {
                basePath = me.getParentFile();
            }
        }

    }

    /**
     * Below the required free space in the Derby home, an error with code 2 is written and false
     * skips the function. Below the warning level, a warning with code 1 is written and the
     * function still runs. For example, required 1000 KB, warning 5000 KB and free 3000 KB gives a
     * warning only.
     */
    private boolean checkDerbyDbSpace() throws VmcliException {

        String derbyDbHome = getVmcliProfile().getDerbyHome();
        try {
            double freeDiskSpace_KB = FileSystemUtils.freeSpaceKb(derbyDbHome);

            if (freeDiskSpace_KB < getVmcliProfile().getDerbyHomeRequiredSpace()) {
                writeError(Messages.getString("FMM16070E.DB_OUT_OF_SPACE", derbyDbHome, freeDiskSpace_KB));
                return false;
            }
            if (freeDiskSpace_KB < getVmcliProfile().getDerbyHomeWarningSpace()) {
                writeWarning(Messages.getString("FMM16069W.DB_LOW_SPACE", derbyDbHome, freeDiskSpace_KB));
            }
            return true;
        } catch (IOException e) {
            throw new VmcliException(e);
        }

    }

    /**
     * Applies only to function commands whose names do not start with db_ or set_, and only when
     * both backend executables exist. It throws on a disallowed down-level backend or sets a
     * down-level flag when the function is allowed.
     */
    private void checkDownLevelCommand(CliFunctionParser cfp) throws VmcliException {
        if (!cfp.isDaemonMode() && !cfp.showVersion() && !cfp.stopDaemon() && !cfp.getFunction().startsWith("db_") && !cfp.getFunction().startsWith("set_")) {
            if (bexExists(Messages.get("Const.FCM")) && bexExists(Messages.get("Const.TSM"))) {

                VersionsCollector verCol = new VersionsCollector();

                // first check the command line.
                // if type t is given, then that decides
                // if type t is not given but a backup is run now, then the
                // task has to be checked
                if (cfp.getChildParser().hasOption("t")) {
                    // then the specified type T is checked against the type to
                    // be contacted
                    // by that backend.
                    String[] types = cfp.getChildParser().getOptionValue("t").toUpperCase().split(",");
                    // Each comma-separated -t value is upper-cased and matched by prefix against
                    // Const.FCM, then Const.TSM. The first matching backend that reports a
                    // down-level version throws; a value matching neither prefix is ignored.
                    for (String type : types) {
                        if (type.startsWith(Messages.get("Const.FCM"))) {
                            String productVersion = verCol.getDownLevelProductVersion(Messages.get("Const.FCM"));
                            if (productVersion != null) {
                                throw new VmcliException(Messages.getString("FMM16113E.FCM_DOWNLEVEL", productVersion, Messages.get("Const.FCMVERSION")));
                            }
                        } else if (type.startsWith(Messages.get("Const.TSM"))) {
                            String productVersion = verCol.getDownLevelProductVersion(Messages.get("Const.TSM"));
                            if (productVersion != null) {
                                throw new VmcliException(Messages.getString("FMM16114E.TSM4VE_DOWNLEVEL", productVersion, Messages.get("Const.TSM4VEVERSION")));
                            }
                        }

                    }
                } else {
                    // if t is not given, then a function >> backup -runnow
                    // -T <task> <<
                    // could be executed
                    // no type is determined in this case, thus the database is
                    // consulted.
                    String productVersion = null;
                    // For "backup -runnow -T" without -t, the stored task decides. If its target
                    // vendor starts with Const.TSM, only that backend is checked and the method
                    // returns; otherwise it falls through to the general checks.
                    if (cfp.getFunction().equalsIgnoreCase("backup") && cfp.getChildParser().hasOption("runnow") && cfp.getChildParser().hasOption("T")) {

                        DaoFactory daoFactory = DaoFactoryProvider.getInstance().getDaoFactory(DaoFactoryProvider.Daos.DERBY);

                        ITaskDao taskDao = daoFactory.getTaskDao(Vmcli.getConnection());

                        Task task = taskDao.findTask(Long.valueOf(cfp.getChildParser().getTaskId()));
                        if (task != null && task.getTaskType().getTargetVendor().startsWith(Messages.get("Const.TSM"))) {
                            productVersion = verCol.getDownLevelProductVersion(Messages.get("Const.TSM"));
                            if (productVersion != null) {
                                throw new VmcliException(Messages.getString("FMM16114E.TSM4VE_DOWNLEVEL", productVersion, Messages.get("Const.TSM4VEVERSION")));

                            }
                            return;
                        }

                    }

                    // in all other cases the FCM backend is checked first
                    productVersion = verCol.getDownLevelProductVersion(Messages.get("Const.FCM"));
                    // A down-level Const.FCM backend is tolerated only for functions listed in
                    // functionsToAllowTSM, compared case-insensitively. The flag then hides that
                    // backend in getBackends, and the Const.TSM backend is not checked at all.
                    if (productVersion != null) {
                        for (int i = 0; i < VmcliConstants.functionsToAllowTSM.length; i++) {
                            String function = VmcliConstants.functionsToAllowTSM[i];
                            if (function.equalsIgnoreCase(cfp.getFunction())) {
                                fcmDownLevel = true;
                                break;
                            }
                        }
                        if (fcmDownLevel == false) {
                            throw new VmcliException(Messages.getString("FMM16113E.FCM_DOWNLEVEL", productVersion, Messages.get("Const.FCMVERSION")));
                        }

                        return;
                    }
                    // Reached only when the Const.FCM backend is not down level; the same rule
                    // applies with functionsToAllowFCM and tsmDownLevel.
                    productVersion = verCol.getDownLevelProductVersion(Messages.get("Const.TSM"));
                    if (productVersion != null) {
                        for (int i = 0; i < VmcliConstants.functionsToAllowFCM.length; i++) {
                            String function = VmcliConstants.functionsToAllowFCM[i];
                            if (function.equalsIgnoreCase(cfp.getFunction())) {
                                tsmDownLevel = true;
                                break;
                            }
                        }
                        if (tsmDownLevel == false) {
                            throw new VmcliException(Messages.getString("FMM16114E.TSM4VE_DOWNLEVEL", productVersion, Messages.get("Const.TSM4VEVERSION")));
                        }
                        return;

                    }

                }

            }
        }

    }

    /**
     * Set only by checkDownLevelCommand; getBackends reads this flag and the TSM one to drop
     * down-level backends.
     */
    public static boolean isFcmDownLevel() {
        return fcmDownLevel;
    }

    public static boolean isTsmDownLevel() {
        return tsmDownLevel;
    }

    /**
     * True from daemon start until setDeamonRunning(false) is called.
     */
    public static boolean isDaemonRunning() {
        return isDaemonRunning;
    }

}
