/*
 * Runs the backup command by picking one of four paths from the parsed command line: run an
 * already scheduled task, update and optionally run a stored task, create offload tasks from an
 * earlier backup ID, or create and optionally run a new task. If any run took place,
 * handleFunction then deletes invalidated VM backup rows, reconciles FCM-type backups and backs up
 * the database. Runs go through the inherited runTask. That call comes back into
 * prepareFunctionSpecificBackendCall to add type and domain arguments, and into handleRunInfo for
 * each run detail, which turns tagged output into VM backup, datastore and disk rows. For
 * offloads, details of FCM attach runs are grouped per datacenter into infile text, and cached
 * inquire_config output chooses the datacenter and data mover nodes. Instance fields carry parsing
 * and offload state between these callbacks and are never reset.
 */
package com.ibm.storage.vmcli.functions;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.cli.CliChildParser;
import com.ibm.storage.vmcli.cli.FunctionBackupParser;
import com.ibm.storage.vmcli.cli.LineParser;
import com.ibm.storage.vmcli.cli.Options;
import com.ibm.storage.vmcli.constants.BackupConstants;
import com.ibm.storage.vmcli.constants.OffloadConstants;
import com.ibm.storage.vmcli.constants.VmcliConstants;
import com.ibm.storage.vmcli.dao.IBackupIdDao;
import com.ibm.storage.vmcli.dao.IOffloadStatusDao;
import com.ibm.storage.vmcli.dao.IRunDao;
import com.ibm.storage.vmcli.dao.IRunDetailDao;
import com.ibm.storage.vmcli.dao.ISettingDao;
import com.ibm.storage.vmcli.dao.ITaskDao;
import com.ibm.storage.vmcli.dao.IVmBackupDao;
import com.ibm.storage.vmcli.data.BackupId;
import com.ibm.storage.vmcli.data.Run;
import com.ibm.storage.vmcli.data.RunDetail;
import com.ibm.storage.vmcli.data.Setting;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.data.TaskType;
import com.ibm.storage.vmcli.data.VMBackup;
import com.ibm.storage.vmcli.data.VMDatastore;
import com.ibm.storage.vmcli.data.VMDisks;
import com.ibm.storage.vmcli.data.VMObjectEntry;
import com.ibm.storage.vmcli.data.VMState;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.io.Call;
import com.ibm.storage.vmcli.io.ReaderCallback;
import com.ibm.storage.vmcli.msg.Messages;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;

/**
 * Works through the backup function for one parsed command line, keeping state in fields that
 * later callbacks from runTask read and change.
 */
public class FunctionBackup extends Function {

    /**
     * Set after any runTask call; handleFunction runs invalidation cleanup, reconciliation and the
     * database backup only when it is true.
     */
    private boolean backupDone = false;

    /**
     * Lines that start with "#" from the inquire_config run, filled by handleInquireConfigLine.
     * Both setOffloadParams and findOffloadNode start that run only while this is null, so it runs
     * again if an earlier run stored no "#" line.
     */
    private ArrayList<String> inquireConfigOutput = null;

    /**
     * The VM backup row being assembled across handleRunInfo calls. It is replaced with a fresh
     * object after each insert, and in the partition phase it is looked up again by VM UUID.
     */
    private VMBackup vmBackup = null;
    /**
     * Datastore seen most recently in the partition phase; an id of zero means it has not been
     * inserted yet.
     */
    private VMDatastore currentDatastore = null;
    /**
     * Maps a datastore URL to its name, so a datastore built later from the same URL gets its
     * name.
     */
    private HashMap<String, String> datastoreNameHashMap = null;
    /**
     * Datastore name waiting for the PARENT URL detail that it belongs to; it is cleared once it
     * is stored in the map.
     */
    private String currentDatastoreName = null;
    /**
     * Disk being collected in the partition phase; it is inserted only when a later detail shows
     * it is finished.
     */
    private VMDisks currentDisk = null;
    /**
     * True between the partition phase tag and the prepare phase tag; it makes handleRunInfo
     * switch from VM header parsing to datastore and disk parsing.
     */
    private boolean phasePartiton = false;
    /**
     * Disk key seen while a different disk is current; the next PARENT VM UUID detail stores the
     * current disk and starts a new one with this key.
     */
    private String newDiskKey = null;

    /**
     * Backup type read from the original task's command during an offload;
     * prepareFunctionSpecificBackendCall prefers it over tsmBackupType and over the parser's type.
     */
    private String offloadBackupType = null;
    /**
     * Data mover node passed as -o in offload commands. It is set from the option, from the
     * original command, or from the first peernode match, and it is kept for every later
     * datacenter.
     */
    private String offloadNodeName = null;
    /**
     * Backup type read from a stored TSM task's command when updateTask runs it.
     */
    private String tsmBackupType = null;
    /**
     * True once an offload run of this instance ended in error.
     */
    private boolean offloadRunFailed = false;

    /**
     * Run details of the offloaded backup, keyed by VM UUID and loaded once on first use by
     * addVMPathes.
     */
    private HashMap<String, List<RunDetail>> runDetailsHashMap = null;

    /**
     * VM instance UUIDs reported as invalidated during the run; handleFunction deletes their VM
     * backup rows after the run.
     */
    private ArrayList<String> invalidVmInstanceUuids = null;
    /**
     * Backup ID that is used when the invalidated rows are deleted, taken from the current VM
     * backup when an invalidate detail arrives.
     */
    private String backupId = null;

    @Override
    public void handleFunction(CliChildParser parser) throws VmcliException, SQLException, ParseException {
        // The class is compared exactly, so a subclass of FunctionBackupParser is rejected as
        // well.
        if (parser.getClass() != FunctionBackupParser.class) {
            throw new VmcliException(Messages.getString("FMM16050E.WRONG_PARSER_CLASS"));
        }
        mParser = parser;
        mLog.debug("casted parser to Function_backup_Parser");
        // Checked in order: a scheduled task wins over a task ID, a task ID over the offload flag,
        // and only then is a new task created.
        if (mParser.getScheduledTask() != null) {
            runScheduledTask();
        } else if (mParser.getTaskId() != null) {
            updateTask();
        } else if (mParser.isOffload()) {
            createOffloadTasks();
        } else {
            createTask();
        }
        // Nothing here runs unless a task actually ran, so a plain create or update with a later
        // start date leaves the tables and the database backup untouched.
        if (backupDone) {
            // cleanup the invalidated objects from VM_BACKUPS table
            if (invalidVmInstanceUuids != null) {
                Iterator<String> invalidVmInstanceUuidsIter = invalidVmInstanceUuids.iterator();
                while (invalidVmInstanceUuidsIter.hasNext()) {
                    String vminstanceUuid = invalidVmInstanceUuidsIter.next();
                    // A DAO is fetched for each UUID; each deletion is limited to rows of the
                    // stored backupId.
                    IVmBackupDao vmBackupDao = mDaoFactory.getVMBackupDao(Vmcli.getConnection());
                    vmBackupDao.deleteVmBackupByVmInstanceUuid(backupId, vminstanceUuid);
                }
            }
            // run the reconciler for FCM backup types
            Reconciler reconciler = new Reconciler(mDaoFactory);
            // Reconciliation is gated on the upper-cased backup type containing the FCM constant,
            // so a type like "fcm,tsm" also triggers it.
            if (mParser.getBackupType().toUpperCase().contains(Messages.get("Const.FCM"))) reconciler.reconcileFcm();
            // after finishing the backup, create a backup of the database
            DerbyBackupper dbu = DerbyBackupper.getInstance(mDaoFactory);
            // The database backup runs last so that it includes the deletions and reconciliation
            // above.
            dbu.backup(true);
        }
    }

