/*
 * Gives every vmcli function the shared steps around a task: finding or adding its task type,
 * working out expiry and next due dates, printing the #TASK/#RUN output frame and running the task
 * on each backend executable. runTask drives each run. It stores the run, prints its header and
 * starts the backend process. It then feeds every stdout line through handleBackendLine, which
 * parses tagged and message lines and stores them through addRunDetail, which in turn calls the
 * subclass hook handleRunInfo. mTheRun, mSeverity and the pending message fields hold the state of
 * the run in progress, so the runs of one instance must go one after another.
 */
package com.ibm.storage.vmcli.functions;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.cli.CliChildParser;
import com.ibm.storage.vmcli.dao.DaoFactory;
import com.ibm.storage.vmcli.dao.DaoFactoryProvider;
import com.ibm.storage.vmcli.dao.IRunDao;
import com.ibm.storage.vmcli.dao.ITagTypeDao;
import com.ibm.storage.vmcli.dao.ITaskTypeDao;
import com.ibm.storage.vmcli.data.BackupId;
import com.ibm.storage.vmcli.data.Run;
import com.ibm.storage.vmcli.data.RunDetail;
import com.ibm.storage.vmcli.data.Setting;
import com.ibm.storage.vmcli.data.TagType;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.data.TaskType;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.io.Call;
import com.ibm.storage.vmcli.msg.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of all functions: task types, schedules, the #TASK/#RUN output frame and the runs of a
 * task against the backend executables.
 */
public abstract class Function {

    /** Message lines of a backend: "ABC1234I text" with severity I, W or E. */
    private static final Pattern IWE = Pattern.compile("((\\w{3,3})[\\d_]{4,}([IWE])) (.*)");

    /**
     * Shared logger name with Call and VersionsCollector, so backend calls and their handling log
     * to the same category.
     */
    protected Logger mLog = LogManager.getLogger("FUNCTIONS");
    /**
     * Set by a subclass's handleFunction; null until then.
     */
    protected CliChildParser mParser = null;
    /**
     * Stays null when the constructor's lookup fails; every DAO access in this class goes through
     * it.
     */
    protected DaoFactory mDaoFactory = null;
    /** The run started last by runTask. */
    protected Run mTheRun = null;

    /** A message line was read and may go on in the following untagged lines. */
    protected boolean mLastLineWasIWE = false;
    /**
     * The severity tag of the pending message line, kept with its leading '#' ("#INFO", "#WARNING"
     * or "#ERROR"); flushIWE strips the '#'.
     */
    protected String mTagIWE = null;
    /**
     * Text of the pending message line, with continuation lines already appended.
     */
    protected String mLineIWE = null;

    /**
     * Tag types already looked up or inserted by this instance, keyed by tag name, so each tag
     * costs the database only once per instance.
     */
    private final Map<String, TagType> mTagTypes = new HashMap<String, TagType>();
    /** Highest severity of the lines of the current run: 0 none, 1 warning, 2 error. */
    private int mSeverity = 0;

    /**
     * Every subclass gets its DAO factory here; a failure is only logged, so construction itself
     * never throws.
     */
    public Function() {
        try {
            mDaoFactory = DaoFactoryProvider.getInstance().getDaoFactory(DaoFactoryProvider.Daos.DERBY);
        } catch (Exception e) {
            mLog.error("no DAO factory", e);
        }
    }

    /**
     * Entry point of a function; the parser carries the parsed command line of that function.
     */
    public abstract void handleFunction(CliChildParser parser) throws VmcliException, SQLException, ParseException;

    /**
     * @return the task type of that name whose target vendor names the backends of the backup type
     *         (TSM_FULL gives TSM, FCM,TSM_INCR gives FCM,TSM), added when new
     */
    protected TaskType getOrAddTaskType(String name, String backupType) throws VmcliException {
        // Uppercases the backup type, then cuts each FCM or TSM word back to those three letters
        // up to the next comma. So "fcm_snap,tsm_incr" becomes "FCM,TSM", and parts that start
        // with neither stay as they are. A null backup type gives a null vendor.
        String vendor = backupType == null ? null : backupType.toUpperCase().replaceAll("(FCM|TSM)[^,]*", "$1");
        ITaskTypeDao dao = mDaoFactory.getTaskTypeDao(Vmcli.getConnection());
        // Looks up by name and vendor together, so the same name with another vendor yields a
        // separate task type.
        TaskType tt = dao.findTaskType(name, vendor);
        return tt != null ? tt : dao.insertTaskType(new TaskType(0, name, vendor));
    }

