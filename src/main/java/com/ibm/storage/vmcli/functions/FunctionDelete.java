package com.ibm.storage.vmcli.functions;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.cli.CliChildParser;
import com.ibm.storage.vmcli.cli.FunctionDeleteParser;
import com.ibm.storage.vmcli.cli.LineParser;
import com.ibm.storage.vmcli.dao.IBackupIdDao;
import com.ibm.storage.vmcli.dao.IRunDao;
import com.ibm.storage.vmcli.dao.ITaskDao;
import com.ibm.storage.vmcli.dao.ITaskTypeDao;
import com.ibm.storage.vmcli.data.BackupId;
import com.ibm.storage.vmcli.data.Run;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.data.TaskType;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.msg.Messages;
import com.ibm.storage.vmcli.utils.VmcliStringUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.cli.ParseException;

/**
 * This class handles the function 'delete'
 * 
 */
public class FunctionDelete extends Function {

    /**
     * Set only after deleteTask found its task or deleteBackupRun finished. handleFunction reads
     * it to decide on the not-found warning.
     */
    private boolean didDelete = false;

    /**
     * Handles the 'delete' function.
     * 
     * @param parser
     *            expects a FunctionDeleteParser object
     * @throws ParseException
     */
    @Override
    public void handleFunction(CliChildParser parser) throws VmcliException,
            SQLException, ParseException {
        // The exact class is compared, so a subclass of FunctionDeleteParser is rejected as well.
        if (parser.getClass() != FunctionDeleteParser.class) {
            throw new VmcliException(Messages.getString("FMM16050E.WRONG_PARSER_CLASS"));
        }
        mParser = parser;
        mLog.debug("casted parser to Function_delete_Parser");

        // t stays null when neither an input file, a task id nor a backup id was given. Then
        // nothing is deleted and no warning is written.
        Task t = null;
        // The sources are checked in a fixed order: input file first, then task id, then backup
        // id. Only the first one present is used.
        if (mParser.getInfileContent() != null) {
            // infile
            t = createDeleteTask("delete from input file");
            deleteFromInputFile(t);
        } else if (mParser.getTaskId() != null) {
            // task_id
            t = createDeleteTask("delete task " + mParser.getTaskId());
            // A task id that is not numeric makes Long.valueOf throw NumberFormatException.
            deleteTask(t, Long.valueOf(mParser.getTaskId()));
        } else if (mParser.getBackupId() != null) {
            // backup_id
            t = createDeleteTask("delete backup " + mParser.getBackupId());
            deleteBackupRun(t, mParser.getBackupId());
        }
        // If a delete task was created but nothing was deleted, warn and remove the delete task
        // record again, so it does not stay in the task table.
        if (t != null && !didDelete) {
            Vmcli.writeWarning(Messages.getString("FMM16102W.BACKUP_NOT_FOUND",
                    new Object[]{mParser.getBackupId(), mParser.getBackupType()}));
            mDaoFactory.getTaskDao(Vmcli.getConnection()).deleteTask(t);
        }
    }

    /**
     * Deletes objects specified within an input file.
     * 
     * @param deleteTask
     *            Task object for this delete process
     * @throws VmcliException
     * @throws ParseException
     */
    private void deleteFromInputFile(Task deleteTask) throws VmcliException,
            SQLException, ParseException {
        mLog.debug("deleting from input file ...");
        mLog.debug("infile: " + mParser.getInfileContent());
        List<String> lines = VmcliStringUtils.readStringAsList(mParser.getInfileContent());
        Iterator<String> linesIt = lines.iterator();
        while (linesIt.hasNext()) {
            // Lines are trimmed first, so "#" after leading blanks still marks a comment.
            String line = linesIt.next().trim();
            if (line.startsWith("#")) {
                mLog.debug("skipping commented line: " + line);
                continue;
            }
            // One delete task is shared by all lines of the file. Keys are compared
            // case-sensitively with the message constants.
            LineParser lp = new LineParser(line, ":");
            if (lp.getKey().equals(Messages.getString("Const.ObjectIdent.taskid"))) {
                // delete a task
                deleteTask(deleteTask, Long.valueOf(lp.getValue()));
            } else if (lp.getKey().equals(Messages.getString("Const.ObjectIdent.backupid"))) {
                // delete a backup
                deleteBackupRun(deleteTask, lp.getValue());
            } else {
                mLog.debug("unknown object type, skipping line: " + line);
            }
        }
    }