    /**
     * Overwrites the scheduled task with the values on the current command line, advances its due
     * date and runs it once right away.
     */
    private void runScheduledTask() throws VmcliException, SQLException, ParseException {
        mLog.debug("run scheduled task ...");
        // The task is updated and run even when the task type lookup or creation returns a type
        // different from before.
        ITaskDao taskDao = mDaoFactory.getTaskDao(Vmcli.getConnection());
        Task task = mParser.getScheduledTask();
        // A task marked for deletion is refused before anything is written.
        if (task.getDeleteDate() != null) { throw new VmcliException(Messages.getString("FMM16051E.TASK_ALREADY_MARKED_FOR_DELETION")); }
        TaskType taskType = getOrAddTaskType("backup", mParser.getBackupType());
        String infileContent = mParser.getInfileContent();
        String backupDescrInfileContent = mParser.getBackupDescrInfileContent();

        Date now = new Date();
        // The base for the next due date is the task's stored next due date, not the start option;
        // this keeps a recurring schedule moving forward from where it was.
        Date nextDueDate = getNextDueDate(now, task.getNextDueDate(), mParser.getScheduleInterval(),
                mParser.getDate("end"));
        task.setTaskTypeId(taskType.getId());
        task.setCmd(mParser.getCmdLineString(false));
        task.setName(mParser.getBackupName());
        task.setDescription(backupDescrInfileContent);
        task.setObjectListFile(infileContent);
        task.setStartDate(mParser.getDate("start"));
        task.setInterval(mParser.getScheduleInterval());
        task.setEndDate(mParser.getDate("end"));
        task.setPriority(mParser.getSchedulePriority());
        task.setNextDueDate(nextDueDate);

        taskDao.updateTask(task);
        printTaskInfo(task, false);
        LinkedList<Run> runs = new LinkedList<Run>();
        Vector<String> backends = new Vector<String>();
        // Backend choice: a given backup ID with a TSM target vendor selects TSM, then an FCM
        // prefix selects FCM, then a TSM prefix selects TSM. A vendor matching neither leaves the
        // list empty. For example, vendor "fcm" upper-cases to "FCM" and takes the second branch.
        if (mParser.getBackupId() != null && taskType.getTargetVendor().toUpperCase().startsWith(
                Messages.get("Const.TSM"))) {
            backends.add(Messages.get("Const.TSM"));
        } else if (taskType.getTargetVendor().toUpperCase().startsWith(Messages.get("Const.FCM"))) {
            backends.add(Messages.get("Const.FCM"));
        } else if (taskType.getTargetVendor().toUpperCase().startsWith(Messages.get("Const.TSM"))) {
            backends.add(Messages.get("Const.TSM"));
        }
        runs.addAll(runTask(task, null, now, false, backends));
        // Set before correlation, so cleanup in handleFunction still runs if registering the IDs
        // fails afterwards.
        backupDone = true;

        // if a backup ID is given, correlate the TSM backup ID with the
        // FCM backup ID
        if (mParser.getBackupId() != null && taskType.getTargetVendor().toUpperCase().startsWith(
                Messages.get("Const.TSM"))) {
            mLog.debug("correlating backups ...");
            Run run = runs.get(0);
            IBackupIdDao backupIdDao = mDaoFactory.getBackupIdDao(Vmcli.getConnection());
            LinkedList<String> backupIdStrings = new LinkedList<String>();
            List<BackupId> backupIds = backupIdDao.findBackupIds(run.getId());
            for (BackupId b: backupIds) {
                backupIdStrings.add(b.getBackupId());
            }
            // The given ID is appended after the run's own IDs, so it is always last in the
            // registered list.
            backupIdStrings.add(mParser.getBackupId());
            FunctionRegisterBackupIds.RegisterBackupIds(backupIdStrings, mDaoFactory);
        } else {
            mLog.debug("nothing to correlate.");
        }
        // Marker that ends this task's output block for whatever reads the command output.
        Vmcli.writeLine("#END TASK " + task.getId());
    }

    /**
     * checks if the current parser has finally only the options -f and -T and
     * -runnow
     *
     * @param fbp the parser to check
     * @return true or false
     */
    private boolean hasOnlyTaskIdAndRunNow(FunctionBackupParser fbp) {
        // Each option is named by its short name, or by its long name when the short one is null.
        // The first option outside f, T and runnow returns false at once; repeated options do no
        // harm. For example, f, T, runnow returns true, while f, T, runnow, t stops at t and
        // returns false.
        String oStr;
        Option[] os = fbp.getCommandLine().getOptions();
        boolean hasF = false;
        boolean hasT = false;
        boolean hasRunnow = false;
        for (Option o: os) {
            oStr = o.getOpt() == null ? o.getLongOpt() : o.getOpt();
            mLog.debug("Opt: " + oStr);
            if (oStr.equals("f") || oStr.equals("T") || oStr.equals("runnow")) {

                if (oStr.equals("f")) hasF = true;
                if (oStr.equals("T")) hasT = true;
                if (oStr.equals("runnow")) hasRunnow = true;
            } else {
                mLog.debug("hasOnlyTaskIdAndRunNow false");
                return false;
            }
        }
        // All three options must be present; f and T without runnow still give false.
        if (hasF && hasT && hasRunnow) {
            mLog.debug("hasOnlyTaskIdAndRunNow true");
            return true;
        } else {
            mLog.debug("hasOnlyTaskIdAndRunNow false");
            return false;
        }
    }

    /**
     * Loads a stored task by ID, rewrites it from the command line unless only f, T and runnow
     * were given, and runs it when runnow is set.
     */
    private void updateTask() throws SQLException, VmcliException, ParseException {
        Date nextDueDate;
        mLog.debug("updating task ...");
        ITaskDao taskDao = this.mDaoFactory.getTaskDao(Vmcli.getConnection());
        // Long.valueOf throws NumberFormatException when the task ID text is not a number.
        Task task = taskDao.findTask(Long.valueOf(mParser.getTaskId()));
        if (task == null) { throw new VmcliException(Messages.getString("FMM16098E.TASKID_NOT_FOUND", new Object[] { mParser.getTaskId() })); }
        if (task.getDeleteDate() != null) { throw new VmcliException(Messages.getString("FMM16051E.TASK_ALREADY_MARKED_FOR_DELETION")); }
        TaskType taskType;
        Date now = new Date();

        // With only f, T and runnow, the stored task is kept as it is and only run, so no other
        // option is required or validated.
        boolean hasTaskIdAndRunNow = hasOnlyTaskIdAndRunNow((FunctionBackupParser) mParser);
        if (!hasTaskIdAndRunNow) {
            // -t option is mandatory only if an update of the task has to be
            // done
            if (!mParser.hasOption("t")) { throw new ParseException(Messages.getString("FMM16099E.MISSING_OPTION") + " "
                    + Options.getPrefixedOptStr("t")); }
            // Validation happens only on this update path, after the -t check, so a bare run of an
            // existing task skips it.
            mParser.validateOptions();
            taskType = getOrAddTaskType("backup", mParser.getBackupType());
            String infileContent = mParser.getInfileContent();
            String backupDescrInfileContent = mParser.getBackupDescrInfileContent();

            // Unlike a scheduled run, an update recomputes the next due date from the new start
            // option.
            nextDueDate = getNextDueDate(now, mParser.getDate("start"), mParser.getScheduleInterval(),
                    mParser.getDate("end"));

            task.setTaskTypeId(taskType.getId());
            // The TaskType object is also stored because the run branch below reads
            // task.getTaskType() rather than the id.
            task.setTaskType(taskType);
            task.setCmd(mParser.getCmdLineString(false));
            task.setName(mParser.getBackupName());
            task.setDescription(backupDescrInfileContent);
            task.setObjectListFile(infileContent);
            task.setStartDate(mParser.getDate("start"));
            task.setInterval(mParser.getScheduleInterval());
            task.setEndDate(mParser.getDate("end"));
            task.setPriority(mParser.getSchedulePriority());
            task.setNextDueDate(nextDueDate);
            taskDao.updateTask(task);
        }
        printTaskInfo(task, false);
        if (mParser.isRunNow()) {
            List<Run> runs;
            Vector<String> backends = new Vector<String>();
            if (mParser.getBackupId() != null && task.getTaskType().getTargetVendor().toUpperCase().startsWith(
                    Messages.get("Const.TSM"))) {
                backends.add(Messages.get("Const.TSM"));
            } else if (task.getTaskType().getTargetVendor().toUpperCase().startsWith(Messages.get("Const.FCM"))) {
                backends.add(Messages.get("Const.FCM"));
            } else if (task.getTaskType().getTargetVendor().toUpperCase().startsWith(Messages.get("Const.TSM"))) {
                backends.add(Messages.get("Const.TSM"));
                // The stored command is split on single spaces and parsed again, so its backup
                // type, not the current options, feeds prepareFunctionSpecificBackendCall through
                // tsmBackupType.
                String[] cmdArr = task.getCmd().split(" ");
                FunctionBackupParser backupParser = new FunctionBackupParser(cmdArr);
                this.tsmBackupType = backupParser.getBackupType();
            }
            // The extra argument is true exactly when the task was rewritten above.
            runs = runTask(task, null, now, false, backends, !hasTaskIdAndRunNow);
            backupDone = true;
            // if a backup ID is given, correlate the TSM backup ID with
            // the FCM backup ID
            if (mParser.getBackupId() != null && task.getTaskType().getTargetVendor().toUpperCase().startsWith(
                    Messages.get("Const.TSM"))) {
                mLog.debug("correlating backups ...");
                // The first run is taken as the one whose backup IDs are correlated.
                Run run = runs.get(0);
                IBackupIdDao backupIdDao = mDaoFactory.getBackupIdDao(Vmcli.getConnection());
                LinkedList<String> backupIdStrings = new LinkedList<String>();
                List<BackupId> backupIds = backupIdDao.findBackupIds(run.getId());
                for (BackupId b: backupIds) {
                    backupIdStrings.add(b.getBackupId());
                }
                backupIdStrings.add(mParser.getBackupId());
                FunctionRegisterBackupIds.RegisterBackupIds(backupIdStrings, mDaoFactory);
            } else {
                mLog.debug("nothing to correlate.");
            }

        }
        Vmcli.writeLine("#END TASK " + task.getId());
    }