    /**
     * @return the date a task of that type expires: the days of setting EXPIRE_DAYS_<TYPE>
     *         after date, 30 days without that setting
     */
    protected Date getExpireDate(Date date, String taskTypeName) throws VmcliException {
        Setting s = mDaoFactory.getSettingDao(Vmcli.getConnection()).findSetting("EXPIRE_DAYS_" + taskTypeName.toUpperCase());
        // The setting value is trimmed and parsed as a whole number of days; a value that is not a
        // number makes Long.parseLong throw NumberFormatException.
        long days = s != null ? Long.parseLong(s.getValue().trim()) : 30;
        // Long arithmetic is needed because 30 days is 2,592,000,000 ms, which is more than an int
        // holds.
        return new Date(date.getTime() + days * 24 * 3600 * 1000);
    }

    /**
     * @param interval
     *            minutes between runs, 0 for a single run
     * @return the first start + n * interval after now; null without start, when a single run's
     *         start has passed, or when the date lies after end
     */
    protected Date getNextDueDate(Date now, Date start, int interval, Date end) {
        if (start == null) {
            return null;
        }
        long t = start.getTime();
        // A start still in the future is returned as it is, checked only against end.
        if (t <= now.getTime()) {
            if (interval <= 0) {
                return null;
            }
            // Example: start 10:00, now 10:25 and interval 10 give a step of 600000 ms. (25 min /
            // 10 min) + 1 = 3 steps, so the result is 10:30. A now of exactly 10:20 also gives
            // 10:30, so the result always lies strictly after now.
            long step = interval * 60000L;
            t += ((now.getTime() - t) / step + 1) * step;
        }
        Date next = new Date(t);
        return end != null && next.after(end) ? null : next;
    }