    /**
     * Creates a delete task
     * 
     * @param descr
     *            Description to be used for the task object
     * @return The current Task object
     * @throws SQLException
     * @throws VmcliException
     * @throws ParseException
     */
    private Task createDeleteTask(String descr) throws SQLException,
            VmcliException, ParseException {
        mLog.debug("creating delete task ...");

        TaskType tt = getOrAddTaskType("delete",
                mParser.getBackupType());

        String infileContent = null;
        // For a TSM backup type without an input file, the stored content is built in the same
        // "key:value" form that deleteFromInputFile parses. For example, backup id B1 gives
        // "backupid:B1". The backup type must be non-null here.
        if (mParser.getBackupType().toUpperCase().startsWith(Messages.get("Const.TSM"))
                && mParser.getInfileContent() == null) {
            infileContent = "backupid:"
                    + mParser.getBackupId();
        } else {
            infileContent = mParser.getInfileContent();
        }

        Date now = new Date();
        Date expireDate = getExpireDate(now, "delete");
        // The id 0L is passed in. Later code uses the object that insertTask returns.
        Task t = new Task(0L, tt.getId(), now, mParser.getCmdLineString(false),
                "delete", descr, infileContent, expireDate, null, 0,
                null, 0, null, null);
        ITaskDao taskDao = mDaoFactory.getTaskDao(Vmcli.getConnection());
        t = taskDao.insertTask(t);

        return t;
    }

    /**
     * Deletes an entire task (which includes all backups created by this task).
     * 
     * @param taskId
     *            ID of the task to be deleted.
     * @throws SQLException
     * @throws VmcliException
     * @throws ParseException
     */
    private void deleteTask(Task deleteTask, long taskId) throws SQLException,
            VmcliException, ParseException {
        mLog.debug("delete a task");

        ITaskDao taskDao = mDaoFactory.getTaskDao(Vmcli.getConnection());
        Task task = taskDao.findTask(taskId);

        // If the task does not exist, didDelete stays false; the delete task record is shared by
        // the later lines of an input file and handleFunction removes it if nothing was deleted.
        if (task == null) {
            Vmcli.writeWarning(Messages.getString("FMM16098E.TASKID_NOT_FOUND",
                    new Object[]{taskId}));
        } else {
            ITaskTypeDao taskTypeDao = mDaoFactory.getTaskTypeDao(Vmcli.getConnection());
            TaskType tt = taskTypeDao.findTaskType(task.getTypeId());
            // Only a task type named exactly "backup" (case-sensitive) is treated as a backup
            // task.
            boolean isBackup = tt.getName().equals("backup");
            mLog.debug("is backup task: " + isBackup);
            boolean hasRuns = false;
            if (isBackup) {
                // check if this backup task has any runs
                IRunDao runDao = mDaoFactory.getRunDao(Vmcli.getConnection());
                List<Run> runs = runDao.findRuns(task);
                if (runs.size() > 0) {
                    hasRuns = true;
                }
            }

            boolean isDeleted;
            // A backup task with runs is only marked for deletion. The delete date is set and the
            // next due date cleared. A task without runs, or of another type, is deleted outright.
            if (isBackup && hasRuns) {
                // for backup type tasks with runs, a delete means to mark it
                // for deletion
                if (task.getDeleteDate() == null) {
                    task.setDeleteDate(new Date());
                    task.setNextDueDate(null);
                    taskDao.updateTask(task);
                } else {
                    // An existing delete date is kept. The only effect is the warning.
                    Vmcli.writeWarning(Messages.getString("FMM16051E.TASK_ALREADY_MARKED_FOR_DELETION",
                            new Object[]{taskId}));
                }
                isDeleted = false;
            } else {
                // for all other type tasks a delete means to delete the task
                taskDao.deleteTask(task);
                isDeleted = true;
            }

            printTaskInfo(task, isDeleted);
            Vmcli.writeLine("#END TASK " + task.getId());
            // Set even when the task was only marked or was already marked.
            this.didDelete = true;
        }
    }