    /**
     * Builds and stores a new task from the command line, refuses past dates and a missing data
     * mover, and runs the task at once when it has no start date or runnow is set.
     */
    private void createTask() throws SQLException, VmcliException, ParseException {
        Date expireDate = null;
        mLog.debug("creating task ...");
        TaskType taskType = getOrAddTaskType("backup", mParser.getBackupType());
        String infileContent = mParser.getInfileContent();
        ITaskDao taskDao = this.mDaoFactory.getTaskDao(Vmcli.getConnection());
        String cmdLineString = null;

        cmdLineString = mParser.getCmdLineString(false);
        String backupDescrInfileContent = mParser.getBackupDescrInfileContent();

        Date now = new Date();
        Date nextDueDate = getNextDueDate(now, mParser.getDate("start"), mParser.getScheduleInterval(),
                mParser.getDate("end"));

        // if srcapp is VSPHERE_WEB_CLIENT, the task expires after the
        // configured web client backup task expiration (in seconds)
        long expireDelta = Vmcli.getVmcliProfile().getVmcliVsphereWebClientBackupTaskExpiration();
        mLog.debug("VmcliVsphereWebClientBackupTaskExpiration " + expireDelta);

        String sourceApp = mParser.getOptionValue("srcapp");
        mLog.debug("SOURCE_APP value " + sourceApp);
        if (sourceApp != null && sourceApp.equals("VSPHERE_WEB_CLIENT")) {

            // Seconds become milliseconds: for example, 3600 gives an expiry 3,600,000 ms after
            // now. With any other source application the expiry stays null.
            expireDate = new Date(new Date().getTime() + (expireDelta * 1000));

            mLog.debug("setting new task expiration date " + expireDate);
        }

        // The id 0 is a placeholder; the object returned by insertTask below is used afterwards so
        // that the printed ID and the end marker come from it.
        Task t = new Task(0, taskType.getId(), now, cmdLineString, mParser.getBackupName(), backupDescrInfileContent,
                infileContent, expireDate, mParser.getDate("start") , mParser.getScheduleInterval(),
                mParser.getDate("end"), mParser.getSchedulePriority(), nextDueDate, null);

        String[] sched_options = new String[] { "start", "end" };
        for (String option: sched_options) {
            // The past-date check happens before the insert, so a rejected start or end date stores
            // no task.
            if (mParser.hasOption(option) && mParser.getDate(option).before(Calendar.getInstance().getTime())) {
                String errorMessage = Messages.getString("FMM16030E.DATE_IN_THE_PAST", new Object[] { "--" + option, "'" + mParser.getOptionValue(option) + "'" });
                mLog.error(errorMessage);
                throw new ParseException(errorMessage);
            }
        }

        // The returned task replaces t, and t.getId() in the end marker reads from it.
        t = taskDao.insertTask(t);
        printTaskInfo(t, false);

        // check if options offload and target are set correctly with a
        // data-mover before the backup starts
        if (mParser.hasOption("o") && !mParser.getBackupType().equalsIgnoreCase(Messages.get(
                "Const.FCM")) && findOffloadNode(mParser.getOffloadHostAdress()) == null) { throw new VmcliException(
                Messages.getString("FMM16116E.DATA_MOVER_NOT_RUNNING", new Object[] { mParser.getOffloadHostAdress() })); }
        // A task with a start date and no runnow is only stored for later scheduling; nothing runs
        // and no cleanup happens in handleFunction.
        if (mParser.getDate("start") == null || mParser.isRunNow()) {
            List<Run> runs;
            Vector<String> backends = new Vector<String>();
            if (mParser.getBackupId() != null && taskType.getTargetVendor().toUpperCase().startsWith(Messages.get(
                    "Const.TSM"))) {
                backends.add(Messages.get("Const.TSM"));
            } else if (taskType.getTargetVendor().toUpperCase().startsWith(Messages.get("Const.FCM"))) {
                backends.add(Messages.get("Const.FCM"));
            } else if (taskType.getTargetVendor().toUpperCase().startsWith(Messages.get("Const.TSM"))) {
                backends.add(Messages.get("Const.TSM"));
            }
            mLog.debug("cmd to execute: " + t.getCmd());
            runs = runTask(t, null, now, false, backends);
            backupDone = true;
            // if backend target was set to FCM but the run finally
            // failed, clean
            // up the VM_BACKUPS table
            if (runs != null && runs.get(0) != null && taskType.getTargetVendor().toUpperCase().startsWith(Messages.get("Const.FCM"))) {
                Run backupRun = runs.get(0);
                if (backupRun.getStatus().equalsIgnoreCase("error")) {
                    IVmBackupDao vmBackupDao = mDaoFactory.getVMBackupDao(Vmcli.getConnection());
                    vmBackupDao.deleteVmBackups(backupRun.getId(), backupRun.getBackupIds().get(0).getBackupId());
                }
            }
            // An offload that is combined with a TSM target settles offload states directly, with
            // moreRunsToCome false, so pending VMs get their final state here.
            if (mParser.isOffload() && taskType.getTargetVendor().toUpperCase().startsWith(Messages.get("Const.TSM"))) {
                setOffloadStates(runs.get(0), mParser.getBackupId(), false);
            }
            // if a backup ID is given, correlate the TSM backup ID with
            // the FCM backup ID
            if (mParser.getBackupId() != null && taskType.getTargetVendor().toUpperCase().startsWith(Messages.get(
                    "Const.TSM"))) {
                mLog.debug("correlating backups ...");
                Run run = runs.get(0);
                IBackupIdDao backupIdDao = mDaoFactory.getBackupIdDao(Vmcli.getConnection());
                LinkedList<String> backupIdStrings = new LinkedList<String>();
                List<BackupId> backupIds = backupIdDao.findBackupIds(run.getId());
                for (BackupId b: backupIds) {
                    backupIdStrings.add(b.getBackupId());
                }
                backupIdStrings.add(mParser.getBackupId());
                FunctionRegisterBackupIds.RegisterBackupIds(backupIdStrings, mDaoFactory);
            } else {
                mLog.debug("nothing to correlate.");
            }
        }
        Vmcli.writeLine("#END TASK " + t.getId());
    }

