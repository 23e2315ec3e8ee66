package com.ibm.storage.vmcli.functions;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.cli.FunctionInquireDetailParser;
import com.ibm.storage.vmcli.cli.LineParser;
import com.ibm.storage.vmcli.constants.BackupConstants;
import com.ibm.storage.vmcli.constants.VmcliConstants;
import com.ibm.storage.vmcli.dao.DaoFactory;
import com.ibm.storage.vmcli.dao.IBackupIdDao;
import com.ibm.storage.vmcli.dao.IRunDao;
import com.ibm.storage.vmcli.dao.ISettingDao;
import com.ibm.storage.vmcli.dao.IVmBackupDao;
import com.ibm.storage.vmcli.data.BackupId;
import com.ibm.storage.vmcli.data.FCMBackup;
import com.ibm.storage.vmcli.data.Run;
import com.ibm.storage.vmcli.data.Setting;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.data.TaskType;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.io.Call;
import com.ibm.storage.vmcli.io.ReaderCallback;
import com.ibm.storage.vmcli.io.VmcliFileLock;
import com.ibm.storage.vmcli.msg.Messages;
import com.ibm.storage.vmcli.utils.VmcliFileLockUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Reconciler {
    private static Logger mLog = LogManager.getLogger("DATA_ACCESS");
    private DaoFactory mDaoFactory;
    /**
     * Keyed by backup id in the order ids appear in inquire_detail output. Each inquire call
     * starts it anew, so it holds what the latest call reported.
     */
    private LinkedHashMap<String, FCMBackup> mAvailableBackupIds = new LinkedHashMap<>();
    /**
     * The backup that later detail lines in the inquire_detail output are attached to. It stays
     * null until the first BACKUP_ID line is read.
     */
    private FCMBackup mCurrentBackup;

    /**
     * Stays null unless inquire_config reports at least one "#CHILD datacenternode:" line. In that
     * case reconcileTsm reconciles no data center.
     */
    private ArrayList<String> mDataCenterNodes = null;

    /**
     * The same pattern writes LAST_RECONCILE_* in updateLastRecon and reads it back in
     * isReconcileDue. If the pattern changes, stored values no longer parse, and every backend is
     * then treated as due on each call. SimpleDateFormat is not thread-safe, so one Reconciler
     * must not be shared across threads.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMddHHmmssS");

    /**
     * Constructor
     *
     * @param daoFactory per CLI invocation DAO factory
     */
    public Reconciler(DaoFactory daoFactory) {
        mDaoFactory = daoFactory;
    }

    /**
     * Tries to acquire a lock on VMCLI reconcile and then checks if a full
     * reconcile routine is scheduled
     *
     * @throws VmcliException for errors
     */
    public void reconcile()
            throws VmcliException {
        mLog.debug("reconcile()");

        // the reconcile can be disabled explicitly via an environment variable
        if (System.getenv("VMCLI_NO_RECONCILE") != null) {
            mLog.debug("VMCLI_NO_RECONCILE is set, skipping reconcile.");
            return;
        }

        // a lock is only held during the actual reconcile phase
        VmcliFileLock lock = null;

        /*
         * FCM
         */
        if (Vmcli.bexExists(Messages.get("Const.FCM"))) {

            // updateLastRecon runs before reconcileFcm inside the try. A reconcile that fails part
            // way has therefore already pushed the next attempt out by the full interval.
            if (isReconcileDue(Messages.get("Const.FCM"))) {
                try {
                    // ... need to acquire a lock
                    mLog.debug("need to acquire a lock ...");
                    lock = VmcliFileLockUtils.acquireFileLock(
                            "reconcile_" + Messages.get("Const.FCM"), false);

                    // write last_recon datetime to db
                    updateLastRecon(Messages.get("Const.FCM"));

                    // update db after actual check which backups are available in FCM
                    reconcileFcm();
                } catch (VmcliException e) {
                    // Failures inside the try are only logged, so the TSM phase still runs after
                    // an FCM failure. Exceptions from isReconcileDue are outside the try and do
                    // propagate.
                    mLog.debug(e.getLocalizedMessage());
                } finally {
                    // lock is still null when acquireFileLock threw, so there is nothing to
                    // release.
                    if (lock != null) {
                        lock.release();
                    }
                }
            }
        }

        /*
         * TSM
         */
        if (Vmcli.bexExists(Messages.get("Const.TSM"))) {

            // Same order as for FCM: lock, record the reconcile time, then reconcile.
            if (isReconcileDue(Messages.get("Const.TSM"))) {
                // the FCM phase's lock is released already
                lock = null;
                try {
                    // ... need to acquire a lock
                    mLog.debug("need to acquire a lock ...");
                    lock = VmcliFileLockUtils.acquireFileLock(
                            "reconcile_" + Messages.get("Const.TSM"), false);

                    // write last_recon datetime to db
                    updateLastRecon(Messages.get("Const.TSM"));

                    // update db after actual check which backups are available in TSM
                    reconcileTsm();
                } catch (VmcliException e) {
                    mLog.debug(e.getLocalizedMessage());
                } finally {
                    if (lock != null) {
                        lock.release();
                    }
                }
            }
        }
    }

    /**
     * Checks if backend specific reconcile interval ends already
     *
     * @param backend TSM/FCM
     * @return reconcile for backend is due yes/no
     * @throws VmcliDBException on database errors
     * @throws VmcliException   other errors
     */
    private boolean isReconcileDue(String backend)
            throws VmcliDBException, VmcliException {
        // find last reconcile call date from db
        ISettingDao settingDao = mDaoFactory.getSettingDao(Vmcli.getConnection());
        // The backend name is upper-cased for the key, so "fcm" and "FCM" share
        // LAST_RECONCILE_FCM.
        Setting lastReconSetting = settingDao.findSetting("LAST_RECONCILE_" + backend.toUpperCase());
        // a negative interval disables the reconcile for this backend
        int reconInterval = Vmcli.getVmcliProfile().getVmcliReconInterval(backend);
        // The interval is in seconds. Any value below 0 disables the backend. 0 makes it due
        // whenever any time has passed since the last recorded reconcile.
        if (reconInterval > -1) {
            if (lastReconSetting != null) {
                mLog.debug("last " + backend + " recon did at: " + lastReconSetting.getValue());

                try {
                    // get last recon date from db
                    Date lastReconDate = mDateFormat.parse(lastReconSetting.getValue());
                    Calendar lastRecon = Calendar.getInstance();
                    // then move it forward recon interval lastReconDate+reconInterval=now?
                    Calendar now = Calendar.getInstance();
                    lastRecon.setTime(lastReconDate);
                    // Example: an interval of 3600 with the last reconcile stored at 10:00:00
                    // gives 11:00:00. The backend becomes due only after that.
                    lastRecon.add(Calendar.SECOND, reconInterval);
                    mLog.debug("checking " + backend + " if lastRecon+reconInterval < now " + mDateFormat.format(lastRecon.getTime()) + " < " + mDateFormat.format(now.getTime()));
                    // The comparison is strict, so a deadline exactly equal to now is not yet due.
                    if (lastRecon.before(now)) {
                        mLog.debug("lastRecon+reconInterval before now: true");
                        return true;
                    } else {
                        mLog.debug("lastRecon+reconInterval NOT before now: false");
                        return false;
                    }
                } catch (ParseException e) {
                    // An unparsable stored value falls through to "due", and the next reconcile
                    // overwrites it with a well-formed value.
                    mLog.debug("parsing last " + backend + " recon setting to Date failed: " + lastReconSetting.getValue(), e);
                }
            }

            // Reached when no setting is stored or the stored value could not be parsed.
            mLog.debug("reconInterval > -1 and no lastRecon recorded: true");
            return true;
        }

        // Only reached when the interval is negative.
        mLog.debug("dono what happened: false");
        return false;
    }

    /**
     * Reconcile routine to get available backups from FCM, expire runs already
     * marked as deleted and mark runs whose backups are gone in FCM as deleted
     *
     * @throws VmcliException any errors
     */
    public void reconcileFcm()
            throws VmcliException {
        mLog.debug("reconcileFcm()");

        // only if the FCM back-end executable exists
        if (Vmcli.bexExists(Messages.get("Const.FCM"))) {

            mLog.info("Starting reconcile for FCM");

            // one timestamp for updateDaos
            Date now = new Date();
            // get all runs
            IRunDao runDao = mDaoFactory.getRunDao(Vmcli.getConnection());
            IBackupIdDao backupIdDao = mDaoFactory.getBackupIdDao(Vmcli.getConnection());
            // TODO search only backup runs
            List<Run> runs = runDao.getAllRuns();
            // One run can contribute several backup ids. If the same id is recorded for two runs,
            // the run seen later wins.
            HashMap<String, Run> backupId2RunHm = new HashMap<>();
            for (Run run : runs) {
				
				// backup ids recorded for this run
				List<BackupId> backupIds = backupIdDao.findBackupIds(run.getId());

                Task currentTask = null;
                TaskType currentTaskType = null;
                // Runs without a task or task type never match the condition below and are only
                // logged as skipped.
                if (run.getTask() != null && run.getTask().getTaskType() != null) {
                    currentTask = run.getTask();
                    currentTaskType = currentTask.getTaskType();
                }

                // if the task is backup and we have an entry in the backup table
				// finally, we only want runs with backup id's in FCM, this does not
				// apply to run on TSM side
				// FIXME external jobs/tasks with type backup get reconciled as well
                if (currentTaskType != null
                    && currentTaskType.getName().equals("backup")
					&& backupIds.size() > 0
					// do not handle "running" backups
					&& !run.getStatus().equals("running")
					// only FCM backups here
					&& run.getTargetVendor().equalsIgnoreCase(Messages.get("Const.FCM"))) {

                    // A run that already has a delete date is only checked for expiry. It is not
                    // compared against the back-end again.
                    if (run.getDeleteDate() != null) {
                        expireBackupRuns(run, now);
                    } else {
                        // find backup run where target vendor is FCM and map to backup id
                        if (run.getTargetVendor().equalsIgnoreCase(Messages.get("Const.FCM"))) {
                            for (BackupId backupId : backupIds) {
                                // this is our add for later comparison
                                backupId2RunHm.put(backupId.getBackupId(), run);
                            } // for each backup id
                        }
                    }
                } else {
                    mLog.debug("Skipping run for reconcile (incomplete?): " + run.toString());
                }
            }

            // get FCM inquire detail and fill mAvailableBackupIds
            int rc = runInquireDetailForFCM(null);
            // Runs are marked deleted only after a successful inquire. A failed call leaves
            // mAvailableBackupIds without the current ids and would otherwise flag every run.
            if (rc == 0) {
                mLog.debug("inquire_details call successful, synching DB and backend ...");

                // compare each backup id from run from DB to the list from FCM
                for (String backupId : backupId2RunHm.keySet()) {

                    // in case a DB backup id does not exist anymore in FCM
                    if (!mAvailableBackupIds.containsKey(backupId)) {
                        // Setting delete_date only starts the grace period. The row is removed by
                        // expireBackupRuns on a later reconcile, once the grace period has passed.
                        mLog.debug("Backup run with backup id " + backupId + " not available in back-end setting delete_date");
                        Run run = backupId2RunHm.get(backupId);
                        run.setDeleteDate(now);
                        runDao.updateRun(run);
                    } else {
                        mLog.debug("Not reconciling BACKUP_ID: " + backupId);
                    }
                }

                // reconcile usability states of backup ids in attached to table
                reconcileMountState();
            } else {
                // don't do anything, just continue and retry next time
                mLog.debug("inquire_details call not successful, skipping reconcile");
            }
        } else {
            Vmcli.writeWarning(Messages.getString("FMM16059W.UNABLE_TO_FIND_BEX",
                    new Object[]{Messages.get("Const.FCM"), Vmcli.getBexDir(Messages.get("Const.FCM"))}));
        }
        mLog.info("Completed reconcile for FCM");
    }

    /**
     * Runs inquire_detail -t FCM to get information on currently available backups </p>
     * <b>Note:</b> inquire_detail -t FCM may get a very long time for execution
     *
     * @param backupId a specific backupId for which a delete_backup is called (optional, may be null)
     * @return exit status of the inquire_detail -t FCM call
     * @throws VmcliException reconcile issues
     */
    public int runInquireDetailForFCM(String backupId)
            throws VmcliException {
        mAvailableBackupIds.clear();
        File bex = Vmcli.getBex(Messages.get("Const.FCM"));
        File libPath = Vmcli.getLibPath(Messages.get("Const.FCM").toLowerCase());
        LinkedList<String> cmd = new LinkedList<>();
        cmd.add(Vmcli.getBexPath(Messages.get("Const.FCM")));
        cmd.add("-f");
        cmd.add("inquire_detail");
        cmd.add("-t");
        cmd.add("FCM");
        cmd.add("-q");
        // in case we have a target backup scope
        if (backupId != null) {
            // -B limits the inquiry to that one backup id. Without it all backups are reported.
            cmd.add("-B");
            cmd.add(backupId);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // run in the directory of the back-end executable
        pb.directory(bex.getAbsoluteFile().getParentFile());
        if (libPath != null) {
            mLog.debug("setting LD_LIBRARY_PATH=" + libPath.getAbsolutePath());
            // This replaces any LD_LIBRARY_PATH inherited from the calling environment.
            pb.environment().put("LD_LIBRARY_PATH", libPath.getAbsolutePath());
        }

        // readers which handle the output of the process
        ReaderCallback stdCallBack = new ReaderCallback() {
            @Override
            public boolean onLineRead(String line) throws VmcliException {
                handleLine(line);
                return true;
            }
        };
        ReaderCallback errCallBack = new ReaderCallback() {
            @Override
            public boolean onLineRead(String line) throws VmcliException {
                handleErrLine(line);
                return true;
            }
        };

        // system call
        Call c = new Call();
        c.executeProcessBuilder(pb, stdCallBack, errCallBack);

        // Callers treat only 0 as success.
        return c.getReturnCode();
    }

    /**
     * Updates settings DB table with latest reconcile date time for backend under key LAST_RECONCILE_TSM or LAST_RECONCILE_FCM respectively
     *
     * @param backend TSM/FCM
     * @throws VmcliDBException any db error
     */
    private void updateLastRecon(String backend)
            throws VmcliDBException {
        ISettingDao settingDao = mDaoFactory.getSettingDao(Vmcli.getConnection());
        String settingStr = "LAST_RECONCILE_" + backend.toUpperCase();
        Setting lrs = new Setting(settingStr, mDateFormat.format(new Date()));

        // Delete followed by insert keeps exactly one row under the key.
        settingDao.deleteSetting(lrs);
        settingDao.insertSetting(lrs);
    }

    /**
     * Reconcile routine for TSM: gets the child data center nodes via inquire_config
     * and reconciles the runs of each of them
     *
     * @throws VmcliException any errors
     */
    public void reconcileTsm()
            throws VmcliException {
        mLog.debug("reconcileTsm()");

        if (Vmcli.bexExists(Messages.get("Const.TSM"))) {

            mLog.info("Starting reconcile for TSM");

            // one timestamp for updateDaos
            Date now = new Date();
            // fills mDataCenterNodes
            runInquireConfigForTSM();
            // When no child data center was reported, nothing is reconciled for TSM.
            if (mDataCenterNodes != null) {
                Iterator<String> dataCenterIter = mDataCenterNodes.iterator();
                while (dataCenterIter.hasNext()) {
                    String datacenterNode = dataCenterIter.next();
                    reconcileTSMperDataCenter(datacenterNode, now);
                }
            }
        } else {
            Vmcli.writeWarning(Messages.getString("FMM16059W.UNABLE_TO_FIND_BEX",
                    new Object[]{Messages.get("Const.TSM"), Vmcli.getBexDir(Messages.get("Const.TSM"))}));
        }
        mLog.info("Completed reconcile for TSM");
    }

    /**
     * Runs inquire config to get parent/child data centers
     *
     * @throws VmcliException any errors
     */
    private void runInquireConfigForTSM() throws VmcliException {
        mLog.debug("#### DO tsmcli -f inquire_config #####");

        // launch tsmcli as a separate process
        File bex = Vmcli.getBex(Messages.get("Const.TSM"));

        // All three values become command arguments, so the call is refused before any process
        // starts if one is missing.
        if (Vmcli.getVmcliProfile().getVeTsmServerName() == null
                || Vmcli.getVmcliProfile().getVeTsmcliNodeName() == null
                || Vmcli.getVmcliProfile().getVeVcenterNodeName() == null) {
            throw new VmcliException("FMM16075E.TSM_CONFIG_PROBLEM");
        }
        LinkedList<String> cmd = new LinkedList<>();
        cmd.add(Vmcli.getBexPath(Messages.get("Const.TSM")));
        cmd.add("-f");
        cmd.add("inquire_config");
        cmd.add("-s");
        cmd.add(Vmcli.getVmcliProfile().getVeTsmServerName());
        cmd.add("-n");
        cmd.add(Vmcli.getVmcliProfile().getVeTsmcliNodeName());
        cmd.add("-v");
        cmd.add(Vmcli.getVmcliProfile().getVeVcenterNodeName());
        cmd.add("-p");
        cmd.add(Integer.toString(Vmcli.getVmcliProfile().getVeTsmServerPort()));

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(bex.getAbsoluteFile().getParentFile());

        // readers which handle the output of the process
        ReaderCallback stdCallBack = new ReaderCallback() {
            @Override
            public boolean onLineRead(String line) throws VmcliException {
                handleInquireConfigLine(line);
                return true;
            }
        };
        // Standard error of inquire_config is read and discarded.
        ReaderCallback errCallBack = new ReaderCallback() {
            @Override
            public boolean onLineRead(String line) throws VmcliException {
                // TODO report error
                return true;
            }
        };

        // system call
        Call c = new Call();
        c.executeProcessBuilder(pb, stdCallBack, errCallBack);

        // handle exit code of tsmcli
        if (c.getReturnCode() == 0) {
            mLog.debug("inquire_config call for offload backup successfull");
        } else {
            // A non-zero exit aborts the whole TSM reconcile. No data center is processed.
            throw new VmcliException(Messages.getString("FMM16075E.TSM_CONFIG_PROBLEM"));
        }
        mLog.debug("#### tsmcli -f inquire_config DONE #####");
    }

    /**
     * handles inquire_config output and collects the child data center nodes
     * from lines starting with "#CHILD datacenternode:"
     *
     * @param line one line of the inquire_config output
     */
    private void handleInquireConfigLine(String line) {
        // do any line preprocessing and reformatting before calling different handleXXXLines
        line = line.trim();
        // The line is trimmed first, but the text after the colon is kept as is. For example,
        // "#CHILD datacenternode:DC1" yields "DC1", while "#CHILD datacenternode: DC1" yields "
        // DC1" with its leading space.
        if (line.startsWith("#CHILD datacenternode:")) {
            if (mDataCenterNodes == null) {
                mDataCenterNodes = new ArrayList<>();
            }
            // TODO we need to ignore the main TSM data center node here
            // otherwise we would call consistency on this DN twice
            mDataCenterNodes.add(line.substring("#CHILD datacenternode:".length()));
        }
    }

    /**
     * Runs inquire_detail for one data center node and reconciles the TSM backup runs
     * against the backup ids it returns
     *
     * @param datacenterNode data center node to inquire
     * @param now            timestamp when reconcile was called
     * @throws VmcliException any errors
     */
    private void reconcileTSMperDataCenter(String datacenterNode, Date now) throws VmcliException {

        // run tsmcli -f inquire_detail -t TSM -d DATACENTERNODE
        // this will set the task with backup ids
        mLog.debug("#### DO tsmcli -f inquire_detail #####");
        // There is no executable path here. These arguments go to FunctionInquireDetailParser and
        // run in-process through FunctionInquireDetail.
        LinkedList<String> cmd = new LinkedList<>();
        cmd.add("-f");
        cmd.add("inquire_detail");
        cmd.add("-t");
        cmd.add("TSM");
        cmd.add("-d");
        cmd.add(datacenterNode);

        String[] cmdArr = cmd.toArray(new String[cmd.size()]);
        FunctionInquireDetail fid = null;
        try {
            FunctionInquireDetailParser parser = new FunctionInquireDetailParser(cmdArr);
            fid = new FunctionInquireDetail();
            fid.handleFunction(parser);
            fid.myFinalize();
        } catch (org.apache.commons.cli.ParseException e) {
            throw new VmcliException(e);
        } catch (Throwable e) {
            // Any Throwable, including runtime errors, is wrapped so callers only see
            // VmcliException.
            throw new VmcliException(e);
        }
        mLog.debug("#### tsmcli -f inquire_detail DONE #####");

        // get task using fid and find last inquire detail run
        Task task = fid.getTask();
        IRunDao runDao = mDaoFactory.getRunDao(Vmcli.getConnection());
        List<Run> runs = runDao.findRuns(task);
        // we only need the first element
        if (runs.size() > 0) {
            Run inquireDetailRun = runs.get(0);

            // backup ids available in the back-end
            List<BackupId> availableBackupIds = inquireDetailRun.getBackupIds();
            mLog.debug("All available backupids got from inquire_detail: " + Arrays.toString(availableBackupIds.toArray()));

            // get all current runs and find which contain the backup ids
            List<Run> allRuns = runDao.getAllRuns();
            for (Run r : allRuns) {
                if (r.getTask() != null && r.getTask().getTaskType() != null && r.getTask().getTaskType().getName().equals("backup")) {
                        // for TSM in this case
                        if (r.getTargetVendor().equalsIgnoreCase(Messages.get("Const.TSM"))
                            // do not handle "running" backups
                            && !r.getStatus().equals("running")) {
                        // this run was previously marked as deleted
                            if (r.getDeleteDate() != null) {
                                expireBackupRuns(r, now);
                            } else {
                                // now we are getting the backup ids from the current run we try to clean up
                                List<BackupId> currBackupIds = r.getBackupIds();
                                // check if we should look further only if we have backup ids already in that run
                                if (currBackupIds.size() > 0) {
                                    mLog.debug("current TSM run: " + r.toString());
                                    mLog.debug("... with backupids: " + Arrays.toString(currBackupIds.toArray()));
                                    // A run is kept if any one of its ids is still available. For
                                    // example, a run holding A and B while the back-end lists only
                                    // B stays unmarked.
                                    boolean found = false;
                                    // check every OUR run backup id against available ids from fid
                                    for (BackupId b : currBackupIds) {
                                        for (BackupId bb : availableBackupIds) {
                                            if (b.getBackupId().equals(bb.getBackupId())) {
                                                mLog.debug("Not reconciling backup run " + r.getId() + " with : " + Arrays.toString(currBackupIds.toArray()));
                                                found = true;
                                            }
                                        }
                                    }
                                    // if not there mark as deleted, it gets expired on a later reconcile
                                    if (!found) {
                                        mLog.debug("Backup run " + r.getId() + " with backup id(s) " + Arrays.toString(currBackupIds.toArray()) + " not available in back-end setting delete_date");
                                        r.setDeleteDate(now);
                                        runDao.updateRun(r);
                                    }
                                }
                            }
                        } // if TSM run not running
                } // if run is a backup type task
            } // for each run

            // in case there was no exception we can save the last inquire detail run
            ISettingDao settingDao = mDaoFactory.getSettingDao(Vmcli.getConnection());
            // This is written only after the loop completes without an exception, so a failure
            // leaves the previously stored run id.
            Setting lrs = new Setting("LAST_TSM_INQUIRE_DETAIL_RUN_ID", Long.toString(inquireDetailRun.getId()));
            settingDao.deleteSetting(lrs);
            settingDao.insertSetting(lrs);
        }
    }

    /**
     * Runs marked as deleted are removed from the DB once the grace period from the profile is over
     *
     * @param run previously deleted run to check again
     * @param now timestamp when reconcile was called
     * @throws VmcliException any errors
     */
    private void expireBackupRuns(Run run, Date now)
            throws VmcliException {
        IRunDao runDao = mDaoFactory.getRunDao(Vmcli.getConnection());
        Calendar expire = Calendar.getInstance();
        // This pattern differs from mDateFormat and is used for log output only.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssS");
        expire.setTime(run.getDeleteDate());
        // The grace period is in seconds. Example: a delete date of 10:00:00 with a grace period
        // of 86400 is deleted by the first reconcile after 10:00:00 the next day.
        expire.add(Calendar.SECOND, Vmcli.getVmcliProfile().getVmcliGracePeriod());
        mLog.debug("DELETE_DATE: " + df.format(run.getDeleteDate()));
        mLog.debug("GRACE_PERIOD: " + Vmcli.getVmcliProfile().getVmcliGracePeriod() + "s");

        // in case the grace period is over
        if (expire.getTime().before(now)) {
            // delete the run from the db
            mLog.debug("DELETE_DATE + GRACE_PERIOD " + df.format(expire.getTime()) + " before " + df.format(now)
                    + " DELETING run " + run.toString());
            runDao.deleteRun(run.getId());
        } else {
            mLog.debug("DELETE_DATE + GRACE_PERIOD " + df.format(expire.getTime()) + " NOT before " + df.format(now)
                    + " KEEPING run " + run.toString());
        }
    }

    /**
     * Reconcile routine to compare the attached_to table vs. the mAvailableBackups
     * hashmap: a backup that is mountable in the back-end but recorded as attached
     * or unavailable is reset to attachable and its attached_to record is cleared
     *
     * @throws VmcliDBException on db access error
     */
    private void reconcileMountState() throws VmcliDBException {
        // iterate over each backup
        Iterator<FCMBackup> backupIdIter = mAvailableBackupIds.values().iterator();
        while (backupIdIter.hasNext()) {

            FCMBackup backup = backupIdIter.next();
            IVmBackupDao vmBackupDao = mDaoFactory.getVMBackupDao(Vmcli.getConnection());
            List<VmcliConstants.ATTACHED_STATES> states = vmBackupDao.findAttachedStateByBackupID(backup.getBackupId());

            // Only backups reported MOUNTABLE are considered. Other states, and ids absent from
            // the map, leave the database untouched.
            if (backup.getMountState().equals(FCMBackup.MOUNT_STATES.MOUNTABLE)) {
                if (states.contains(VmcliConstants.ATTACHED_STATES.ATTACHED) || states.contains(VmcliConstants.ATTACHED_STATES.UNAVAILABLE)) {
                    // set state to ATTACHABLE
                    vmBackupDao.updateUsabilityState(VmcliConstants.ATTACHED_STATES.ATTACHABLE, backup.getBackupId(), null);
                    // and then clear the attached_to record
                    vmBackupDao.updateAttachedTo(backup.getBackupId(), null, null);
                }
            }
        }
    }

    /**
     * Reconcile routine to compare the attached_to table vs. the mAvailableBackups
     * hashmap This is the same as reconcileMountState() only that it is run for
     * each backup id separately
     *
     * @param backupId backup id to inquire
     * @throws VmcliException on FCM call error
     */
    public void reconcileMountStateByBackupId(String backupId) throws VmcliException {
        // The inquire starts the map anew, so reconcileMountState walks just backupId.
        int rc = runInquireDetailForFCM(backupId);

        if (rc == 0) {
            reconcileMountState();
        }
    }

    /**
     * Get Available Backup ids
     *
     * @return hash map with available FCM backups with their detail from inquire detail call
     */
    public LinkedHashMap<String, FCMBackup> getAvailableBackupIds() {
        // This is the live map held by this instance, and later inquire calls keep changing it.
        return mAvailableBackupIds;
    }

    // set the backup id that we found in FCM
    private void handleLine(String line) {
        mLog.debug("handleLine(): " + line);

        LineParser lp = new LineParser(line);
        if (lp.getKey() != null) {
            // _PARAM lines carry a "name=value" pair that is split again below.
            if (lp.getKey().equals(Messages.getString("Const._PARAM"))) {
                LineParser paramLp = new LineParser(lp.getValue(), "=");

                // found a backup
                if (paramLp.getKey().equals(Messages.getString("Const.BACKUP_ID"))) {
                    mLog.debug("Found BACKUP_ID: " + paramLp.getValue().trim());
                    mCurrentBackup = new FCMBackup();
                    mCurrentBackup.setBackupId(paramLp.getValue().trim());
                    mAvailableBackupIds.put(mCurrentBackup.getBackupId(), mCurrentBackup);
                }

                // details of the current backup
                // TODO: can we assume existence without further check?
                else if (paramLp.getKey().equals(BackupConstants.STATUS)) {
                    // Detail lines are expected only after a BACKUP_ID line, since they are
                    // written to mCurrentBackup.
                    mCurrentBackup.setStatus(paramLp.getValue().trim());
                } else if (paramLp.getKey().equals(BackupConstants.TARGET_SET)) {
                    mCurrentBackup.setTargetSet(paramLp.getValue().trim());
                } else if (paramLp.getKey().equals(BackupConstants.USABILITY_STATES)) {
                    mCurrentBackup.setMountState(paramLp.getValue().trim());
                } else if (paramLp.getKey().equals(BackupConstants.BYTES_TRANSFERED)) {
                    mCurrentBackup.setBytesTransfered(paramLp.getValue().trim());
                } else if (paramLp.getKey().equals(BackupConstants.BYTES_TOTAL)) {
                    mCurrentBackup.setBytestTotal(paramLp.getValue().trim());
                } else if (paramLp.getKey().equals(BackupConstants.BYTES_TO_BE_PROCESSED)) {
                    mCurrentBackup.setBytestToBeProcessed(paramLp.getValue().trim());
                }
            }
        }
    }

    protected final void handleErrLine(String line) throws VmcliException {
        // Every line the back-end writes to standard error is passed on as an error.
        Vmcli.writeError(line);
    }
}
