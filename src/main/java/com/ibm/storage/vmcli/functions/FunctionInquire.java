/*
 * Answers the inquire command by reading tasks, runs, run details and VM backup records through
 * DAOs and writing them as tagged lines with Vmcli.writeLine. handleFunction checks the parser
 * type, stores it in mParser and picks one print path from the parsed options; every path then
 * reads mParser for flags such as brief, dates and infile values. Task output is a task header,
 * one block per run written by printRunDetails, and an #END TASK line. VM and datastore reports
 * instead wrap CHILD/PARENT line pairs in dummy task and run headers. printTask records the task
 * whose runs are being printed in m_currRunTask so that printRunDetails can add the restore type.
 */
package com.ibm.storage.vmcli.functions;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.cli.CliChildParser;
import com.ibm.storage.vmcli.cli.FunctionInquireParser;
import com.ibm.storage.vmcli.constants.BackupConstants;
import com.ibm.storage.vmcli.constants.OffloadConstants;
import com.ibm.storage.vmcli.constants.VmcliConstants;
import com.ibm.storage.vmcli.dao.IOffloadStatusDao;
import com.ibm.storage.vmcli.dao.IRunDao;
import com.ibm.storage.vmcli.dao.IRunDetailDao;
import com.ibm.storage.vmcli.dao.ITagTypeDao;
import com.ibm.storage.vmcli.dao.ITaskDao;
import com.ibm.storage.vmcli.dao.ITaskTypeDao;
import com.ibm.storage.vmcli.dao.IVmBackupDao;
import com.ibm.storage.vmcli.data.DatastoreBackup;
import com.ibm.storage.vmcli.data.Run;
import com.ibm.storage.vmcli.data.RunDetail;
import com.ibm.storage.vmcli.data.TagType;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.data.TaskType;
import com.ibm.storage.vmcli.data.VMBackup;
import com.ibm.storage.vmcli.data.VMDatastore;
import com.ibm.storage.vmcli.data.VMDisks;
import com.ibm.storage.vmcli.data.VMState;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.msg.Messages;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.ParseException;

/**
 * Uses the inherited fields mParser, mLog and mDaoFactory for the parser, the logger and the DAOs
 * in every method below.
 */
public class FunctionInquire  extends Function {
	/**
	 * Task whose runs printTask is printing. It is set only in printTask(Task) when runs were
	 * found, and printRunDetails reads it to decide on the RESTORE_TYPE line. printBackupRun does
	 * not set it, so on that path it keeps its earlier value, which is null on a fresh instance.
	 */
	private Task m_currRunTask = null;
	
	public FunctionInquire () {
		
	}
	
	public void handleFunction(CliChildParser parser) throws VmcliException, SQLException, ParseException {
		// Compares exact classes, so a subclass of FunctionInquireParser is rejected as well; the
		// later casts to FunctionInquireParser rely on this check.
		if (parser.getClass() != FunctionInquireParser.class) {
			throw new VmcliException (Messages.getString("FMM16050E.WRONG_PARSER_CLASS"));
		}
		
		mParser = parser;
		mLog.debug("casted parser to Function_inquire_Parser");
		
		mLog.debug("backup id: " + mParser.getBackupId());
		mLog.debug("backup type: " + mParser.getBackupType());
		mLog.debug("task id: " + mParser.getTaskId());
		mLog.debug("task type: " + mParser.getTaskType());
		
		// The branches are tried in order and only the first match runs. A backup id wins over a
		// task id, and a vmsingle query without an infile falls through to later branches.
		// Anything that matches no earlier branch, including a query other than vmsingle, attached
		// or datastore, ends in printAllTasks.
		if (mParser.getBackupId() != null) {
			// CASE 1.0: 
			if (mParser.getBackupType().equalsIgnoreCase(Vmcli.getBackends()) && !Vmcli.isFcmDownLevel()) {
				//backup type is the same as the backend type and up to date code level
				printBackupRun(mParser.getBackupId(), null, mParser.getTaskType());
			} else {
				//backup type differs from the backend type
				printBackupRun(mParser.getBackupId(), mParser.getBackupType(), mParser.getTaskType());				
			}
		} else if (mParser.getTaskId() != null) {
			//CASE 1.1
			printTask(mParser.getTaskId());
		} else if (mParser.getQuery() != null && mParser.getInfile() != null 
				&& mParser.getQuery().equalsIgnoreCase("vmsingle")) {
			//CASE 1.2
			printVmBackups(((FunctionInquireParser)mParser).getInquireParamsFromInfile("datacenter").trim(),((FunctionInquireParser)mParser).getInquireParamsFromInfile("vmname").trim());
		} else if (mParser.isBackupReport()) {
			//CASE 1.3
			printVMBackupReport();
		} else if (mParser.getInfile() != null && mParser.getQuery() == null) {
			// CASE 2.0
			printVMsforDatacenter(((FunctionInquireParser)mParser).getInquireParamsFromInfile("datacenter").trim());
		} else if (mParser.getInfile() != null && mParser.getQuery() != null && mParser.getQuery().equalsIgnoreCase("attached")) {
			// CASE 2.1
			printAttachedVMsforDatacenter(((FunctionInquireParser)mParser).getInquireParamsFromInfile("datacenter").trim());
		} else if (mParser.getQuery() != null && mParser.getQuery().equalsIgnoreCase("datastore")) {
			printDatastoreBackups(mParser.getInfile());
		}else {
			// CASE 3.0
			printAllTasks(mParser);
		}
		
	}
	