    /**
     * Acts only when no infile was given and offload is set. It then builds one task per
     * datacenter from the pending VMs of the given backup ID and runs each against the TSM
     * backend.
     */
    private void createOffloadTasks() throws SQLException, VmcliException, ParseException {
        mLog.debug("creating task ...");
        TaskType taskType = getOrAddTaskType("backup", mParser.getBackupType());
        String infileContent = mParser.getInfileContent();
        ITaskDao taskDao = this.mDaoFactory.getTaskDao(Vmcli.getConnection());
        String backupDescrInfileContent = mParser.getBackupDescrInfileContent();

        if (infileContent == null && mParser.isOffload()) {
            // get the "original" task based on the given backup ID
            Task fcmTask = taskDao.findTaskByBackupId(mParser.getBackupId());
            if (fcmTask != null) {
                String[] cmdArr = fcmTask.getCmd().split(" ");
                FunctionBackupParser backupParser = new FunctionBackupParser(cmdArr);
                this.offloadBackupType = backupParser.getBackupType();
                if (mParser.getOffloadHostAdress() != null) {
                    this.offloadNodeName = mParser.getOffloadHostAdress();
                } else {
                    this.offloadNodeName = backupParser.getOffloadHostAdress();
                }
            }
            // Null means no successful FCM attach run produced any VM, which is reported as
            // nothing to offload.
            HashMap<String, StringBuffer> datacenterInfileMap = createInfileFromBackupID(mParser.getBackupId());
            if (datacenterInfileMap == null) { throw new VmcliException(Messages.get("FMM16066E.NOTHING_TO_OFFLOAD")); }
            // Each datacenter gets its own task and run. The same offloadNodeName is reused after
            // the first one is found, because setOffloadParams looks it up only while it is null.
            Iterator<String> dataCenteriter = datacenterInfileMap.keySet().iterator();
            while (dataCenteriter.hasNext()) {
                String dataCenterName = dataCenteriter.next();
                String offloadParams = setOffloadParams(dataCenterName);
                // The " -d datacenter -o node" suffix is appended to the current command line, so
                // the stored command carries the resolved nodes.
                String newCmdLineString = mParser.getCmdLineString(false) + offloadParams;
                infileContent = datacenterInfileMap.get(dataCenterName).toString();
                Date now = new Date();
                Date nextDueDate = getNextDueDate(now, mParser.getDate("start"), mParser.getScheduleInterval(),
                        mParser.getDate("end"));
                String dataMoverFromBackupCommand = getDataMoverFromBackupCommand(mParser.getBackupId());
                // The name is made of the backup ID, the text "_2_offload_" and the data mover
                // named in the earlier backup's command.
                String taskName = mParser.getBackupId() + "_2_offload_" + dataMoverFromBackupCommand;
                Task t = new Task(0, taskType.getId(), now, newCmdLineString, taskName, backupDescrInfileContent, infileContent, null,
                        mParser.getDate("start") , mParser.getScheduleInterval(), mParser.getDate("end"),
                        mParser.getSchedulePriority(), nextDueDate, null);
                t = taskDao.insertTask(t);

                printTaskInfo(t, false);

                List<Run> runs;
                Vector<String> backends = new Vector<String>();
                backends.add(Messages.get("Const.TSM"));
                mLog.debug("cmd to execute: " + t.getCmd());
                // Offload tasks always run against TSM alone, whatever the task type's vendor is.
                runs = runTask(t, null, now, false, backends, false);
                backupDone = true;
                // moreRunsToCome is true until the last datacenter, so pending VMs are settled
                // only after the final run. A failure in any earlier run still marks them failed
                // then.
                setOffloadStates(runs.get(0), mParser.getBackupId(), dataCenteriter.hasNext());
                // if a backup ID is given, correlate the TSM backup ID
                // with the FCM backup ID
                if (mParser.getBackupId() != null && taskType.getTargetVendor().toUpperCase().startsWith(
                        Messages.get("Const.TSM"))) {
                    mLog.debug("correlating backups ...");
                    Run run = runs.get(0);
                    IBackupIdDao backupIdDao = mDaoFactory.getBackupIdDao(Vmcli.getConnection());
                    LinkedList<String> backupIdStrings = new LinkedList<String>();
                    List<BackupId> backupIds = backupIdDao.findBackupIds(run.getId());
                    for (BackupId b: backupIds) {
                        backupIdStrings.add(b.getBackupId());
                    }
                    backupIdStrings.add(mParser.getBackupId());
                    FunctionRegisterBackupIds.RegisterBackupIds(backupIdStrings, mDaoFactory);
                } else {
                    mLog.debug("nothing to correlate.");
                }
                Vmcli.writeLine("#END TASK " + t.getId());
            }
        }

    }

    @Override
    protected void prepareFunctionSpecificBackendCall(String backend, List<String> cmd) throws VmcliException {
        String[] types = null;
        // Type source priority: the offload type from the original task, then a stored TSM task's
        // type, then the current -t option.
        if (offloadBackupType != null) {
            types = offloadBackupType.split(",");
        } else if (tsmBackupType != null) {
            types = tsmBackupType.split(",");
        } else {
            types = mParser.getBackupType().split(",");
        }

        // Types are comma-separated. A type equal to the backend name adds nothing, and a type
        // that does not start with the backend name is ignored. For example, with backend "FCM"
        // and types "FCM,TSM...", no -t is added for this backend.
        for (String type: types) {
            if (type.toUpperCase().startsWith(backend.toUpperCase())) {
                if (type.toUpperCase().equals(backend.toUpperCase()) == false) {
                    // In VCLOUD mode, only types containing the IFINCR or IFFULL constant are
                    // accepted; any other suffixed type fails before any argument is added.
                    if ("VCLOUD".equalsIgnoreCase(Vmcli.getVmcliProfile().getVeTsmMode())
                            && (type.toUpperCase().contains(Messages.get("Const.TSM.BackupType.IFINCR")) || type.toUpperCase().contains(
                                    Messages.get("Const.TSM.BackupType.IFFULL"))) == false) { throw new VmcliException(Messages.getString(
                            "FMM16130E.INVALID_TYPE_TSM_MODE_COMBINATION", new Object[] { "t", type.toUpperCase(), Vmcli.getVmcliProfile().getVeTsmMode() })); }

                    // For TSM the first matching constant wins, in the order IFFULL, IFINCR, FULL,
                    // INCR; this order matters when one constant's text is contained in another's.
                    // A type matching none is passed through unchanged.
                    if (backend.toUpperCase().equals(Messages.get("Const.TSM"))
                            && type.toUpperCase().contains(Messages.get("Const.TSM.BackupType.IFFULL"))) {
                        cmd.add("-t");
                        cmd.add(Messages.get("Const.TSM.BackupType.IFFULL"));
                    } else if (backend.toUpperCase().equals(Messages.get("Const.TSM")) && type.toUpperCase().contains(
                            Messages.get("Const.TSM.BackupType.IFINCR"))) {
                        cmd.add("-t");
                        cmd.add(Messages.get("Const.TSM.BackupType.IFINCR"));
                    } else if (backend.toUpperCase().equals(Messages.get("Const.TSM"))
                            && type.toUpperCase().contains(Messages.get("Const.TSM.BackupType.FULL"))) {
                        cmd.add("-t");
                        cmd.add(Messages.get("Const.TSM.BackupType.FULL"));
                    } else if (backend.toUpperCase().equals(Messages.get("Const.TSM")) && type.toUpperCase().contains(
                            Messages.get("Const.TSM.BackupType.INCR"))) {
                        cmd.add("-t");
                        cmd.add(Messages.get("Const.TSM.BackupType.INCR"));
                    } else {
                        cmd.add("-t");
                        cmd.add(type);
                    }
                }
            }
        }
        // write domain option from database into temporary file
        ISettingDao setDao = mDaoFactory.getSettingDao(Vmcli.getConnection());
        Setting set = setDao.findSetting("domain");
        if (set != null && backend.equalsIgnoreCase(Messages.get("Const.FCM"))) {
            File domainInfile = Vmcli.getTempFile("domain");
            try {
                FileUtils.writeStringToFile(domainInfile, set.getValue());
            } catch (IOException e) {
                // A failed write aborts preparing the call and keeps the IOException as the cause.
                throw new VmcliException( Messages.getString( "FMM16061E.CAN_NOT_WRITE_INTO_TEMP_FILE" ), e );
            }
            cmd.add("--domain");
            cmd.add(domainInfile.getAbsolutePath());
        }

    }

