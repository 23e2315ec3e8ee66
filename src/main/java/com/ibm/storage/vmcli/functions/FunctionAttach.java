/*
 * Attaches a backup through the FCM backend. handleFunction checks the parser type, then stores an
 * attach task whose command is rewritten to use "mount" and, for offload, the backup's data mover.
 * It then runs that task and resets the backup to ATTACHABLE if the run ends in "error". While the
 * run reports details, handleRunInfo takes the backup id from one detail and marks each VM
 * instance named by later details as attached. On shutdown of a running or failed run, the
 * backup's mount state is reconciled before the parent cleanup runs.
 */
package com.ibm.storage.vmcli.functions;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.cli.CliChildParser;
import com.ibm.storage.vmcli.cli.FunctionAttachParser;
import com.ibm.storage.vmcli.constants.VmcliConstants;
import com.ibm.storage.vmcli.dao.ITaskDao;
import com.ibm.storage.vmcli.dao.IVmBackupDao;
import com.ibm.storage.vmcli.data.RunDetail;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.data.TaskType;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.msg.Messages;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.cli.ParseException;

public class FunctionAttach extends FunctionAttachDetach {

	private ArrayList<String> vminstanceUuids = null;

	public FunctionAttach() {
		setFunctionName(FunctionAttachDetach.ATTACH);
	}

	public void handleFunction(CliChildParser prsr)
	throws VmcliException, SQLException, ParseException {

		// we expect to have a FunctionAttachParser as the parameter
		if ( prsr.getClass() != FunctionAttachParser.class ) {
			// A wrong parser type is rejected before any task is created or stored.
			throw new VmcliException(Messages.getString("FMM16050E.WRONG_PARSER_CLASS"));
		}

		this.mParser = prsr;
		mLog.debug("casted parser to FunctionAttachParser");

		Date date = new Date();
		// "latest" stands for a missing backup id; it goes into the task description and into the
		// state reset after a failed run.
		String backupId = (this.mParser.getBackupId() != null ? this.mParser.getBackupId() : "latest");

		// create a task
		Task task = createAttachTask("attach " + backupId, date);
		printTaskInfo(task, false);

		// create the run
		// and run this task
		Vector<String> backends = new Vector<String>();
		backends.add(Messages.get("Const.FCM"));
		// FCM is the only backend passed for this run.
		runTask(task, null, date, false, backends);

		// in case of a failure during attach reset the attached state to "ATTACHABLE"
		if ( this.mTheRun.getStatus().equals("error")) {
			IVmBackupDao vmBackupDao = mDaoFactory.getVMBackupDao(Vmcli.getConnection());
			vmBackupDao.updateUsabilityState(VmcliConstants.ATTACHED_STATES.ATTACHABLE, backupId, null);
		}

		// The end marker is written whether the run succeeded or failed.
		Vmcli.writeLine("#END TASK " + task.getId());

	}


	private Task createAttachTask(String descr, Date date)
	throws SQLException, VmcliException, ParseException {

		mLog.debug("created attach task");

		// check task type and add it if necessary
		TaskType tt = this.getOrAddTaskType("attach", this.mParser.getBackupType());

		String infileContent = null;

		if (this.mParser.getInfileContent() != null) {
			infileContent = this.mParser.getInfileContent();
		}

		// set expiration date
		Date expireDate = this.getExpireDate(date, "attach");

		// get command from parser
		String command = this.mParser.getCmdLineString(false);

		// handle the offload attach case

		if (this.mParser.isOffload()) {
			// For offload, the infile is rebuilt from the backup id and replaces any infile
			// content the parser supplied.
			infileContent = createInfileFromBackupID(this.mParser.getBackupId());
		}

		String dataMoverFromBackupCommand = getDataMoverFromBackupCommand(this.mParser.getBackupId());

		// With --offload, the backup's data mover goes in as "-o". If -H was also given, "-H host"
		// becomes "-o mover", or is dropped when no mover is known; e.g. "... -H esx1" with mover
		// "dm1" becomes "... -o dm1".
		if (this.mParser.hasOption("offload")) {
			if (!this.mParser.hasOption("H")) {
				if (dataMoverFromBackupCommand != null) {
					command = command + " -o " + dataMoverFromBackupCommand;
				}
			} else {
				this.mLog.debug("Ignoring option -H because it is not valid in combination with --offload.");
				if (dataMoverFromBackupCommand != null) {
					command = command.replace("-H", "-o");
					command = command.replace(this.mParser.getEsxHost(), dataMoverFromBackupCommand);
				} else {
					command = command.replace("-H", "");
					command = command.replace(" " + this.mParser.getEsxHost(), "");
				}
			}
		}

		// The stored command uses "mount" in place of every "attach".
		if (command.contains("attach")) {
			command = command.replace("attach", "mount");
		}
		this.mLog.debug("Command after: " + command);

		// set task name
		String taskName = "attach";
		if (this.mParser.hasOption("offload")) {
			taskName = this.mParser.getBackupId() + "_1_attach_[auxhost]";
		}

		// create task entity object
		Task task = null;
		task = new Task(0L, tt.getId(), date, command, taskName, descr, infileContent, expireDate, null, 0,	null, 0, null, null);

		// create task in database
		ITaskDao taskDao = mDaoFactory.getTaskDao(Vmcli.getConnection());
		task = taskDao.insertTask(task);

		return task;
	}



