/*
 * Runs the daemon loop. On start it deletes any leftover stop file, starts the Derby network
 * server so other vmcli processes can reach the database, and marks runs still recorded as running
 * as failed. Each cycle then runs the due backup tasks, reconciles, and waits one scheduler
 * interval. The loop is ended by the volatile keepGoing flag, set from another thread, or by the
 * stop file appearing. Whichever way the thread ends, the finally block removes the stop file,
 * stops the network server and clears the daemon-running flag.
 */
package com.ibm.storage.vmcli;

import com.ibm.storage.vmcli.cli.FunctionBackupParser;
import com.ibm.storage.vmcli.dao.ConnectionProvider;
import com.ibm.storage.vmcli.dao.DaoFactory;
import com.ibm.storage.vmcli.dao.DaoFactoryProvider;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.functions.FunctionBackup;
import com.ibm.storage.vmcli.functions.Reconciler;

import java.io.File;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * The daemon of 'vmcli --daemon': serves the database to other vmcli processes, runs the backup
 * tasks that are due and reconciles the database with the backends, once per cycle, until it is
 * told to stop by setKeepGoing(false) or by the daemon_stop file that 'vmcli --stop' writes.
 */
public class VmcliDaemonThread extends Thread {

    private static Logger mLog = LogManager.getLogger("FUNCTIONS");
    /**
     * Volatile so that a setKeepGoing(false) from another thread is seen by both loops without
     * locking.
     */
    private volatile boolean keepGoing = true;

    public VmcliDaemonThread(String name) {
        super(name);
    }

    public void setKeepGoing(boolean keepGoing) {
        this.keepGoing = keepGoing;
    }

    @Override
    public void run() {
        ThreadContext.put("VMCLI_TRACE_NAME", "daemon");
        // The stop file lives in the base path, so every process using the same base path checks
        // the same file.
        File stopFile = new File(Vmcli.getBasePath(), "daemon_stop");
        // a stop request left from an earlier run must not end this one
        stopFile.delete();
        try {
            // The server must be up before the first cycle, so that other processes started
            // meanwhile are served through it rather than opening the database themselves.
            ConnectionProvider.startNetworkServer(Vmcli.getVmcliProfile());
            DaoFactory daoFactory = DaoFactoryProvider.getInstance().getDaoFactory(DaoFactoryProvider.Daos.DERBY);
            // Done once per daemon start, before any task runs, so runs started in this daemon's
            // own cycles are never touched by it.
            daoFactory.getRunDao(Vmcli.getConnection()).updateRunningsToFailed();
            while (keepGoing && !stopFile.exists()) {
                // A failure here outside the per-task handling, such as reading the task list,
                // leaves the loop and ends the daemon through the generic catch below.
                runDueTasks(daoFactory);
                try {
                    // A failed reconcile is only logged, so one bad cycle does not stop
                    // scheduling.
                    new Reconciler(daoFactory).reconcile();
                } catch (Exception e) {
                    mLog.error("reconcile failed", e);
                }
                // The interval is read from the profile on every cycle and counted in seconds; for
                // example, an interval of 300 puts the end 300000 ms after now.
                long end = System.currentTimeMillis() + 1000L * Vmcli.getVmcliProfile().getVmcliSchedulerInterval();
                // Sleeping one second at a time means a stop request is noticed within about a
                // second instead of after the whole interval; an interval of zero or less skips
                // the wait entirely.
                while (keepGoing && !stopFile.exists() && System.currentTimeMillis() < end) {
                    sleep(1000);
                }
            }
        } catch (InterruptedException e) {
            mLog.debug("daemon interrupted");
        } catch (Exception e) {
            Vmcli.writeError("daemon failed", e);
        } finally {
            // The stop file is removed again so that the next daemon start does not find it.
            stopFile.delete();
            ConnectionProvider.stopNetworkServer();
            // This runs after the network server is stopped, so the daemon is reported as stopped
            // only once the database is no longer served.
            Vmcli.setDeamonRunning(false);
        }
    }

    /**
     * Runs every backup task whose next due date has passed and that is not marked for deletion,
     * through FunctionBackup with the task's stored command, which advances its schedule.
     */
    private void runDueTasks(DaoFactory daoFactory) throws Exception {
        // The time is taken once per pass, so a task that becomes due during this pass waits until
        // the next cycle.
        Date now = new Date();
        for (Task task : daoFactory.getTaskDao(Vmcli.getConnection()).getAllTasks()) {
            // Only backup tasks are run; deleted tasks, tasks without a next due date and tasks
            // due in the future are skipped.
            if (!"backup".equals(task.getTaskType().getName()) || task.getDeleteDate() != null || task.getNextDueDate() == null
                    || task.getNextDueDate().after(now)) {
                continue;
            }
            mLog.info("running scheduled task " + task.getId());
            try {
                // The stored command is split on single spaces, the form getCmdLineString writes,
                // and parsed as if it had been typed.
                FunctionBackupParser parser = new FunctionBackupParser(task.getCmd().split(" "));
                parser.setScheduledTask(task);
                // The object list and the description come from the task row instead of from
                // files, so nothing on disk is needed for a scheduled run.
                parser.setInfileContent(task.getObjectListFile());
                parser.setBackupDescrInfileContent(task.getDescription());
                new FunctionBackup().handleFunction(parser);
            } catch (Exception e) {
                Vmcli.writeError("scheduled task " + task.getId() + " failed", e);
            } finally {
                // Temporary files are removed after every task, whether it succeeded or failed.
                Vmcli.deleteAllTempFiles();
            }
        }
    }
}