    /**
     * Collects, per datacenter, the infile lines of VMs still pending tape backup, using only runs
     * of the backup ID that ended in success or warning, target FCM and have task type "attach".
     * Returns null when nothing was found.
     */
    private HashMap<String, StringBuffer> createInfileFromBackupID(String backupid) throws VmcliException {
        mLog.debug("createInfileFromBackupID ...");
        HashMap<String, StringBuffer> datacenterInfileMap = new HashMap<String, StringBuffer>();
        IOffloadStatusDao offloadStatusDao = mDaoFactory.getOffloadStatusDao(Vmcli.getConnection());
        // Pending states are loaded once and handed to getVMListFromAttachOutput, which keeps only
        // VMs that are on this list.
        List<VMState> offloadPendingList = offloadStatusDao.findOffloadStatesByStatus(backupid, OffloadConstants.OFFLOAD_STATES.TAPE_BACKUP_PENDING);
        mLog.debug("offloadPendingList.size() = " + offloadPendingList.size());
        IRunDao runDao = mDaoFactory.getRunDao(Vmcli.getConnection());
        Iterator<Run> runList = runDao.findRuns(backupid).iterator();
        while (runList.hasNext()) {
            Run run = runList.next();
            mLog.debug("Found run with ID  = " + run.getId() + " Task ID = " + run.getTaskId() + " Phase Count = " + run.getPhaseCount() + " Status = "
                    + run.getStatus() + " Task Type = " + run.getTask().getTaskType().getName() + "Target vendor = " + run.getTargetVendor());
            if ((run.getStatus().equalsIgnoreCase("success") || run.getStatus().equalsIgnoreCase("warning"))
                    && run.getTargetVendor().equalsIgnoreCase(Messages.get("Const.FCM")) && run.getTask().getTaskType().getName().equalsIgnoreCase("attach")) {
                mLog.debug("Run is suitable for infile creation!");
                HashMap<String, List<VMObjectEntry>> datacenterObjectMap = getVMListFromAttachOutput(run, offloadPendingList, backupid);

                Iterator<String> datacenterIter = datacenterObjectMap.keySet().iterator();
                while (datacenterIter.hasNext()) {
                    String datacenter = datacenterIter.next();
                    // Lines are joined with "\n" and have no trailing newline; for two VMs the
                    // content is "line1\nline2".
                    StringBuffer infileContent = new StringBuffer();
                    Iterator<VMObjectEntry> objectList = datacenterObjectMap.get(datacenter).iterator();
                    while (objectList.hasNext()) {
                        VMObjectEntry vmObjectEntry = objectList.next();
                        if (infileContent.length() > 0) {
                            infileContent.append("\n");
                        }
                        infileContent.append(vmObjectEntry.getInfileLine());

                    }
                    // put replaces the entry, so when several suitable runs report the same
                    // datacenter, the last run's content is the one kept.
                    datacenterInfileMap.put(datacenter, infileContent);
                }
            }
        }
        if (datacenterInfileMap.size() > 0) {
            return datacenterInfileMap;
        } else
            return null;

    }

    /**
     * Returns " -d <datacenter node> -o <data mover>" for the datacenter, or null when no TSM
     * backend executable exists or inquire_config stored no "#" lines. It throws when either node
     * cannot be found.
     */
    private String setOffloadParams(String datacenterName) throws VmcliException {
        String offloadParams = null;
        if (Vmcli.bexExists(Messages.get("Const.TSM"))) {
            if (inquireConfigOutput == null) {
                runInquireConfigForTSM();
            }
            // Starts as the datacenter's own name, and keeps that name or the last match when a
            // later datacenternode entry does not match.
            String datacenterNodeName = datacenterName;
            if (inquireConfigOutput != null) {
                Iterator<String> inquireConfigIterator = inquireConfigOutput.iterator();
                while (inquireConfigIterator.hasNext()) {
                    String line = inquireConfigIterator.next();
                    LineParser lp = new LineParser(line, " ");
                    String dataCenterSearchString = "datacenternode:";
                    // A datacenternode entry matches when its name equals the datacenter, or when
                    // the profile's datacenter-name map gives that node a text containing the
                    // datacenter name.
                    if (lp.getKey().equals("#CHILD") && lp.getValue().startsWith(dataCenterSearchString)) {
                        String tempDataCenterNodeName = lp.getValue().substring(dataCenterSearchString.length());
                        if (datacenterName.equals(tempDataCenterNodeName)) {
                            datacenterNodeName = tempDataCenterNodeName;
                        } else {
                            if (Vmcli.getVmcliProfile().getVeDataCenterNames() != null) {
                                String datacenterTupel = Vmcli.getVmcliProfile().getVeDataCenterNames().get(tempDataCenterNodeName);
                                if (datacenterTupel != null) {
                                    if (datacenterTupel.contains(datacenterName)) {
                                        datacenterNodeName = tempDataCenterNodeName;
                                    }
                                }
                            }
                        }
                        continue;
                    } else if (lp.getKey().equals("#CHILD") && datacenterNodeName != null) {
                        // The target node line is matched by prefix. The line right after it
                        // supplies the data mover when its key is #PARENT and its value starts
                        // with peernode:, and the first such data mover ends the scan.
                        if (lp.getValue().startsWith("targetnode:" + datacenterNodeName)) {
                            // An offloadNodeName that is already set, from an option, the earlier
                            // command or a previous datacenter, is never replaced here.
                            if (offloadNodeName == null) {
                                line = inquireConfigIterator.next();
                                lp = new LineParser(line, " ");
                                if (lp.getKey().equals("#PARENT") && lp.getValue().startsWith("peernode:")) {
                                    offloadNodeName = lp.getValue().substring("peernode:".length());
                                    break;
                                }
                            }
                        }
                    }
                }
                if (datacenterNodeName != null && offloadNodeName != null) {
                    // For example, with key #CHILD and value datacenternode:DC1, then #CHILD
                    // targetnode:DC1, then #PARENT peernode:DM1, datacenter DC1 gives " -d DC1 -o
                    // DM1".
                    offloadParams = " -d " + datacenterNodeName + " -o " + offloadNodeName;
                } else { throw new VmcliException(Messages.get("FMM16084E.NO_DATA_MOVER_AVAILABLE")); }

            }

        }
        return offloadParams;
    }

    /**
     * Runs the TSM backend with -f inquire_config, feeding each stdout line to
     * handleInquireConfigLine, and throws unless the exit code is 0.
     */
    private void runInquireConfigForTSM() throws VmcliException {

        mLog.debug("#### DO tsmcli -f inquire_config #####");
        File bex = Vmcli.getBex(Messages.get("Const.TSM"));
        LinkedList<String> cmd = new LinkedList<String>();
        cmd.add(Vmcli.getBexPath(Messages.get("Const.TSM")));
        cmd.add("-f");
        cmd.add("inquire_config");
        // Server, node name and vCenter node each come from their option when it is present, else
        // from the profile, and a null value throws before the process starts.
        String tsmServer = null;
        if (mParser.hasOption("s")) {
            tsmServer = mParser.getTsmServer();
        } else {
            tsmServer = Vmcli.getVmcliProfile().getVeTsmServerName();
        }
        if (tsmServer == null) { throw new VmcliException(Messages.getString("FMM16135E.VMCLIPROFILE_MISSING_PARAMETER", new Object[] { "VE_TSM_SERVER_NAME", "-s" })); }
        cmd.add("-s");
        cmd.add(tsmServer);
        String tsmcliName = null;
        if (mParser.hasOption("n")) {
            tsmcliName = mParser.getTsmcliNode();
        } else {
            tsmcliName = Vmcli.getVmcliProfile().getVeTsmcliNodeName();
        }
        if (tsmcliName == null) { throw new VmcliException(Messages.getString("FMM16135E.VMCLIPROFILE_MISSING_PARAMETER", new Object[] { "VE_TSMCLI_NODE_NAME", "-n" })); }
        cmd.add("-n");
        cmd.add(tsmcliName);
        String vCenterName = null;
        if (mParser.hasOption("v")) {
            vCenterName = mParser.getVirtualCenterNode();
        } else {
            vCenterName = Vmcli.getVmcliProfile().getVeVcenterNodeName();
        }
        if (vCenterName == null) { throw new VmcliException(Messages.getString("FMM16109E.VE_VCENTER_NODE_MISSING", new Object[] { "VE_VCENTER_NODE_NAME" })); }
        cmd.add("-v");
        cmd.add(vCenterName);
        String tsmPort = null;
        if (mParser.hasOption("p")) {
            tsmPort = mParser.getTsmPortNumber();
        } else {
            // The port always has a value, because the profile's port number is used when -p is
            // absent.
            tsmPort = Integer.toString(Vmcli.getVmcliProfile().getVeTsmServerPort());
        }
        cmd.add("-p");
        cmd.add(tsmPort);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // The process runs in the directory that holds the backend executable.
        pb.directory(bex.getAbsoluteFile().getParentFile());
        ReaderCallback stdCallBack = new ReaderCallback() {

            @Override
            public boolean onLineRead(String line) throws VmcliException {
                handleInquireConfigLine(line);
                return true;
            }

        };
        // Standard error is read and dropped, so only the return code reports a failure.
        ReaderCallback errCallBack = new ReaderCallback() {

            @Override
            public boolean onLineRead(String line) throws VmcliException {
                // error output is ignored
                return true;
            }

        };
        Call c = new Call();
        c.executeProcessBuilder(pb, stdCallBack, errCallBack);
        // On a nonzero exit, lines already stored stay in inquireConfigOutput, and callers reuse
        // them when it is not null.
        if (c.getReturnCode() == 0) {
            mLog.debug("inquire_config call for offload backup successfull");
        } else { throw new VmcliException(Messages.getString("FMM16075E.TSM_CONFIG_PROBLEM")); }
        mLog.debug("#### tsmcli -f inquire_config DONE #####");

    }