	protected void handleRunInfo(RunDetail rd)
	throws VmcliException {

		this.mLog.debug("handleRunInfo() [TagType: '" + rd.getTagType().getName() + "', Value: '" + rd.getValue() + "']");

		// BACKUP_ID= is 10 characters, so "BACKUP_ID=A1" yields "A1". This must arrive before the
		// OBJECT details, since their state updates use this backupId.
		if (rd.getTagType().getName().equalsIgnoreCase("PARAM") && rd.getValue().startsWith("BACKUP_ID=")) {
			backupId = rd.getValue().substring(10);
		} else if (rd.getTagType().getName().equalsIgnoreCase("PARAM") && rd.getValue().startsWith("OBJECT=vminstanceuuid:") && !this.mParser.isOffload()) {
			// e.g. OBJECT=vminstanceuuid:2e6b8bae-4022-4cef-8e1c-5c35ac21dd95::vminstanceuuid:45fc0107-a403-4eee-a53c-2012e9ab8af7 diskkey:6000C299-1bf8-ad10-c99c-80cf872c1600"
			String vminstanceUuid = rd.getValue().substring("OBJECT=vminstanceuuid:".length());
			String targetVminstanceUuid = null;
			// A "::" separates source and target instances: "a::vminstanceuuid:b diskkey:k" gives
			// source "a" and target "b". Without " diskkey:", the target runs to the end of the
			// value.
			if (vminstanceUuid.contains("::")) {

				if (vminstanceUuid.contains(" diskkey:")) {
					targetVminstanceUuid = vminstanceUuid.substring(vminstanceUuid.indexOf("::vminstanceuuid:") + "::vminstanceuuid:".length(), vminstanceUuid.indexOf(" diskkey:"));
				} else {
					targetVminstanceUuid = vminstanceUuid.substring(vminstanceUuid.indexOf("::vminstanceuuid:") + "::vminstanceuuid:".length());
				}

				vminstanceUuid = vminstanceUuid.substring(0, vminstanceUuid.indexOf("::"));
			}
			IVmBackupDao vmBackupDao = mDaoFactory.getVMBackupDao(Vmcli.getConnection());
			// The attached state is always set for the source instance; the link to a target is
			// recorded only when one was parsed.
			vmBackupDao.updateUsabilityState(VmcliConstants.ATTACHED_STATES.ATTACHED, backupId, vminstanceUuid);
			if (targetVminstanceUuid != null) {
			vmBackupDao.updateAttachedTo(backupId, vminstanceUuid, targetVminstanceUuid);
			}
			// The list is created on the first OBJECT detail, so it stays null if none arrives.
			if (vminstanceUuids == null) {
				vminstanceUuids = new ArrayList<String>();
			}
			vminstanceUuids.add(vminstanceUuid);
		}
	}


	protected void shutdownCleanup() {
		// Reconcile only when the run is running or failed and a backup id was seen. A reconcile
		// failure is only logged, so the parent cleanup still runs.
		if (mTheRun != null && (mTheRun.getStatus().equals("running") || mTheRun.getStatus().equals("error")) && backupId != null) {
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