	/**
	 * Prints each run of the backup id whose task type name occurs in taskType, each as its own
	 * task block closed by #END TASK. The match is a substring test, so taskType "backup,restore"
	 * lets both backup and restore tasks through, and a null taskType prints nothing. An unknown
	 * backup id gives a warning, not an exception.
	 */
	private void printBackupRun (String backupId, String backupType, String taskType) throws SQLException, VmcliException {
		IRunDao runDao = mDaoFactory.getRunDao(Vmcli.getConnection());
		List<Run> runs = runDao.findRuns(backupId, backupType);
		
		if (runs.isEmpty() || runs.size() == 0) {
			Vmcli.writeWarning(Messages.getString("FMM16054E.NO_BACKUP_FOUND_FOR_BID", new Object[]{backupId}));
			return;
		}
		
		//get task
		ITaskDao taskDao = mDaoFactory.getTaskDao(Vmcli.getConnection());
		
		for (Run run : runs) {
			Task task = taskDao.findTask(run.getTaskId());
			
			if (task != null && taskType != null && taskType.contains(task.getTaskType().getName())) {
				printTaskInfo(task,false);
				printRunDetails(run);
				
				Vmcli.writeLine("#END TASK " + task.getId());
			}
		}
	}
	
	/**
	 * Writes one run: the header, an optional restore type, the stored run detail lines, then the
	 * end line with status and end date. Tag names are stored without '#', so each is prefixed
	 * before it is compared with the Const._ message strings.
	 */
	private void printRunDetails(Run run) throws SQLException, VmcliException {
		printRunHeader(false,run,run.getStartDate());
		
		// if the task is of type restore specify the restore type
		if (m_currRunTask != null && m_currRunTask.getTaskType().getName().equals("restore")) {
			CliChildParser parser = null;
			try {
				parser = CliChildParser.getFunctionParserInstance(m_currRunTask.getName().toLowerCase(), m_currRunTask.getCmd().split(" "));
			} catch (VmcliException e) {
				mLog.debug("error parsing the cmd " + m_currRunTask.getCmd());
			}
			if (parser != null && parser.getVMRestoreType() != 0) {
				Vmcli.writeLine("#PARAM RESTORE_TYPE=" + parser.getVMRestoreType());
			}
		}

		// only the first backupId of an FCM run is used
		String backupId=null;
		// Offload state is looked up only when this holds. For other vendors backupId stays null,
		// so the CHILD vmname branch below never fires.
		if (run.getBackupIds().size()>0 && run.getTargetVendor().equalsIgnoreCase(Messages.get("Const.FCM"))) {
			backupId = run.getBackupIds().get(0).getBackupId();
		}
		
		ITagTypeDao tagTypeDao = mDaoFactory.getTagTypeDao(Vmcli.getConnection());
		IRunDetailDao runDetailDao = mDaoFactory.getRunDetailDao(Vmcli.getConnection());
		IOffloadStatusDao offloadDao = mDaoFactory.getOffloadStatusDao(Vmcli.getConnection());
		List<RunDetail> runDetails = runDetailDao.findRunDetails(run);
		Iterator<RunDetail> rdIt = runDetails.iterator();
		
		String vmuuid = null;

		while (rdIt.hasNext()) {
			RunDetail rd = rdIt.next();
			TagType tt = tagTypeDao.findTagType(rd.getTagTypeId());

			// #END details are skipped here; the run is closed by the printRunEnd call after the
			// loop.
			if (!("#"+ tt.getName()).equals(Messages.getString("Const._END"))) {
				//skip the #END tag
				String value = ""; 
				
				// A null value prints the bare tag. Otherwise the value keeps a leading space,
				// which is why the prefix checks below test " vmuuid:" and " vmname:" with that
				// space.
				if (rd.getValue() != null) {
					value = " " + rd.getValue();
				}

				if (("#"+ tt.getName()).equals(Messages.getString("Const._INFO"))) {
					if (!mParser.isBrief()) {
						Vmcli.writeLine("#"+ tt.getName() + value);
					}
				}
				else {
					Vmcli.writeLine("#"+ tt.getName() + value);
					// The last PARENT vmuuid value is kept, leading space included, so it can be
					// appended straight after the PARENT tag. This relies on that record coming
					// before the CHILD vmname records that belong to it.
					if (("#"+ tt.getName()).equals(Messages.getString("Const._PARENT")) && value.startsWith(" vmuuid:") ) {
						vmuuid = value;
					}
					else if (("#"+ tt.getName()).equals(Messages.getString("Const._CHILD")) && value.startsWith(" vmname:")&& backupId != null ) {
						// For the value " vmname:web01" this yields "web01", which is used with
						// backupId to look up the offload state. When a state is found,
						// PARENT/CHILD pairs for offloadstate and, if set, for tsmbackupid follow
						// the vmname line.
						String vmname = value.substring(" vmname:".length());
						VMState currentVmState = offloadDao.findOffloadState(backupId, vmname);
						if (currentVmState != null) {
							Vmcli.writeLine(Messages.getString("Const._PARENT") + vmuuid);
							Vmcli.writeLine(Messages.getString("Const._CHILD") + " offloadstate:" + currentVmState.getOffloadState().toString());
							if (currentVmState.getTsmBackupId() != null) {
								Vmcli.writeLine(Messages.getString("Const._PARENT") + vmuuid);
								Vmcli.writeLine(Messages.getString("Const._CHILD") + " tsmbackupid:" + currentVmState.getTsmBackupId());
							}
						}
					}
				}
			}
		}
		
		printRunEnd(run,run.getStatus(), run.getEndDate());
	}
	
