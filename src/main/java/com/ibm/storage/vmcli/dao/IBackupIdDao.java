/*
 * Declares how the backup ids reported for a run are deleted, listed by run id and inserted, each
 * call failing with VmcliDBException.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.data.BackupId;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.util.List;

/**
 * Access to the backup ids of the runs.
 */
public interface IBackupIdDao {

	void deleteBackupId(BackupId b) throws VmcliDBException;

	/**
	 * @return the backup ids of the run.
	 */
	List<BackupId> findBackupIds(long runId) throws VmcliDBException;

	BackupId insertBackupId(BackupId b) throws VmcliDBException;
}