    /**
     * Sorts one line of inquire_config output. Lines starting with "#" are stored as configuration
     * output, and other lines that look like a message, with the lines continuing it, go into the
     * inherited message fields.
     */
    private void handleInquireConfigLine(String line) {
        // Trimming first means a "#" line indented with spaces is still stored.
        line = line.trim();
        if (!line.startsWith("#")) {
            // The message form is three word characters, at least four digits or underscores, then
            // I, W or E, a space and text. For example, "ABC1234I started" sets mTagIWE to "#INFO"
            // and mLineIWE to "ABC1234I started".
            Pattern p = Pattern.compile("((\\w{3,3})[\\d_]{4,}([IWE])) (.*)");
            Matcher m = p.matcher(line);
            if (m.find()) {
                mLastLineWasIWE = true;
                if (m.group(3).toUpperCase().equals("I")) {
                    mTagIWE = "#INFO";
                }
                if (m.group(3).toUpperCase().equals("W")) {
                    mTagIWE = "#WARNING";
                }
                if (m.group(3).toUpperCase().equals("E")) {
                    mTagIWE = "#ERROR";
                }
                // this is a logging entry, it is not added to the
                // inquire_config output
                mLineIWE = m.group(4) != null ? (m.group(1) + " " + m.group(4)) : m.group(1);
            } else {
                // A continuation is joined with a literal backslash followed by n, not with a line
                // break.
                if (mLastLineWasIWE) {
                    // If previous line was IWE, the line should contain a
                    // part of the message...
                    mLineIWE = mLineIWE.length() > 0 ? (mLineIWE + "\\n" + line) : line;
                } else {
                    // We only search IWE after previous received. That's
                    // us ignoring this line...
                    mLog.debug("bex send line (will be ignored): " + line);
                }
            }
        } else {
            // A "#" line ends any message continuation, so later plain lines are ignored until a
            // new message line arrives.
            if (mLastLineWasIWE) mLastLineWasIWE = false;
            mLog.debug("bex send line (will be handled): " + line);
            if (this.inquireConfigOutput == null) {
                inquireConfigOutput = new ArrayList<String>();
            }
            this.inquireConfigOutput.add(line);
        }

    }

    /**
     * Marks VMs of the backup as tape-backup complete with the TSM backup ID that this run
     * reported, then settles all still-pending VMs once the last run is done.
     */
    private void setOffloadStates(Run run, String backupid, boolean moreRunsToCome) throws VmcliDBException {
        mLog.debug("Entering setOffloadStates: trying to update the offload states for all vm's in backupid " + backupid);
        IRunDetailDao runDetailDao = mDaoFactory.getRunDetailDao(Vmcli.getConnection());
        IOffloadStatusDao offloadStatusDao = mDaoFactory.getOffloadStatusDao(Vmcli.getConnection());
        Iterator<RunDetail> details = runDetailDao.findRunDetails(run).iterator();
        while (details.hasNext()) {
            RunDetail runDetail = details.next();
            // The details are read in pairs: a CHILD backupid: value followed right away by a
            // PARENT vmname: value. The following detail is consumed even when it is not such a
            // PARENT.
            if (runDetail.getTagType().getName().equals("CHILD") && runDetail.getValue().startsWith("backupid:")) {
                String tsmBackupId = runDetail.getValue().substring("backupid:".length());
                RunDetail nextRunDetail = details.next();
                if (nextRunDetail.getTagType().getName().equals("PARENT") && nextRunDetail.getValue().startsWith("vmname:")) {
                    // The "_<backupid>" suffix is stripped from the name. For example, with backup
                    // ID B1, "backupid:42" followed by "vmname:web_B1" marks VM "web" complete
                    // with TSM ID 42.
                    String vmname = nextRunDetail.getValue().substring("vmname:".length()).replace("_" + backupid, "");
                    VMState currentState = offloadStatusDao.findOffloadStateByVMname(backupid, vmname);
                    if (currentState != null) {
                        currentState.setOffloadState(OffloadConstants.OFFLOAD_STATES.TAPE_BACKUP_COMPLETE);
                        currentState.setTsmBackupId(tsmBackupId);
                        offloadStatusDao.updateOffloadState(currentState);
                    }
                }
            }
        }
        // Leftover pending VMs are settled after the last run: if any run ended in error they become
        // failed, otherwise complete without a TSM backup ID.
        offloadRunFailed = offloadRunFailed || run.getStatus().equalsIgnoreCase("error");
        if (moreRunsToCome) {
            return;
        }
        if (offloadRunFailed) {
            offloadStatusDao.updatePendingsToFailed(backupid);
        } else {
            List<VMState> vmStatesNotUpdated = offloadStatusDao.findOffloadStatesByStatus(backupid, OffloadConstants.OFFLOAD_STATES.TAPE_BACKUP_PENDING);
            Iterator<VMState> vmStateIter = vmStatesNotUpdated.iterator();
            while (vmStateIter.hasNext()) {
                VMState vmState = vmStateIter.next();
                vmState.setOffloadState(OffloadConstants.OFFLOAD_STATES.TAPE_BACKUP_COMPLETE);
                offloadStatusDao.updateOffloadState(vmState);
            }
        }
    }

    /**
     * Copies the VM instance UUID from the attach entry into the stored offload state for that VM
     * name; nothing happens when no state is found.
     */
    private void updateOffloadStates(String backupId, VMObjectEntry objectEntry) throws VmcliDBException {
        IOffloadStatusDao offloadStatusDao = mDaoFactory.getOffloadStatusDao(Vmcli.getConnection());
        VMState currentState = offloadStatusDao.findOffloadState(backupId, objectEntry.getVmNameValue());
        if (currentState != null) {
            currentState.setVmInstanceUuid(objectEntry.getVmInstanceUUIDValue());
            offloadStatusDao.updateOffloadState(currentState);
        }
    }