	/**
	 * Long.valueOf throws NumberFormatException for a non-numeric id. An unknown numeric id only
	 * produces a warning.
	 */
	private void printTask (String taskId) throws SQLException, VmcliException {
		ITaskDao taskDao = mDaoFactory.getTaskDao(Vmcli.getConnection());
		Task t = taskDao.findTask(Long.valueOf(taskId));
		if (t == null) {
			Vmcli.writeWarning(Messages.getString("FMM16098E.TASKID_NOT_FOUND", new Object[]{taskId}));
		}
		else {
			printTask(t);
		}
	}
	
	/**
	 * Chooses the runs to show by mode. Backup-task mode takes the latest runs of backup tasks
	 * only, and active mode takes running runs. Otherwise it takes finished runs in the optional
	 * date range, matched by start date or by end date.
	 */
	private void printTask(Task task) throws SQLException, VmcliException {
		List<Run> runList = null;
		IRunDao runDao = mDaoFactory.getRunDao(Vmcli.getConnection());
		Date fromDate = null;
		Date toDate = null;
		boolean printTask = false;
		if (mParser.isBackupTasks()) { // INQUIRE
			ITaskTypeDao taskTypeDao = mDaoFactory.getTaskTypeDao(Vmcli.getConnection());
			TaskType taskType = taskTypeDao.findTaskType(task.getTypeId());
			
			// printTask is set only here, so in backup mode a backup task is listed even without
			// runs. Other task types get no run list and are skipped.
			if (taskType.getName().equals("backup")) {
				printTask = true;
				runList = runDao.findLatestRuns(task);
			}
		}
		else if (mParser.isActiveTasks()) { // INQUIRE
			runList = runDao.findRunningRuns(task);
		}
		else {
			try {
				fromDate = mParser.getDate("fromdate");
				toDate = mParser.getDate("todate");
			} catch (ParseException e) {
				throw new VmcliException(e);
			}
			// if we have a limited inquire option, default fromdate is current time minus 24 hours
			if ((fromDate == null) && (Vmcli.getVmcliProfile().isInquireLimited())) {
				Calendar nowcal = Calendar.getInstance();
				nowcal.setTime(new Date());
				nowcal.set(Calendar.HOUR_OF_DAY, nowcal.get(Calendar.HOUR_OF_DAY)-24);
				fromDate = nowcal.getTime();
			}
			
			IRunDao.QueryDateBy queryDateBy = mParser.isByEndDate() ? IRunDao.QueryDateBy.TASK_END : IRunDao.QueryDateBy.TASK_START;
			runList = runDao.findNotRunningRuns(task,fromDate,toDate, queryDateBy);
		}
		
		// this check is for backward compatibility to old tasks which contain "-H" option in the cmd
		// it will trim out this switch including the following parameter
		if (task.getTaskType().getName().equalsIgnoreCase("backup") && task.getCmd().contains("-H")) {
			String newCmd = removeDeprecatedOptionFromCmd(task,"-H");
			task.setCmd(newCmd);
		}

		// A task with runs prints its header, each run block and #END TASK.
		if (runList != null && runList.isEmpty() == false){
			m_currRunTask = task;
			
			// The rename happens before printTaskInfo, so the header already shows the auxiliary
			// host name.
			if (task.getTaskType().getName().equalsIgnoreCase("attach")) {
				addAuxhostToAttachTaskName(task);
			}
			
			printTaskInfo(task,false);
			
			Iterator<Run> rit = runList.iterator();
			while (rit.hasNext()){
				Run run = rit.next();
				printRunDetails(run);
			}
			
			Vmcli.writeLine("#END TASK " + task.getId());
		}
		else if ((mParser.isBackupTasks() == false && 
				mParser.isActiveTasks() == false &&
				fromDate == null) ||
				printTask == true) {
			// A task without runs is still listed when neither backup nor active mode is on and no
			// fromDate applies, or when backup mode marked it. A limited profile always sets
			// fromDate, so in that case empty tasks are left out.
			printTaskInfo(task,false);
			Vmcli.writeLine("#END TASK " + task.getId());
		}
	}
	
	
	/**
	 * prints all existing tasks
	 * used for
	 * CASE 3.0:  list query all of the form
	 * $TIVGMVE_BIN/vmcli -x inquire [-i content_file]
	 * @param mParser
	 * @throws SQLException
	 * @throws VmcliException
	 */
	private void printAllTasks(CliChildParser mParser) throws SQLException, VmcliException {
		// The parameter shadows the mParser field; when called from handleFunction both refer to
		// the same parser.
		ITaskDao taskDao = mDaoFactory.getTaskDao(Vmcli.getConnection());
		ITaskTypeDao taskTypeDao = mDaoFactory.getTaskTypeDao(Vmcli.getConnection());
		List<Task> tasks = taskDao.getAllTasks();
		
		for (Task t:tasks) {
			TaskType tt = taskTypeDao.findTaskType(t.getTaskTypeId());
			// A task type may list several vendors separated by commas. A vendor qualifies when
			// the requested backup type string contains it and that backend is not down level.
			String [] targetVendors = tt.getTargetVendor().split(",");
			for (int i=0;i < targetVendors.length; i++) {
				String targetVendor =targetVendors[i];
				if (
							// check if the cmdline backend type is part of the target vendor
						mParser.getBackupType().contains(targetVendor) 
						// and check if this target vendor is available
						&&	(
							targetVendor.equalsIgnoreCase(Messages.get("Const.FCM")) && !Vmcli.isFcmDownLevel() // fcm is available and up to date
							|| targetVendor.equalsIgnoreCase(Messages.get("Const.TSM")) && !Vmcli.isTsmDownLevel() // tsm is available and up to date
						)
					) {
					List<String> validTaskTypeNameList = Arrays.asList(VmcliConstants.validTaskTypeNames);
					
					// The task type name must be in validTaskTypeNames and occur within the
					// requested task types. The break stops at the first qualifying vendor, so a
					// task that serves two vendors is printed once.
					if (validTaskTypeNameList.contains(tt.getName()) 
							&& mParser.getTaskType().contains(tt.getName())) {
						printTask(t);
						break;
					}
				}
			}
		}
	}
	
	
	/**
	 * CASE 2.0
	 * prints vmcli inquire backup -x inquire [-i content_file]
	 * @param datacenter
	 * @throws VmcliException
	 */
	private void printVMsforDatacenter(String datacenter) throws VmcliException {
		// Produces the same output as the vmsingle path, but for all backups in the datacenter.
		IVmBackupDao vmBackupDao =  mDaoFactory.getVMBackupDao(Vmcli.getConnection());
		List<VMBackup> vmBackupList = vmBackupDao.findVMBackupsByDatacenter(datacenter);		
		printVmBackups(vmBackupList);
	}

