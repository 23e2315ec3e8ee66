/*
 * Detaches a backup through the FCM backend and records the outcome in the database.
 * handleFunction stores a 'detach' task, collects any VM instance UUIDs from the input file into
 * the shared vmInstanceUuidList, prints the task and runs it. handleRunInfo reacts to each
 * RunDetail it receives: it settles which backup ID applies and, on a successful FMM0024I info
 * message, marks that backup's VM_BACKUP rows attachable again. The shared backupId and
 * vmInstanceUuidList fields carry state between these steps. shutdownCleanup uses backupId to
 * reconcile mount states when the run is still running or ended in error.
 */
package com.ibm.storage.vmcli.functions;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.cli.CliChildParser;
import com.ibm.storage.vmcli.cli.FunctionDetachParser;
import com.ibm.storage.vmcli.cli.LineParser;
import com.ibm.storage.vmcli.constants.VmcliConstants;
import com.ibm.storage.vmcli.dao.ITaskDao;
import com.ibm.storage.vmcli.dao.IVmBackupDao;
import com.ibm.storage.vmcli.data.FCMBackup;
import com.ibm.storage.vmcli.data.RunDetail;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.data.TaskType;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.msg.Messages;
import com.ibm.storage.vmcli.utils.VmcliStringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * This class handles the function 'detach'
 */
public class FunctionDetach extends FunctionAttachDetach {

    /**
     * Creates a new instance of this object and sets the function name to
     * detach
     */
    public FunctionDetach() {
        super();
        // Sets the function name in the shared FunctionAttachDetach base, so inherited code treats
        // this instance as a detach.
        setFunctionName(DETACH);
    }

    /**
     * This method handles the 'detach' function. A call creates a 'Task' object
     * of task type 'detach' and then invokes 'runTask' to run this task against
     * the FCM backend.
     */
    @Override
    public void handleFunction(CliChildParser parser) throws VmcliException, SQLException {
        Task task = null;
        if (parser.getClass() != FunctionDetachParser.class) {
            throw new VmcliException(Messages.getString("FMM16050E.WRONG_PARSER_CLASS"));
        }
        mParser = parser;
        mLog.debug("casted parser to FunctionDetachParser");

        Date now = new Date();
        // 1) create new task with task type detach
        //
        backupId = (mParser.getBackupId() != null ? mParser.getBackupId() : "latest");
        // When no backup ID is given, backupId becomes "latest", so the description reads "detach
        // latest".
        task = createDetachTask("detach " + backupId, now);

        // Only "vminstanceuuid:" keys are collected, matched case-insensitively. Commented lines
        // and lines without a colon are ignored. If none are found the list stays null, and
        // handleRunInfo then updates the backup without a specific VM.
        if (mParser.getInfile() != null && mParser.getInfileContent() != null) {
            List<String> lines = VmcliStringUtils.readStringAsList(mParser.getInfileContent());
            Iterator<String> linesIt = lines.iterator();
            while (linesIt.hasNext()) {
                String line = linesIt.next().trim();
                if (line.startsWith("#")) {
                    continue;
                }
                if (line.contains(":")) {
                    LineParser lp = new LineParser(line, ":");
                    if (lp.getKey().equalsIgnoreCase("vminstanceuuid")) {
                        if (vmInstanceUuidList == null) {
                            vmInstanceUuidList = new ArrayList<String>();
                        }
                        vmInstanceUuidList.add(lp.getValue());
                    }
                }
            }
        }
        // The task is printed before it runs, so its header comes before any run output and the
        // "#END TASK" line closes it.
        printTaskInfo(task, false);

        // 2) run detach task
        //
        Vector<String> backends = new Vector<String>();
        // The backend is always FCM, whatever backup type was given; the runs that runTask returns
        // are not inspected here.
        backends.add(Messages.get("Const.FCM"));
        runTask(task, null, now, false, backends);
        Vmcli.writeLine("#END TASK " + task.getId());
    }

    /**
     * Creates a new task for this detach job and writes the task to the
     * database.
     * 
     * @param descr
     *            The description of this task
     * @param now
     *            Start date and time of this task
     * @return The current Task object
     * @throws SQLException
     * @throws VmcliException
     */
    private Task createDetachTask(String descr, Date now) throws SQLException, VmcliException {
        mLog.debug("created detach task");

        TaskType tt = getOrAddTaskType("detach",
                mParser.getBackupType());
        String infileContent = null;
        // The parser's input file content is the default, but for offload it is replaced below by
        // content built from the backup ID.
        if (mParser.getInfileContent() != null) {
            infileContent = mParser.getInfileContent();
        }

        Date expireDate = getExpireDate(now, "detach");

        String command = mParser.getCmdLineString(false);
        if (mParser.isOffload()) {
            infileContent = createInfileFromBackupID(mParser.getBackupId());
        }
        // The stored command line has every occurrence of "detach" replaced by "unmount".
        if (command.contains("detach")) {
            command = command.replace("detach",
                    "unmount");
        }

        String taskName = "detach";
        // For an offload with a backup ID, the task is named after that ID; for example, backup
        // "A1" gives "A1_3_detach". Otherwise the name is plain "detach".
        if (mParser.hasOption("offload")
                && mParser.getBackupId() != null) {
            taskName = mParser.getBackupId() + "_3_detach";
        }

        Task t = null;
        t = new Task(0L, tt.getId(), now, command, taskName, descr, infileContent, expireDate,
                null, 0, null, 0, null, null);

        ITaskDao taskDao = mDaoFactory.getTaskDao(Vmcli.getConnection());
        t = taskDao.insertTask(t);

        return t;
    }

