/*
 * Saves TSM connection options from the command line into the vmcli profile. handleFunction acts
 * only when the backup type contains the TSM constant; for any other type it does nothing and
 * creates no task. For TSM it first stores a set_option task through createSetOptionTask and
 * prints it. It then turns each option that was given into a key, tab and value line, writes all
 * lines to the profile in one call, and ends with an "#END TASK" line carrying the task's ID.
 */
package com.ibm.storage.vmcli.functions;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.cli.CliChildParser;
import com.ibm.storage.vmcli.cli.FunctionSetOptionParser;
import com.ibm.storage.vmcli.dao.ITaskDao;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.data.TaskType;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.msg.Messages;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.cli.ParseException;

/**
 * This class handles the function 'set_option'
 */

public class FunctionSetOption extends Function {

    /**
     * Holds the task created in handleFunction, so its ID can be printed after the profile is
     * written.
     */
    private Task setOptionTask = null;

    /**
     * Handles the 'set_option' function.
     *
     * @param parser
     *            expects a FunctionSetOptionParser object
     * @throws ParseException
     */
    @Override
    public void handleFunction(CliChildParser parser) throws VmcliException, SQLException, ParseException {
        String tsmServer = null;
        String tsmServerPort = null;
        String tsmCliNode = null;
        String vCenterNode = null;
        List<String> dataCenterNodes = null;
        String tsmMode = null;

        if (parser.getClass() != FunctionSetOptionParser.class) {
            throw new VmcliException(Messages.getString("FMM16050E.WRONG_PARSER_CLASS"));
        }
        mParser = parser;
        mLog.debug("casted parser to " + mParser.getFunction());

        // The check uses contains on the upper-cased type, unlike the startsWith checks used by
        // other functions.
        if (mParser.getBackupType().toUpperCase().contains(Messages.get("Const.TSM"))) {

            Date now = new Date();
            setOptionTask = createSetOptionTask("set_option", now);
            printTaskInfo(setOptionTask, false);

            // get necessary parameters from parser
            Vector<String> data = new Vector<String>();
            tsmServer = mParser.getTsmServer();
            tsmServerPort = mParser.getTsmPortNumber();
            tsmCliNode = mParser.getTsmcliNode();
            vCenterNode = mParser.getVirtualCenterNode();
            // Every datacenter mapping becomes its own VE_DATACENTER_NAME line; for example, two
            // mappings give two lines with the same key.
            dataCenterNodes = mParser.getAllDatacenterMappings();
            tsmMode = mParser.getTsmMode();

            // save parameters to profile
            if (tsmServer != null) {
                // Only options that were supplied (non-null) produce a line, so options that are
                // not given are not written.
                data.add("VE_TSM_SERVER_NAME\t" + tsmServer);
            }
            if (tsmServerPort != null) {
                data.add("VE_TSM_SERVER_PORT\t" + tsmServerPort);
            }
            if (tsmCliNode != null) {
                data.add("VE_TSMCLI_NODE_NAME\t" + tsmCliNode);
            }
            if (vCenterNode != null) {
                data.add("VE_VCENTER_NODE_NAME\t" + vCenterNode);
            }
            if (dataCenterNodes != null) {
                for (int x = 0; x < dataCenterNodes.size(); ++x) {
                    data.add("VE_DATACENTER_NAME\t" +  dataCenterNodes.get(x));
                }
            }
            if (tsmMode != null) {
                // The VE_TSM_MODE key is padded with spaces before the tab, and it is written
                // exactly as it is.
                data.add("VE_TSM_MODE       \t" +  tsmMode);
            }
            Vmcli.getVmcliProfile().write(data);
            Vmcli.writeLine("#END TASK " + setOptionTask.getId());
        }
    }

    /**
     * Creates a new set_option task for this set_option job and writes the task to
     * the database.
     *
     * @param descr
     *            The description of this task
     * @param now
     *            Start date and time of this task
     * @return The current Task object
     * @throws SQLException
     * @throws VmcliException
     */
    private Task createSetOptionTask(String descr, Date now) throws SQLException, VmcliException {
        mLog.debug("created set_option task");

        TaskType tt = getOrAddTaskType("set_option", mParser.getBackupType());
        Date expireDate = getExpireDate(now, "set_option");
        Task t = null;
        // The task name comes from the parser's function name, and no input file content is stored
        // with this task.
        t = new Task(0L, tt.getId(), now, mParser.getCmdLineString(false), mParser.getFunction(), descr, null, expireDate, null, 0, null, 0, null, null);

        ITaskDao taskDao = mDaoFactory.getTaskDao(Vmcli.getConnection());
        t = taskDao.insertTask(t);

        return t;
    }
}
