/*
 * Runs the inquire_detail function. It stores a new task under the inquire_detail task type,
 * prints its frame and runs it once per distinct backend that the comma-separated backup types
 * need. The task stays available through getTask after the run, and myFinalize closes a run left
 * open when this class is used in-process.
 */
package com.ibm.storage.vmcli.functions;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.cli.CliChildParser;
import com.ibm.storage.vmcli.cli.FunctionInquireDetailParser;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.data.TaskType;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.msg.Messages;

import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.cli.ParseException;

/**
 * Handles the function 'inquire_detail': a task whose run asks the backend of each backup type
 * for the backups it holds; the backup ids it reports become backup ids of the run. The
 * Reconciler runs it in-process per TSM datacenter node.
 */
public class FunctionInquireDetail extends Function {

    private Task mTask = null;

    @Override
    public void handleFunction(CliChildParser parser) throws VmcliException, SQLException, ParseException {
        // The class must match exactly; a subclass of the expected parser is rejected too.
        if (parser.getClass() != FunctionInquireDetailParser.class) {
            throw new VmcliException(Messages.getString("FMM16050E.WRONG_PARSER_CLASS"));
        }
        mParser = parser;
        Date now = new Date();
        TaskType tt = getOrAddTaskType("inquire_detail", mParser.getBackupType());
        // The stored command is the parser's command line; the expiry comes from the
        // EXPIRE_DAYS_INQUIRE_DETAIL setting or 30 days.
        mTask = new Task(0L, tt.getId(), now, mParser.getCmdLineString(false), "inquire_detail", "inquire_detail " + mParser.getBackupType(),
                null, getExpireDate(now, "inquire_detail"), null, 0, null, 0, null, null);
        mTask = mDaoFactory.getTaskDao(Vmcli.getConnection()).insertTask(mTask);
        printTaskInfo(mTask, false);
        Vector<String> backends = new Vector<String>();
        // Each type that starts with the TSM constant maps to the TSM backend, and every other
        // type to FCM. Duplicates are dropped, so two TSM types start only one TSM run.
        for (String type : mParser.getBackupType().toUpperCase().split(",")) {
            String backend = type.startsWith(Messages.get("Const.TSM")) ? Messages.get("Const.TSM") : Messages.get("Const.FCM");
            if (!backends.contains(backend)) {
                backends.add(backend);
            }
        }
        // callerSetsRc is false, so each run sets the process return code and the last backend's
        // severity remains.
        runTask(mTask, null, now, false, backends);
        // Closes the frame printTaskInfo opened.
        Vmcli.writeLine("#END TASK " + mTask.getId());
    }

    /**
     * @return the task handleFunction created, null before
     */
    public Task getTask() {
        return mTask;
    }

    /**
     * Ends an in-process use: a run still open after a failure is closed as error.
     */
    public void myFinalize() {
        // Same cleanup the shutdown hook does, for callers that keep the JVM running.
        shutdownCleanup();
    }
}