    /**
     * This method can be used to handle run information from the 'detach'
     * operation.
     * 
     * @param rd
     *            RunDetail object from the current run
     * @throws VmcliException
     */
    @Override
    protected void handleRunInfo(RunDetail rd) throws VmcliException {
        mLog.debug("handleRunInfo() [TagType: '" + rd.getTagType().getName() + "', Value: '"
                + rd.getValue() + "']");

        // An explicit backup ID always wins. Otherwise an FCM inquire runs on every call, and the
        // first backup in map order that is MOUNTED or MOUNTING is chosen. If the inquire returns
        // nonzero or nothing matches, backupId keeps its earlier value, for example "latest".
        if (mParser.getBackupId() != null) {
            backupId = mParser.getBackupId();
        } else {
            Reconciler recon = new Reconciler(mDaoFactory);
            int rc = recon.runInquireDetailForFCM(null);
            if (rc == 0) {
                LinkedHashMap<String, FCMBackup> availableBackups = recon.getAvailableBackupIds();
                if (availableBackups != null && !availableBackups.isEmpty()) {
                    Iterator<FCMBackup> backupIter = availableBackups.values().iterator();
                    while (backupIter.hasNext()) {
                        FCMBackup fcmBackup = backupIter.next();
                        if (fcmBackup.getMountState().equals(FCMBackup.MOUNT_STATES.MOUNTED)
                                || fcmBackup.getMountState().equals(FCMBackup.MOUNT_STATES.MOUNTING)) {
                            backupId = fcmBackup.getBackupId();
                            break;
                        }
                    }
                }
            }
        }

        if (rd.getTagType().getName().equalsIgnoreCase("INFO")) {
            // this is an info tag
            if (rd.getValue().startsWith("FMM0024I ")) {
                // The text after the "FMM0024I " prefix decides the outcome: if it contains "2",
                // or the detach is an offload, no VM_BACKUP rows are changed.
                String rcMsg = rd.getValue().substring("FMM0024I "
                        .length());
                IVmBackupDao vmBackupDao = mDaoFactory.getVMBackupDao(Vmcli.getConnection());

                // update VM_BACKUP for all VMs the detach has been successful
                if (!rcMsg.contains("2") && !mParser.isOffload()) {
                    // Each listed VM gets its usability state set to ATTACHABLE and its
                    // attached-to value cleared. With no list, the same two updates are made with
                    // a null VM UUID.
                    if (vmInstanceUuidList != null && !vmInstanceUuidList.isEmpty()) {
                        Iterator<String> vmInstanceUuidIter = vmInstanceUuidList.iterator();
                        while (vmInstanceUuidIter.hasNext()) {
                            String vmInstanceUuid = vmInstanceUuidIter.next();
                            vmBackupDao
                                    .updateUsabilityState(VmcliConstants.ATTACHED_STATES.ATTACHABLE, backupId,
                                            vmInstanceUuid);
                            vmBackupDao.updateAttachedTo(backupId, vmInstanceUuid, null);
                        }
                    } else {
                        vmBackupDao.updateUsabilityState(VmcliConstants.ATTACHED_STATES.ATTACHABLE, backupId, null);
                        vmBackupDao.updateAttachedTo(backupId, null, null);
                    }
                }
            }
        }
    }

    @Override
    protected void shutdownCleanup() {
        // Cleanup runs only when the run exists, its status is "running" or "error", and a backup
        // ID is known. A VmcliException is logged and swallowed, so the base class cleanup still
        // runs.
        if (mTheRun != null
                && (mTheRun.getStatus().equals("running") || mTheRun
                        .getStatus().equals("error")) && backupId != null) {

            Reconciler recon = new Reconciler(mDaoFactory);
            try {
                recon.reconcileMountStateByBackupId(backupId);
            } catch (VmcliException e) {
                mLog.debug("Failed to cleanup the vm attached states for backupId=" + backupId);
            }
        }
        super.shutdownCleanup();
    }

}