    /**
     * Deletes a single backup Id (or all with this backup Id if they have the
     * same backup Id).
     * 
     * @param backupId
     *            The backup Id used for selection.
     * @throws SQLException
     * @throws ParseException
     * @throws VmcliException
     */
    private void deleteBackupRun(Task deleteTask, String backupId) throws SQLException,
            ParseException, VmcliException {
        mLog.debug("delete a backup run");
        IRunDao runDao = mDaoFactory.getRunDao(Vmcli.getConnection());
        // Every run carrying this backup id is examined, not only the first one.
        List<Run> runList = runDao.findRuns(backupId);
        for (Run run : runList) {
            // A run is handled when its target vendor occurs anywhere in the backup type string. A
            // null backup type lets every run through this check.
            if (mParser.getBackupType() != null
                    && !mParser.getBackupType().contains(run.getTargetVendor())) {
                // this run does not match the backup type
                mLog.debug(mParser.getBackupType() + " != " + run.getTargetVendor());
            } else {
                ITaskDao taskDao = mDaoFactory.getTaskDao(Vmcli.getConnection());
                // Runs whose task no longer exists are skipped.
                Task task = taskDao.findTask(run.getTaskId());
                if (task != null) {
                    ITaskTypeDao taskTypeDao = mDaoFactory.getTaskTypeDao(Vmcli.getConnection());
                    TaskType taskType = taskTypeDao.findTaskType(task.getTaskTypeId());

                    boolean isBackupRun = false;
                    boolean isInquireDetail = false;
                    if (taskType.getName().equalsIgnoreCase("backup")) {
                        isBackupRun = true;
                    }
                    if (taskType.getName().startsWith("inquire_detail")
                            && mParser.getBackupType().toUpperCase()
                                    .startsWith(Messages.get("Const.TSM"))) {
                        isInquireDetail = true;
                    }

                    // A run of a backup task is deleted as a run. For an inquire_detail task under
                    // a TSM backup type, only the backup id entry keyed by this run id is removed.
                    // Runs of other task types are left in place.
                    if (isBackupRun) {
                        // this is a backup run
                        runDao.deleteRun(run.getId());
                    } else if (isInquireDetail) {
                        // this is a available backup ID for a TSM run
                        IBackupIdDao bidDao = mDaoFactory.getBackupIdDao(Vmcli.getConnection());
                        bidDao.deleteBackupId(new BackupId(run.getId(), backupId));
                    }
                } // if (task != null)
            } // else from the backup type check
        }

        // This is reached even when no run matched, so didDelete ends up true on this path.
        printTaskInfo(deleteTask, false);
        Vector<String> backends = new Vector<>();

        // Every backup type whose upper-case form starts with the FCM constant goes to the single
        // FCM backend. Other types use their upper-cased name as the backend.
        if (mParser.getBackupType().toUpperCase()
                .startsWith(Messages.get("Const.FCM"))) {
            // any FCM backup type is run against the FCM backend
            backends.add(Messages.get("Const.FCM"));
        } else {
            backends.add(mParser.getBackupType().toUpperCase());
        }
        List<Run> runs = runTask(deleteTask, null, new Date(), true, backends);
        // runTask must return at least one run, or get(0) throws.
        String status = runs.get(0).getStatus();
        // With force, the warning is suppressed. An error is always reported, and any other status
        // prints nothing.
        if (status.equals("warning")) {
            if (!mParser.isForce()) {
                Vmcli.writeWarning(Messages.getString("FMM16100W.DELETE_WARNING"));
            }
        } else if (status.equals("error")) {
            Vmcli.writeError(Messages.getString("FMM16101E.DELETE_BACKUP_FAILED"));
        }
        Vmcli.writeLine("#END TASK " + deleteTask.getId());
        this.didDelete = true;
    }

}