    @Override
    protected void handleRunInfo(RunDetail rd) throws VmcliException {
        mLog.debug("handleRunInfo() [TagType: '" + rd.getTagType().getName() + "', Value: '" + rd.getValue() + "']");
        // If we are not in Backup-Partition-Phase
        if (!phasePartiton) {
            // Start with sequence
            if (rd.getTagType().getName().equalsIgnoreCase("PARAM") && rd.getValue().startsWith(BackupConstants.PARAM_DATACENTER_TAG)) {
                // We start a new vmBackup entity, as soon as a start tag is
                // found
                this.vmBackup = new VMBackup();
                this.vmBackup.setAttachedState(VmcliConstants.ATTACHED_STATES.ATTACHABLE);
                // Each new row takes its backup ID, run ID and create date from the run of the
                // detail, and the backup ID is always the run's first one.
                this.vmBackup.setBackupId(rd.getRun().getBackupIds().get(0).getBackupId());
                this.vmBackup.setRunId(rd.getRunId());
                this.vmBackup.setCreateDate(rd.getRun().getStartDate());
                vmBackup.setDataCenter(rd.getValue().substring(BackupConstants.PARAM_DATACENTER_TAG.length()));
            } else if (rd.getTagType().getName().equals("CHILD")) {
                if (rd.getValue().startsWith(BackupConstants.DATACENTER_TAG_FCM)) {
                    // do only when PARAM_DATACENTER_TAG block does not exist
                    if (this.vmBackup == null) {
                        this.vmBackup = new VMBackup();
                        this.vmBackup.setAttachedState(VmcliConstants.ATTACHED_STATES.ATTACHABLE);
                        this.vmBackup.setBackupId(rd.getRun().getBackupIds().get(0).getBackupId());
                        this.vmBackup.setRunId(rd.getRunId());
                        this.vmBackup.setCreateDate(rd.getRun().getStartDate());
                    }
                    // This sets the datacenter on the existing row even when the PARAM datacenter
                    // tag already did so.
                    vmBackup.setDataCenter(rd.getValue().substring(BackupConstants.DATACENTER_TAG_FCM.length()));
                }

                if (rd.getValue().startsWith(BackupConstants.VM_INSTANCE_UUID_TAG)) {
                    vmBackup.setVmInstanceUuid(rd.getValue().substring(BackupConstants.VM_INSTANCE_UUID_TAG.length()));
                } else if (rd.getValue().startsWith(BackupConstants.VM_NAME_TAG)) {
                    vmBackup.setVmName(rd.getValue().substring(BackupConstants.VM_NAME_TAG.length()));
                } else if (rd.getValue().startsWith(BackupConstants.ESX_HOSTNAME_TAG)) {
                    vmBackup.setEsxHost(rd.getValue().substring(BackupConstants.ESX_HOSTNAME_TAG.length()));
                } else if (rd.getValue().startsWith(BackupConstants.TEMPLATE_TAG)) {
                    vmBackup.setTemplate(Boolean.valueOf(rd.getValue().substring(BackupConstants.TEMPLATE_TAG.length())));
                    // Insert the new vmBackup
                    IVmBackupDao vmBackupDao = mDaoFactory.getVMBackupDao(Vmcli.getConnection());
                    vmBackupDao.insertVmBackup(vmBackup);
                    this.vmBackup = new VMBackup();
                    this.vmBackup.setAttachedState(VmcliConstants.ATTACHED_STATES.ATTACHABLE);
                    this.vmBackup.setBackupId(rd.getRun().getBackupIds().get(0).getBackupId());
                    this.vmBackup.setRunId(rd.getRunId());
                    this.vmBackup.setCreateDate(rd.getRun().getStartDate());
                }
            } else if (rd.getTagType().getName().equalsIgnoreCase("PARAM") && rd.getValue().startsWith(BackupConstants.PARAM_INVALIDATEOBJECT)) {
                if (invalidVmInstanceUuids == null) {
                    invalidVmInstanceUuids = new ArrayList<String>();
                }
                // The stored UUID skips the invalidate prefix, the instance UUID tag and one more
                // character that stands between them.
                invalidVmInstanceUuids.add(rd.getValue().substring(
                        BackupConstants.PARAM_INVALIDATEOBJECT.length() + BackupConstants.VM_INSTANCE_UUID_TAG.length() + 1));
                // The backup ID for the later deletion is recorded only if a VM backup row is
                // already being built.
                if (vmBackup != null) {
                    this.backupId = vmBackup.getBackupId();
                }

            } else if (rd.getTagType().getName().equals("PARENT") && rd.getValue().startsWith(BackupConstants.VMUUID_TAG)) {
                String vmUuid = rd.getValue().substring(BackupConstants.VMUUID_TAG.length());
                vmBackup.setVmUuid(vmUuid);
            } else if (rd.getTagType().getName().equalsIgnoreCase("PHASE") && rd.getValue().startsWith(BackupConstants.PHASE_PARTITION_TAG)) {
                this.phasePartiton = true;
            }
        } else {
            // Entering the prepare phase stores the pending disk with the current datastore and
            // returns to header parsing. The disk is not reset, so a later phase starts with it
            // still set.
            if (rd.getTagType().getName().equalsIgnoreCase("PHASE") && rd.getValue().startsWith(BackupConstants.PHASE_PREPARE_TAG)) {
                if (currentDisk != null && vmBackup != null) {
                    // disk values were already stored in previous method call
                    // but we did not know at that time if it is parent or
                    // child
                    currentDisk.setVmDatastore(currentDatastore);
                    currentDisk.setVmBackupId(vmBackup.getId());
                    IVmBackupDao vmBackupDao = mDaoFactory.getVMBackupDao(Vmcli.getConnection());
                    vmBackupDao.insertDisk(currentDisk);
                }
                this.phasePartiton = false;
            } else if (rd.getTagType().getName().equals("PARENT") && rd.getValue().startsWith(BackupConstants.VMUUID_TAG)) {
                // next vm uuid-->insert new disk
                // next disk key-->insert new disk
                String vmUuid = rd.getValue().substring(BackupConstants.VMUUID_TAG.length());
                // save parent disk
                // if disk one the same and disk key is new-->save disk
                // if disk one is new-->save disk
                if (currentDisk != null && currentDisk.getParentDiskFile() != null) {
                    // A disk is stored only once it is finished: either a different disk key was
                    // seen, or the VM UUID changed. Otherwise further PARENT entries belong to the
                    // same disk. The disks of a VM without a stored backup row are dropped.
                    if (newDiskKey != null || vmBackup == null || !vmUuid.equalsIgnoreCase(vmBackup.getVmUuid())) {
                        if (vmBackup != null) {
                            currentDisk.setVmBackupId(vmBackup.getId());
                            if (currentDisk.getVmDatastore() == null) {
                                currentDisk.setVmDatastore(currentDatastore);
                            }
                            IVmBackupDao vmBackupDao = mDaoFactory.getVMBackupDao(Vmcli.getConnection());
                            vmBackupDao.insertDisk(currentDisk);
                        }
                        currentDisk = null;
                        if (newDiskKey != null) {
                            // A parseInt failure on a non-numeric key throws NumberFormatException
                            // out of the callback.
                            currentDisk = new VMDisks(0, Integer.parseInt(newDiskKey));
                        }
                        newDiskKey = null;
                    }
                }
                // if new VM uuid
                // get current vmBackup entry
                // else continue
                if (currentDatastore != null && currentDatastore.getVmDatastoreId() == 0) {
                    IVmBackupDao vmBackupDao = mDaoFactory.getVMBackupDao(Vmcli.getConnection());
                    vmBackup = vmBackupDao.findVmBackup(rd.getRunId(), rd.getRun().getBackupIds().get(0).getBackupId(), vmUuid);
                    if (vmBackup != null) {
                        currentDatastore.setVmBackupId(vmBackup.getId());
                        currentDatastore = vmBackupDao.insertDatastore(currentDatastore);
                        vmBackup.addDatastore(currentDatastore);
                    }
                }
                if (vmBackup != null) {
                    vmBackup.setVmUuid(vmUuid);
                }
            } else if (rd.getTagType().getName().equals("PARENT") && rd.getValue().startsWith(BackupConstants.DATASTORE_URL_TAG)
                    && currentDatastoreName != null) {
                if (datastoreNameHashMap == null) {
                    datastoreNameHashMap = new HashMap<String, String>();
                }
                // The pending name is stored under this URL and cleared, so each name is used for
                // one URL.
                datastoreNameHashMap.put(rd.getValue().substring(BackupConstants.DATASTORE_URL_TAG.length()), currentDatastoreName);
                currentDatastoreName = null;

            } else if (rd.getTagType().getName().equals("CHILD")) {
                if (rd.getValue().startsWith(BackupConstants.DATASTORE_NAME_TAG)) {
                    currentDatastoreName = rd.getValue().substring(BackupConstants.DATASTORE_NAME_TAG.length());
                }
                if (rd.getValue().startsWith(BackupConstants.DATASTORE_URL_TAG)) {
                    // Starting a new datastore assigns the previous one to the current disk before
                    // it is replaced.
                    if (currentDatastore != null && currentDisk != null) {
                        currentDisk.setVmDatastore(currentDatastore);
                    }
                    // The owning id is 0 while no VM backup row is known; the PARENT VM UUID
                    // branch sets it before the insert.
                    currentDatastore = new VMDatastore(vmBackup == null ? 0 : vmBackup.getId(), rd.getValue().substring(BackupConstants.DATASTORE_URL_TAG.length()));
                    if (datastoreNameHashMap != null) {
                        String datastoreName = datastoreNameHashMap.get(currentDatastore.getDatastoreUrl());
                        currentDatastore.setDatastoreName(datastoreName);
                    }
                } else if (rd.getValue().startsWith(BackupConstants.DISKKEY_TAG)) {
                    String disk = rd.getValue().substring(BackupConstants.DISKKEY_TAG.length());
                    // A different key only marks a new disk as pending, while a repeated key keeps
                    // filling the same disk. For example, with disk 2000 current, key 2001 is held
                    // in newDiskKey until the next PARENT VM UUID detail.
                    if (currentDisk != null && Integer.parseInt(disk) != currentDisk.getDiskKey()) {
                        // new disk key
                        newDiskKey = disk;
                    } else if (currentDisk == null) {
                        // first disk key
                        currentDisk = new VMDisks(0, Integer.parseInt(disk));
                    }
                } else if (rd.getValue().startsWith(BackupConstants.DISKLABEL_TAG)) {
                    // Label, size and parent file go to the current disk; a disk key detail must
                    // come first, otherwise currentDisk is null.
                    currentDisk.setDiskLabel(rd.getValue().substring(BackupConstants.DISKLABEL_TAG.length()));
                } else if (rd.getValue().startsWith(BackupConstants.DISKSIZE_TAG)) {
                    currentDisk.setDiskSize(rd.getValue().substring(BackupConstants.DISKSIZE_TAG.length()));
                } else if (rd.getValue().startsWith(BackupConstants.PARENTDISKFILE_TAG)) {
                    currentDisk.setParentDiskFile(rd.getValue().substring(BackupConstants.PARENTDISKFILE_TAG.length()));
                }
            }
        }
    }

