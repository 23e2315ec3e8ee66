package com.ibm.storage.vmcli.functions;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.cli.CliChildParser;
import com.ibm.storage.vmcli.cli.FunctionAbortParser;
import com.ibm.storage.vmcli.dao.IRunDao;
import com.ibm.storage.vmcli.dao.ITaskDao;
import com.ibm.storage.vmcli.dao.ITaskTypeDao;
import com.ibm.storage.vmcli.data.Run;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.data.TaskType;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.msg.Messages;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.ParseException;

/**
 * Cancels a task in two steps. It drops "<taskid>.cancel" into the backend directory, then records
 * an "abort" task in the database.
 */
public class FunctionAbort extends Function {

	private Task m_task = null;
	
	private ITaskDao m_taskDao = null;
	
	@Override
	public void handleFunction(CliChildParser prsr)
	throws VmcliException, SQLException, ParseException {
		// This is an exact class match, so a subclass of FunctionAbortParser is rejected too.
		if ( prsr.getClass() != FunctionAbortParser.class ) {
			throw new VmcliException(Messages.getString("FMM16050E.WRONG_PARSER_CLASS"));
		}
		mParser = prsr;
		mLog.debug("casted parser to Function_abort_Parser");
		
		// check if task id really exists
		m_taskDao = mDaoFactory.getTaskDao(Vmcli.getConnection());
		// A task id that is not numeric throws NumberFormatException here, before any lookup.
		long tid = Long.valueOf(mParser.getTaskId());
		// assign local task to retrieved task
		m_task = m_taskDao.findTask(tid);
		if ( m_task == null ) {
			// Task ID not found !!!
			String[] inserts = { mParser.getTaskId() };
			throw new VmcliException(Messages.getString("FMM16098E.TASKID_NOT_FOUND", inserts));
		} else {
			
			// now check if task id has already been aborted
			// get all tasks
			List<Task> taskList = m_taskDao.getAllTasks();
			
			// latest abort task found for this task id
			Task taskAbort = null;
			
			// loop over all tasks
			for ( int i = 0; i < taskList.size(); i++ ) {
				// Earlier aborts are found by type name "abort" plus the task id as a word of
				// their command. The one with the latest date wins.
				Task taskTemp = taskList.get(i);
			
				// get task type
				ITaskTypeDao taskTypeDao = mDaoFactory.getTaskTypeDao(Vmcli.getConnection());
				TaskType taskType = taskTypeDao.findTaskType(taskTemp.getTypeId());
				
				// now check if the abort task is for the task to be cancelled and for task type abort
				if ( taskType.getName().equals("abort") && Arrays.asList(taskTemp.getCmd().split(" ")).contains(mParser.getTaskId())) {
					// remember the found abort task
					if ( taskAbort == null ) {
						taskAbort = taskTemp;
					} else {
						// On equal dates the abort task listed first is kept.
						if ( taskTemp.getDate().after(taskAbort.getDate())) {
							taskAbort = taskTemp;
						}
					}
				}
			}
			
			if (taskAbort == null) {
				abortTask(mParser.getTaskId());
			} else {	
				// check if a run was started after the latest abort and has not yet completed
				List<Run> runList = null;
				IRunDao runDao = mDaoFactory.getRunDao(Vmcli.getConnection());
				runList = runDao.findLatestRuns(m_task);
				if ( runList != null && !runList.isEmpty()) {
					boolean justCanceled = false;
					for(Run r : runList) { 
						// A second abort is only accepted when some run started after the latest
						// abort and has no end date yet. Otherwise the task counts as already
						// cancelled.
						if ( r.getStartDate().after(taskAbort.getDate()) && r.getEndDate() == null ) { 
							abortTask(mParser.getTaskId());
							justCanceled = true;
							break; 
						} 
					}
					if ( justCanceled == false ) {
						mLog.debug("Found task - already aborted !!!\n ");
						String[] inserts = { mParser.getTaskId() };
						throw new VmcliException(Messages.getString("FMM16139E.TASK_ALREADY_MARKED_FOR_CANCELATION",
							inserts));
					}
				} else {
					mLog.debug("Found task - already aborted !!!\n ");
					String[] inserts = { mParser.getTaskId() };
					throw new VmcliException(Messages.getString("FMM16139E.TASK_ALREADY_MARKED_FOR_CANCELATION",
						inserts));
				}
			}
		}
	}

	
	protected final void abortTask(final String taskid)
	throws VmcliException, ParseException, SQLException {
		try {
			this.mLog.debug("aborting task (" + taskid + ")");
			// An existing cancel file means an abort is still pending, so a second one is refused.
			File file = new File(Vmcli.getBexDir(Messages.get("Const.TSM")) + "/"+ taskid + ".cancel");
			if (file.exists()) {
				throw new VmcliException("task already aborted");
			}
			// Success is judged by the file existing afterwards. The abort task is only recorded
			// once the file is there.
			file.createNewFile();
			if (!file.exists()) {
				this.mLog.debug("Failed to abort task (" + taskid + ")");
				throw new VmcliException("Error creating abort file");
			}
			// the task has been aborted from the command line
			createAbortTask();
		} catch (IOException ex) {
			this.mLog.debug("Failed to create the file " + taskid + ".cancel");
			throw new VmcliException("Error creating abort file");
		}
	}
	
	
	
	private void createAbortTask()
	throws SQLException, VmcliException, ParseException {
		this.mLog.debug("creating abort task ...");
		TaskType tt = getOrAddTaskType("abort", this.mParser.getBackupType());
		String infileContent = this.mParser.getInfileContent();
		Date today = new Date();
		// The expiry date uses the "restore" setting. The description is "ABORT <taskid>".
		Date expireDate = getExpireDate(today, "restore");
		String cmdEx = this.mParser.getCmdLineString(false);
		Task task = new Task(0L, tt.getId(), today, cmdEx, "Abort", "ABORT " + mParser.getTaskId(), infileContent, expireDate, null, 0, null, 0, null, null);
		task = m_taskDao.insertTask(task);
		m_taskDao.updateTask(task);
	}
}