    /**
     * @return the value of -o in the command of the task that made the backup, or null
     */
    protected String getDataMoverFromBackupCommand(String backupId) throws VmcliException {
        Task task = backupId == null ? null : mDaoFactory.getTaskDao(Vmcli.getConnection()).findTaskByBackupId(backupId);
        if (task != null) {
            // Splits on single spaces and takes the word after the first "-o"; a "-o" as the last
            // word gives null.
            List<String> cmd = Arrays.asList(task.getCmd().split(" "));
            int i = cmd.indexOf("-o");
            if (i >= 0 && i + 1 < cmd.size()) {
                return cmd.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Opens the frame of a task: "#TASK id" and its values as #PARAM lines.
     *
     * @param isDeleted
     *            the task has just been deleted
     */
    protected void printTaskInfo(Task task, boolean isDeleted) throws VmcliException {
        // A task type that is not found only drops the TASK_TYPE and TARGET_VENDOR lines; the
        // frame is still written.
        TaskType tt = mDaoFactory.getTaskTypeDao(Vmcli.getConnection()).findTaskType(task.getTaskTypeId());
        Vmcli.writeLine("#TASK " + task.getId());
        param("TASK_NAME", task.getName());
        param("TASK_TYPE", tt != null ? tt.getName() : null);
        param("TARGET_VENDOR", tt != null ? tt.getTargetVendor() : null);
        param("TASK_DATE", format(task.getDate()));
        param("TASK_CMD", task.getCmd());
        param("TASK_START", format(task.getStartDate()));
        // An interval of 0 means a single run, so no TASK_INTERVAL line is written.
        param("TASK_INTERVAL", task.getInterval() > 0 ? Integer.toString(task.getInterval()) : null);
        param("TASK_END", format(task.getEndDate()));
        param("TASK_NEXT_DUE", format(task.getNextDueDate()));
        param("TASK_DELETE_DATE", format(task.getDeleteDate()));
        param("TASK_DELETED", isDeleted ? "true" : null);
    }

    /**
     * Opens the frame of a run: "#RUN id", its backend and start.
     *
     * @param live
     *            the run starts now; it is then shown as running
     */
    protected void printRunHeader(boolean live, Run run, Date date) throws VmcliException {
        Vmcli.writeLine("#RUN " + run.getId());
        param("RUN_BACKEND", run.getTargetVendor());
        param("RUN_START", format(date));
        // Only a live run shows its status here; for a past run printRunEnd gives the status.
        param("RUN_STATUS", live ? run.getStatus() : null);
    }

    /**
     * Closes the frame of a run with its status and end: "#END RUN id".
     */
    protected void printRunEnd(Run run, String status, Date endDate) throws VmcliException {
        param("RUN_STATUS", status);
        param("RUN_END", format(endDate));
        Vmcli.writeLine(Messages.get("Const._END") + " RUN " + run.getId());
    }

    /**
     * Opens the frame of output that has no stored task, as task 0 named after the function.
     */
    protected void PrintDummyTaskInfo(String function) throws VmcliException {
        Vmcli.writeLine("#TASK 0");
        param("TASK_NAME", function);
        param("TASK_TYPE", function);
    }

    /**
     * Opens run 0 with no parameters; PrintDummyTaskEnd closes it before task 0.
     */
    protected void PrintDummyRunInfo() throws VmcliException {
        Vmcli.writeLine("#RUN 0");
    }

    /**
     * Closes the frames PrintDummyRunInfo and PrintDummyTaskInfo opened.
     */
    protected void PrintDummyTaskEnd() throws VmcliException {
        Vmcli.writeLine(Messages.get("Const._END") + " RUN 0");
        Vmcli.writeLine(Messages.get("Const._END") + " TASK 0");
    }

    /**
     * A null value writes no line at all, so optional fields simply disappear from the output.
     */
    private static void param(String name, String value) {
        if (value != null) {
            Vmcli.writeLine(Messages.get("Const._PARAM") + " " + name + "=" + value);
        }
    }

    /**
     * A new SimpleDateFormat per call avoids sharing that non-thread-safe class; the result is 14
     * digits, year down to second.
     */
    private static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    }

    /**
     * Same as the full form with newChain false, so the runs continue the task's chain.
     */
    protected List<Run> runTask(Task task, Object parent, Date date, boolean callerSetsRc, Vector<String> backends) throws VmcliException {
        return runTask(task, parent, date, callerSetsRc, backends, false);
    }

    /**
     * Runs the task once per backend, each as a run in the frame of printRunHeader/printRunEnd.
     * The backend gets the stored command, what prepareFunctionSpecificBackendCall adds and the
     * task's object list as -I file. Each "#TAG value" or message line of its output is stored as
     * a run detail, echoed and handed to handleRunInfo; "#PARAM BACKUP_ID=x" also makes x a backup
     * id of the run. The run ends as success, warning or error after the worst of its exit code
     * (0, 1, other) and its warning and error lines.
     *
     * @param parent
     *            not used
     * @param date
     *            due date of the runs
     * @param callerSetsRc
     *            the caller sets the return code from the runs' status (else it is set here)
     * @param newChain
     *            the task's definition is new or changed: the runs start chain number 1, else
     *            they follow the task's latest run
     * @return the runs, one per backend
     */
    protected List<Run> runTask(Task task, Object parent, Date date, boolean callerSetsRc, Vector<String> backends, boolean newChain)
            throws VmcliException {
        IRunDao runDao = mDaoFactory.getRunDao(Vmcli.getConnection());
        List<Run> latest = runDao.findLatestRuns(task);
        // Example: if the task's latest run has chain number 4, every run of this call gets 5;
        // newChain or a task with no runs starts at 1.
        int chain = newChain || latest.isEmpty() ? 1 : latest.get(0).getChainNumber() + 1;
        // One number above getMaxBID is taken once, before the loop, so all backends' runs of this
        // call share it.
        long bid = runDao.getMaxBID() + 1;
        List<Run> runs = new ArrayList<Run>();
        for (String backend : backends) {
            Run run = new Run(0, task.getId(), new Date(), date, null, "running", 0, bid, chain, null, backend);
            run.setTask(task);
            // the inserted run is read back with its task and (no) backup ids
            run = runDao.insertRun(run);
            // Set before any output is read, because addRunDetail stores details under this run
            // and shutdownCleanup closes it.
            mTheRun = run;
            runs.add(run);
            printRunHeader(true, run, run.getStartDate());

            // Copied into an ArrayList because Arrays.asList is fixed in size, and the subclass
            // hook and "-I" must append to the list.
            List<String> cmd = new ArrayList<String>(Arrays.asList(task.getCmd().split(" ")));
            prepareFunctionSpecificBackendCall(backend, cmd);
            // The object list is written to a fresh temp file for each backend and passed by path.
            if (task.getObjectListFile() != null) {
                File infile = Vmcli.getTempFile("objectlist");
                try {
                    FileUtils.writeStringToFile(infile, task.getObjectListFile(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new VmcliException(Messages.getString("FMM16061E.CAN_NOT_WRITE_INTO_TEMP_FILE"), e);
                }
                cmd.add("-I");
                cmd.add(infile.getAbsolutePath());
            }

            // Reset for each backend, so one run's warnings or a message line still pending do not
            // carry into the next run.
            mSeverity = 0;
            mLastLineWasIWE = false;
            // The hook marks the run as error if the JVM stops (for example by Ctrl-C) while the
            // backend runs; removing it in finally keeps one hook from piling up per backend.
            Thread hook = new Thread(this::shutdownCleanup);
            Runtime.getRuntime().addShutdownHook(hook);
            Call call = new Call();
            try {
                call.executeProcessBuilder(backendProcess(backend, cmd), line -> {
                    handleBackendLine(line);
                    return true;
                }, line -> {
                    mLog.warn(backend + " stderr: " + line);
                    return true;
                });
                // A message line is stored only when the next line shows it has ended, so the last
                // one would be lost without this flush at end of output.
                flushIWE();
            } catch (VmcliException | RuntimeException e) {
                // Any failure closes the still-running run as error before passing the exception
                // on.
                shutdownCleanup();
                throw e;
            } finally {
                try {
                    Runtime.getRuntime().removeShutdownHook(hook);
                } catch (IllegalStateException e) {
                    mLog.debug("shutdown in progress");
                }
            }
            int rc = call.getReturnCode();
            // Exit code 0 or 1 counts as itself and anything else as 2, and the worse of that and
            // the output lines wins. Example: rc 0 with a WARNING line gives 1 (warning), rc 1
            // with an ERROR line gives 2, and rc 8 gives 2 (error).
            int severity = Math.max(mSeverity, rc == 0 || rc == 1 ? rc : 2);
            run.setStatus(severity == 0 ? "success" : severity == 1 ? "warning" : "error");
            run.setEndDate(new Date());
            runDao.updateRun(run);
            // The process return code becomes the severity 0, 1 or 2 of the last backend run.
            if (!callerSetsRc) {
                Vmcli.setReturnCode(severity);
            }
            printRunEnd(run, run.getStatus(), run.getEndDate());
        }
        return runs;
    }

    /**
     * @return a process of the backend executable with the arguments, in the backend's folder
     */
    static ProcessBuilder backendProcess(String backend, List<String> args) {
        List<String> cmd = new ArrayList<String>();
        cmd.add(Vmcli.getBexPath(backend));
        cmd.addAll(args);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Runs in the folder of the executable, so relative paths in the backend resolve there.
        pb.directory(Vmcli.getBex(backend).getAbsoluteFile().getParentFile());
        File libPath = Vmcli.getLibPath(backend);
        if (libPath != null) {
            // put replaces any LD_LIBRARY_PATH the child would inherit instead of adding to it.
            pb.environment().put("LD_LIBRARY_PATH", libPath.getAbsolutePath());
        }
        return pb;
    }

    /**
     * A tagged line is stored at once; a message line once the untagged lines that continue it
     * (joined by a literal \n) have been read.
     */
    private void handleBackendLine(String line) throws VmcliException {
        line = line.trim();
        if (line.isEmpty()) {
            return;
        }
        // find, not matches, so the message code may sit anywhere in the line and any text before
        // it is dropped. \w also matches digits and underscores.
        Matcher m = IWE.matcher(line);
        if (line.startsWith("#")) {
            flushIWE();
            int space = line.indexOf(' ');
            // Example: "#PARAM BACKUP_ID=x" gives tag "PARAM" and value "BACKUP_ID=x"; "#END"
            // alone gives tag "END" and a null value.
            String tag = space < 0 ? line.substring(1) : line.substring(1, space);
            // #END is stored but not echoed: printRunEnd closes the run
            addRunDetail(tag, space < 0 ? null : line.substring(space + 1).trim(), !("#" + tag).equals(Messages.get("Const._END")));
        } else if (m.find()) {
            flushIWE();
            mLastLineWasIWE = true;
            // Example: "XYZ0001E copy failed" sets "#ERROR" and keeps "XYZ0001E copy failed".
            mTagIWE = m.group(3).equals("I") ? "#INFO" : m.group(3).equals("W") ? "#WARNING" : "#ERROR";
            mLineIWE = m.group(1) + " " + m.group(4);
        } else if (mLastLineWasIWE) {
            mLineIWE = mLineIWE + "\\n" + line;
        } else {
            // Untagged lines that do not follow a message line are only logged.
            mLog.debug("bex send line (will be ignored): " + line);
        }
    }

    private void flushIWE() throws VmcliException {
        if (mLastLineWasIWE) {
            mLastLineWasIWE = false;
            // Stored under INFO, WARNING or ERROR without the '#', the names addRunDetail checks
            // to raise the severity.
            addRunDetail(mTagIWE.substring(1), mLineIWE, true);
        }
    }

    private void addRunDetail(String tag, String value, boolean echo) throws VmcliException {
        TagType tt = mTagTypes.get(tag);
        if (tt == null) {
            ITagTypeDao tagTypeDao = mDaoFactory.getTagTypeDao(Vmcli.getConnection());
            tt = tagTypeDao.findTagType(tag);
            if (tt == null) {
                tt = tagTypeDao.insertTagType(new TagType(0, tag));
            }
            mTagTypes.put(tag, tt);
        }
        // Tagged "#WARNING" and "#ERROR" lines raise the severity as well, not only message lines.
        // A warning never lowers an error already seen.
        if (tag.equals("WARNING")) {
            mSeverity = Math.max(mSeverity, 1);
        } else if (tag.equals("ERROR")) {
            mSeverity = 2;
        }
        // Needs mTheRun set by runTask; the stored detail gets its run and tag type attached
        // before it goes to handleRunInfo.
        RunDetail rd = mDaoFactory.getRunDetailDao(Vmcli.getConnection()).insertRunDetail(new RunDetail(0, mTheRun.getId(), tt.getId(), value));
        rd.setRun(mTheRun);
        rd.setTagType(tt);
        String bidPrefix = Messages.get("Const.BACKUP_ID") + "=";
        // Only a PARAM whose value starts with the BACKUP_ID constant and '=' counts; the trimmed
        // rest is stored as a backup id and added to the run in memory as well.
        if (tag.equals("PARAM") && value != null && value.startsWith(bidPrefix)) {
            BackupId bid = new BackupId(mTheRun.getId(), value.substring(bidPrefix.length()).trim());
            mDaoFactory.getBackupIdDao(Vmcli.getConnection()).insertBackupId(bid);
            mTheRun.getBackupIds().add(bid);
        }
        if (echo) {
            // The echoed line is rebuilt from the tag and the trimmed value, so the spacing of the
            // backend's line is not kept.
            Vmcli.writeLine(value == null ? "#" + tag : "#" + tag + " " + value);
        }
        handleRunInfo(rd);
    }

    /**
     * Called for each run detail as it is read; does nothing here.
     */
    protected void handleRunInfo(RunDetail rd) throws VmcliException {
    }

    /**
     * Adds function specific arguments to the backend call; adds nothing here.
     */
    protected void prepareFunctionSpecificBackendCall(String backend, List<String> cmd) throws VmcliException {
    }

    /**
     * Closes a run cut short (Ctrl-C while it runs, or a failure) as error.
     */
    protected void shutdownCleanup() {
        // Only a run still "running" is touched, so a run already closed as success, warning or
        // error keeps its status; this may run on the shutdown hook thread.
        if (mTheRun != null && "running".equals(mTheRun.getStatus())) {
            mTheRun.setStatus("error");
            mTheRun.setEndDate(new Date());
            try {
                mDaoFactory.getRunDao(Vmcli.getConnection()).updateRun(mTheRun);
            } catch (VmcliException e) {
                mLog.error("closing run " + mTheRun.getId() + " failed", e);
            }
        }
    }
}
