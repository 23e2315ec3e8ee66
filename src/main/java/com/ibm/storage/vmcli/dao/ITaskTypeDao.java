/*
 * Declares lookup of task types by id or by name and target vendor, plus insertion.
 * DerbyTaskTypeDao implements it and treats a null vendor as matching a stored NULL.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.data.TaskType;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

/**
 * Access to the task types.
 */
public interface ITaskTypeDao {

	/**
	 * Returns the task type with that id, or null.
	 */
	TaskType findTaskType(long id) throws VmcliDBException;

	/**
	 * @return the task type, <code>null</code> if none.
	 */
	TaskType findTaskType(String name, String targetVendor) throws VmcliDBException;

	/**
	 * @return the stored task type with its generated id.
	 */
	TaskType insertTaskType(TaskType tt) throws VmcliDBException;
}