    /**
     * Builds VM entries from an attach run's details, grouped by source datacenter name, and keeps
     * only VMs whose offload is still pending.
     */
    private HashMap<String, List<VMObjectEntry>> getVMListFromAttachOutput(Run run, List<VMState> offloadPendingList, String backupid)
            throws VmcliException {
        IRunDetailDao runDetailDao = mDaoFactory.getRunDetailDao(Vmcli.getConnection());
        Iterator<RunDetail> details = runDetailDao.findRunDetails(run).iterator();
        VMObjectEntry currentVM = new VMObjectEntry();
        HashMap<String, List<VMObjectEntry>> datacenterInfileList = new HashMap<String, List<VMObjectEntry>>();
        while (details.hasNext()) {
            RunDetail runDetail = details.next();

            if (runDetail.getTagType().getName().equalsIgnoreCase("CHILD")) {
                // Values are renamed into the infile form. For example, "vminstanceuuid:abc"
                // becomes "vminstanceid:abc", and with backup ID B1 "attachedvmname:web_B1"
                // becomes "vmname:web". The ESX host and datacenter values replace their text with
                // the same text and stay unchanged.
                if (runDetail.getValue().contains("vminstanceuuid:")) {
                    String vmInstanceUUID = runDetail.getValue().replace("vminstanceuuid", "vminstanceid");
                    currentVM.setVmInstanceUUID(vmInstanceUUID);
                } else if (runDetail.getValue().contains("attachedvmname:")) {
                    String vmnameString = runDetail.getValue().replace("attachedvmname", "vmname").replace("_" + backupid, "");
                    currentVM.setVmnameString(vmnameString);
                } else if (runDetail.getValue().contains("vmsnapshotname:")) {
                    String snapName = runDetail.getValue().replace("vmsnapshotname", "vmsnapname");
                    currentVM.setSnapName(snapName);
                } else if (runDetail.getValue().contains("sourceesxhost:")) {
                    String esxHost = runDetail.getValue().replace("sourceesxhost", "sourceesxhost");
                    currentVM.setSourceEsxHost(esxHost);
                } else if (runDetail.getValue().contains("sourcedatacenter:")) {
                    String datacenter = runDetail.getValue().replace("sourcedatacenter", "sourcedatacenter");
                    currentVM.setSourceDataCenter(datacenter);
                }
            } else if (runDetail.getTagType().getName().equalsIgnoreCase("PARENT")) {
                if (runDetail.getValue().contains("vmuuid:")) {
                    currentVM.setVmUuid(runDetail.getValue());
                }
            } else if (runDetail.getTagType().getName().equals("INFO") && runDetail.getValue().startsWith("FMM0401I")) {
                // the current VM entry is finished
                boolean offloadPending = false;
                // A null pending list treats every VM as pending; otherwise the entry's name,
                // without the backup suffix, must equal a pending VM name.
                if (offloadPendingList != null) {
                    Iterator<VMState> offloadListIter = offloadPendingList.iterator();
                    while (offloadListIter.hasNext()) {
                        VMState vmstate = offloadListIter.next();
                        if (vmstate.getVmName().equals(currentVM.getVmNameValue().replace("_" + backupid, ""))) {
                            offloadPending = true;
                        }
                    }
                } else
                    offloadPending = true;

                // A complete pending VM gets its folder and path details, stores its instance UUID
                // in the offload state, and is added under its datacenter name with the
                // "sourcedatacenter:" prefix removed.
                if (currentVM.isComplete() && offloadPending) {
                    currentVM = addVMPathes(backupid, currentVM);
                    updateOffloadStates(backupid, currentVM);
                    String dataCenterName = currentVM.getSourceDataCenter().substring("sourcedatacenter:".length());
                    if (datacenterInfileList.size() > 0 && datacenterInfileList.containsKey(dataCenterName)) {
                        datacenterInfileList.get(dataCenterName).add(currentVM);
                    } else {
                        List<VMObjectEntry> vmList = new ArrayList<VMObjectEntry>();
                        vmList.add(currentVM);
                        datacenterInfileList.put(dataCenterName, vmList);
                    }
                    // A complete VM that is not pending keeps the same entry object, so the next
                    // VM's details overwrite its fields.
                    currentVM = new VMObjectEntry();
                } else if (currentVM.isComplete() == false) { throw new VmcliException(Messages.get("FMM16065E.ATTACH_OUTPUT_INCOMPLETE")); }
            }
        }
        return datacenterInfileList;
    }

    /**
     * Adds the VM folder, resource pool path and vApp path details recorded for the VM's UUID in
     * the backup's run details; a VM with no details is returned unchanged.
     */
    private VMObjectEntry addVMPathes(String backupid, VMObjectEntry currentVM) throws VmcliException {
        // The map is loaded only on the first call, so the backup ID of that call decides its
        // content for this instance.
        if (runDetailsHashMap == null) {
            IRunDetailDao runDetailDao = mDaoFactory.getRunDetailDao(Vmcli.getConnection());
            runDetailsHashMap = runDetailDao.findVMRunDetailsByBackupId(backupid);
        }
        List<RunDetail> runDetails = runDetailsHashMap.get(currentVM.getVmUuid());
        if (runDetails != null) {
            Iterator<RunDetail> iterRunDetails = runDetails.iterator();
            while (iterRunDetails.hasNext()) {
                RunDetail runDetail = iterRunDetails.next();
                // Matched with contains, and the first matching check wins; the whole detail
                // value, including its tag, is stored.
                if (runDetail.getValue().contains("vmfolder:")) {
                    currentVM.setVmFolder(runDetail.getValue());
                } else if (runDetail.getValue().contains("vmresourcepoolpath:")) {
                    currentVM.setVmresourcepoolpath(runDetail.getValue());
                } else if (runDetail.getValue().contains("vmvapppath:")) {
                    currentVM.setVmvapppath(runDetail.getValue());
                }
            }
        }
        return currentVM;
    }

    /**
     * Returns the given node name when inquire_config lists it as a data mover peer whose target
     * node has both a non-empty high-level and low-level address; otherwise it returns null.
     */
    private String findOffloadNode(String offloadNode) throws VmcliException {
        if (Vmcli.bexExists(Messages.get("Const.TSM"))) {
            if (inquireConfigOutput == null) {
                runInquireConfigForTSM();
            }
            if (inquireConfigOutput != null) {
                String currentDatamoverNode = null;
                boolean currentHlAddressSet = false;
                Iterator<String> inquireConfigIterator = inquireConfigOutput.iterator();
                while (inquireConfigIterator.hasNext()) {
                    String line = inquireConfigIterator.next();
                    LineParser lp = new LineParser(line, " ");

                    // Each targetnode line starts a new block and clears the high-level address
                    // flag, so addresses of different targets are not combined.
                    if (lp.getKey().equals("#CHILD") && lp.getValue().startsWith("targetnode:")) {
                        currentHlAddressSet = false;
                        continue;
                    } else if (lp.getKey().equals("#PARENT") && lp.getValue().startsWith("peernode:")) {
                        currentDatamoverNode = lp.getValue().substring("peernode:".length());
                        continue;
                    } else if (lp.getKey().equals("#CHILD") && lp.getValue().startsWith("hladdress:")) {
                        if (lp.getValue().substring("hladdress:".length()).length() > 0) currentHlAddressSet = true;
                        continue;
                    } else if (lp.getKey().equals("#CHILD") && lp.getValue().startsWith("lladdress:")) {
                        // The peer name is compared ignoring case. For example, peernode:DM1, then
                        // hladdress:host, then lladdress:1500 with offloadNode "dm1" returns
                        // "dm1".
                        if (lp.getValue().substring("lladdress:".length()).length() > 0 && currentHlAddressSet
                                && currentDatamoverNode.equalsIgnoreCase(offloadNode)) { return offloadNode; }

                    }
                }
            }
        }
        // Also reached when no TSM backend executable exists, in which case inquire_config is
        // never run.
        return null;
    }
}