	/**
	 * CASE 2.1
	 * prints vmcli inquire backup -x inquire [-i content_file]
	 * @param datacenter
	 * @throws VmcliException
	 */
	private void printAttachedVMsforDatacenter(String datacenter) throws VmcliException {
		// Differs from printVMsforDatacenter only in the DAO query, which selects attached
		// backups.
		IVmBackupDao vmBackupDao =  mDaoFactory.getVMBackupDao(Vmcli.getConnection());
		List<VMBackup> vmBackupList = vmBackupDao.findAttachedVMBackupsByDatacenter(datacenter);		
		printVmBackups(vmBackupList);
	}

	/**
	 * Writes each attribute as a CHILD line followed by a PARENT line naming the VM uuid, so a
	 * reader can key each value to its VM. A null device class, size, task name, attached state,
	 * attached-to value or offload state drops its whole pair. Disk label, size and parent file
	 * are keyed to the disk key, which is itself first keyed to the VM.
	 */
	private void printVmBackup(VMBackup vmBackup){
    	Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.BACKUPID_TAG + vmBackup.getBackupId());
    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
    	if (vmBackup.getDeviceClass() != null) {
	        Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.DEVICECLASS_TAG + vmBackup.getDeviceClass());
	    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
    	}
    	// The single letter S prints milliseconds without padding, so 5 ms ends the stamp in "5"
    	// and 123 ms ends it in "123". The stamp is therefore 15 to 17 digits long.
    	SimpleDateFormat dateFormatf = new SimpleDateFormat("yyyyMMddHHmmssS");
    	Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.BACKUPDATE_TAG + dateFormatf.format(vmBackup.getCreateDate()));
    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
        Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.VM_INSTANCE_UUID_TAG + vmBackup.getVmInstanceUuid());
    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
        Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.VM_NAME_TAG + vmBackup.getVmName());
    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
        Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.DATACENTER_TAG + vmBackup.getDataCenter());
    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
        Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.ESX_HOSTNAME_TAG + vmBackup.getEsxHost());
        if (vmBackup.getVMSize() != null) {
	    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
        	Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.VM_SIZE + vmBackup.getVMSize());
        }
    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
        Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.TASK_ID_TAG + vmBackup.getTaskId());
    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
    	if (vmBackup.getTaskName() != null) {
	        Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.TASK_NAME_TAG + vmBackup.getTaskName());
	    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
    	}
        if (vmBackup.getAttachedState() != null) {
	        Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.ATTACHED_STATE_TAG + vmBackup.getAttachedState().toString());
	    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
        }
        if (vmBackup.getAttachedTo() != null) {
	        Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.ATTACHED_TO_TAG + vmBackup.getAttachedTo());
	    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
        }
        if (vmBackup.getOffloadState() != null) {
			Vmcli.writeLine(Messages.get("Const._CHILD") + " offloadstate:" + vmBackup.getOffloadState().getOffloadState().toString());
			Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
			if (vmBackup.getOffloadState().getTsmBackupId() != null) {
				Vmcli.writeLine(Messages.get("Const._CHILD") + " tsmbackupid:" + vmBackup.getOffloadState().getTsmBackupId());
		    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
			}
        }
        Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.TEMPLATE_TAG + Boolean.toString(vmBackup.isTemplate()));
    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
    	
    	if (vmBackup.getDatastores() != null) {
	    	for (VMDatastore vmBackDatastore : vmBackup.getDatastores()) {
		    	Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.DATASTORE_URL_TAG + vmBackDatastore.getDatastoreUrl());
		    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
	    	}
    	}
    	if (vmBackup.getDisks() != null) {
	    	for (VMDisks vmDisks : vmBackup.getDisks()) {
		    	Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.DISKKEY_TAG + vmDisks.getDiskKey());
		    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
		    	Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.DISKLABEL_TAG + vmDisks.getDiskLabel());
		    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.DISKKEY_TAG + vmDisks.getDiskKey());
		    	Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.DISKSIZE_TAG + vmDisks.getDiskSize());
		    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.DISKKEY_TAG + vmDisks.getDiskKey());
		    	Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.PARENTDISKFILE_TAG + vmDisks.getParentDiskFile());
		    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.DISKKEY_TAG + vmDisks.getDiskKey());
	    	}
    	}
	}
	
	/**
	 * Selects backups of one VM name in one datacenter, both read from the infile by
	 * handleFunction.
	 */
	private void printVmBackups (String datacenter, String vmname) throws VmcliException {
		IVmBackupDao vmBackupDao =  mDaoFactory.getVMBackupDao(Vmcli.getConnection());
		List<VMBackup> vmBackupList = vmBackupDao.findVMBackupsByDatacenterVmname(datacenter, vmname);		
		printVmBackups (vmBackupList);
	}

	/**
	 * Fetches the offload state for each backup by backup id and VM name and stores it on the
	 * backup, so printVmBackup can print it. The header, run header and task end are written even
	 * for an empty list.
	 */
	private void printVmBackups (List<VMBackup> vmBackupList) throws VmcliException {
		IOffloadStatusDao offloadDao = mDaoFactory.getOffloadStatusDao(Vmcli.getConnection());
		
    	// write dummy tasks header
    	PrintDummyTaskInfo(mParser.getFunction());
    	printVMInquireHeader();
        
        // write dummy run header
        PrintDummyRunInfo();
		for (VMBackup vmBackup : vmBackupList) {
			vmBackup.setOffloadState(offloadDao.findOffloadState(vmBackup.getBackupId(), vmBackup.getVmName()));
			printVmBackup(vmBackup);
		}
    	// write dummy tasks end
    	PrintDummyTaskEnd();
	}

	/**
	 * BACKEND is always written as FCM. The query and vmname params appear only when a query is
	 * set and the infile has a vmname entry, as on the vmsingle path.
	 */
	private void printVMInquireHeader() throws VmcliException {
        Vmcli.writeLine(Messages.get("Const._PARAM") + " BACKEND=" + Messages.get("Const.FCM"));
		if (mParser.getInfile() != null) {
			Vmcli.writeLine(Messages.get("Const._PARAM") + " " + BackupConstants.PARAM_DATACENTER_TAG + ((FunctionInquireParser)mParser).getInquireParamsFromInfile("datacenter").trim());
		}
		if (mParser.getQuery() != null && mParser.getInfile() != null && 
				((FunctionInquireParser) mParser).getInquireParamsFromInfile("vmname") != null) {
			Vmcli.writeLine(Messages.get("Const._PARAM") + " " + BackupConstants.PARAM_QUERYTYPE_TAG + mParser.getQuery());
			Vmcli.writeLine(Messages.get("Const._PARAM") + " " + BackupConstants.PARAM_VMNAME_TAG + ((FunctionInquireParser)mParser).getInquireParamsFromInfile("vmname").trim());
		}
	}
	
	/**
	 * Builds a report over backups filtered by datacenter, optional from and to dates, and option
	 * a, which sets showOnlyValidBackups. Unlike printVmBackups, it takes the offload state from
	 * the DAO result as it is, and a missing state prints NONE instead of being left out. Run
	 * status, start time and an optional end time are added for each backup.
	 */
	private void printVMBackupReport() throws VmcliException {
		String datacenter = null;
		Date fromDate = null;
		Date toDate = null;
		// Without infile content the datacenter stays null and is passed to the DAO as null.
		if (mParser.getInfileContent() != null) {
		   datacenter = ((FunctionInquireParser)mParser).getInquireParamsFromInfile("datacenter").trim();
		}
		try {
			fromDate = mParser.getDate("fromdate");
			toDate = mParser.getDate("todate");
		} catch (ParseException e) {
			throw new VmcliException(e);
		}
		
		IVmBackupDao vmBackupDao =  mDaoFactory.getVMBackupDao(Vmcli.getConnection());
		boolean showOnlyValidBackups = false;
		if (mParser.hasOption("a")) {
			showOnlyValidBackups = true;
		}
		List<VMBackup> vmBackupList = vmBackupDao.findVMBackupReport(datacenter,fromDate,toDate, showOnlyValidBackups);		

		// write dummy tasks header
    	PrintDummyTaskInfo(mParser.getFunction());
    	printVMInquireHeader();
        
        // write dummy run header
        PrintDummyRunInfo();
        
        Iterator<VMBackup> vmBackupListIterator = vmBackupList.iterator();
        while (vmBackupListIterator.hasNext()) {
        	VMBackup vmBackup = vmBackupListIterator.next();
        	Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.BACKUPID_TAG + vmBackup.getBackupId());
        	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
        	SimpleDateFormat dateFormatf = new SimpleDateFormat("yyyyMMddHHmmssS");
        	Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.BACKUPDATE_TAG + dateFormatf.format(vmBackup.getCreateDate()));
        	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
            Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.VM_INSTANCE_UUID_TAG + vmBackup.getVmInstanceUuid());
        	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
            Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.VM_NAME_TAG + vmBackup.getVmName());
        	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
            Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.ESX_HOSTNAME_TAG + vmBackup.getEsxHost());
        	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
            Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.RUN_STATUS_TAG + vmBackup.getRunStatus());
        	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
        	Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.STARTTIME_TAG + dateFormatf.format(vmBackup.getStartDate()));
        	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
        	if (vmBackup.getEndDate() != null) {
                Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.ENDTIME_TAG + dateFormatf.format(vmBackup.getEndDate()));
            	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
        	}
	        if (vmBackup.getOffloadState() != null) {
				Vmcli.writeLine(Messages.get("Const._CHILD") + " offloadstate:" + vmBackup.getOffloadState().getOffloadState().toString());
				Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
				if (vmBackup.getOffloadState().getTsmBackupId() != null) {
					Vmcli.writeLine(Messages.get("Const._CHILD") + " tsmbackupid:" + vmBackup.getOffloadState().getTsmBackupId());
			    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
				}
	        } else {
	        	Vmcli.writeLine(Messages.get("Const._CHILD") + " offloadstate:" + OffloadConstants.OFFLOAD_STATES.NONE.toString());
				Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
	        }
            Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.TEMPLATE_TAG + Boolean.toString(vmBackup.isTemplate()));
        	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.VMUUID_TAG + vmBackup.getVmUuid());
        }
    	// write dummy tasks end
    	PrintDummyTaskEnd();
	}	
	
	/**
	 * Lists datastore backups for the infile's datacenter, or with a null datacenter when there is
	 * no infile content. Each backup id, date and name is keyed by the datastore URL instead of a
	 * VM uuid.
	 */
	private void printDatastoreBackups (File infile) throws VmcliException {
		String datacenter = null;
		if (mParser.getInfileContent() != null) {
			datacenter = ((FunctionInquireParser)mParser).getInquireParamsFromInfile("datacenter").trim();
		}
		
		IVmBackupDao vmBackupDao =  mDaoFactory.getVMBackupDao(Vmcli.getConnection());	
		List<DatastoreBackup> datastoreBackupList = vmBackupDao.findDatastoreList(datacenter);
		
		// write dummy tasks header
    	PrintDummyTaskInfo(mParser.getFunction());
    	printVMInquireHeader();
        
        // write dummy run header
        PrintDummyRunInfo();
        
        Iterator<DatastoreBackup> datastoreBackupListIterator = datastoreBackupList.iterator();
        while (datastoreBackupListIterator.hasNext()) {
        	DatastoreBackup datastoreBackup = datastoreBackupListIterator.next();
	    	Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.BACKUPID_TAG + datastoreBackup.getBackupId());
	    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.DATASTORE_URL_TAG + datastoreBackup.getDatastoreUrl());
	    	SimpleDateFormat dateFormatf = new SimpleDateFormat("yyyyMMddHHmmssS");
	    	Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.BACKUPDATE_TAG + dateFormatf.format(datastoreBackup.getBackupCreateDate()));
	    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.DATASTORE_URL_TAG + datastoreBackup.getDatastoreUrl());
	        Vmcli.writeLine(Messages.get("Const._CHILD") + " " + BackupConstants.DATASTORE_NAME_TAG + datastoreBackup.getDatastoreName());
	    	Vmcli.writeLine(Messages.get("Const._PARENT") + " " + BackupConstants.DATASTORE_URL_TAG + datastoreBackup.getDatastoreUrl());
        }
    	// write dummy tasks end
    	PrintDummyTaskEnd();
	}	
	
	/**
	 * Rebuilds the command without the option and the token after it. Because it splits on single
	 * spaces and joins with a leading space, "vmcli -H host -t x" becomes " vmcli -t x". Only
	 * exact token matches are removed, so "-Hhost" stays.
	 */
	private String removeDeprecatedOptionFromCmd (Task task, String option) {
		String [] cmdArr = task.getCmd().split(" ");
		
		String newCmd = "";
		
		for (int i = 0 ; i < cmdArr.length; i++) {
			if (cmdArr[i].equals(option)) { // option
				i++; // skip next item - the parameter attached to this option
			} else {
				newCmd = newCmd.concat(" " + cmdArr[i]);
			}
		}
		return newCmd;
	}
	
	/**
	 * Renames an attach task whose name ends in "_[auxhost]" using the AUXILIARY_ESX_HOST param of
	 * its first run, and saves it with updateTask. For example, "nightly_[auxhost]" with the value
	 * "AUXILIARY_ESX_HOST=esx2" becomes "nightly_esx2". Once renamed, the suffix no longer
	 * matches, so later calls leave the name alone.
	 */
	private void addAuxhostToAttachTaskName(Task task) throws VmcliDBException{
		IRunDao runDao = mDaoFactory.getRunDao(Vmcli.getConnection());
		IRunDetailDao runDetailDao = mDaoFactory.getRunDetailDao(Vmcli.getConnection());
		// Only the first run returned by findRuns(task) is examined.
		Run run = runDao.findRuns(task).get(0);
		List<RunDetail> runDetails = runDetailDao.findRunDetails(run);
		Iterator<RunDetail> rdIt = runDetails.iterator();
		
		while (rdIt.hasNext()) {
			RunDetail rd = rdIt.next();
			
			if (task.getTaskType().getName().equalsIgnoreCase("attach") &&
					rd.getTagType().getName().equalsIgnoreCase("PARAM") && 
					rd.getValue().startsWith("AUXILIARY_ESX_HOST") ) {
				String taskName = task.getName();
				String suffix = "_[auxhost]";
				if (taskName.endsWith(suffix)) {
					// Takes everything after "AUXILIARY_ESX_HOST=" as the host name, cutting at
					// the fixed length of that prefix.
					String esxHost = rd.getValue().substring("AUXILIARY_ESX_HOST=".length());
					String newTaskName = taskName.substring(0,taskName.length()-suffix.length())+"_"+esxHost;
					// This renames the caller's task object, so the caller prints the new name too.
					task.setName(newTaskName);
					ITaskDao taskDao = mDaoFactory.getTaskDao(Vmcli.getConnection());
					taskDao.updateTask(task);
					mLog.debug("updated taskName: " + taskName + " with " + task.getName());
				}
			}
		}		
	}
}
