/*
 * Declares create, read, update and delete for stored tasks, plus a lookup of the task behind a
 * backup id. Tasks come back with their TaskType attached.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.util.List;

/**
 * Access to the stored tasks. Tasks read come with their TaskType.
 */
public interface ITaskDao {

	/**
	 * @return the task, <code>null</code> if there is none with this id.
	 */
	Task findTask(long id) throws VmcliDBException;

	/**
	 * Lists every stored task.
	 */
	List<Task> getAllTasks() throws VmcliDBException;

	/**
	 * @return the stored task with its generated id.
	 */
	Task insertTask(Task t) throws VmcliDBException;

	/**
	 * Writes t's fields to the row with t's id.
	 */
	void updateTask(Task t) throws VmcliDBException;

	void deleteTask(Task t) throws VmcliDBException;

	/**
	 * @return the task of a run that carries the backup id, <code>null</code> if none.
	 */
	Task findTaskByBackupId(String backupId) throws VmcliDBException;
}
