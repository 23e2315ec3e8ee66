/*
 * Declares access to the per-VM tape offload state of a backup, kept as VMState objects keyed by
 * backup id and VM name. States can be found, listed by OFFLOAD_STATES value, inserted and
 * updated, and a backup's pending states can be moved to failed in one call.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.constants.OffloadConstants;
import com.ibm.storage.vmcli.data.VMState;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.util.List;

/**
 * Access to the tape offload states of the VMs of a backup.
 */
public interface IOffloadStatusDao {

	/**
	 * @return the state of the VM in the backup, <code>null</code> if none.
	 */
	VMState findOffloadState(String backupId, String vmName) throws VmcliDBException;

	/**
	 * The state argument selects which VMs of the backup are returned.
	 */
	List<VMState> findOffloadStatesByStatus(String backupId, OffloadConstants.OFFLOAD_STATES state)
			throws VmcliDBException;

	VMState findOffloadStateByVMname(String backupId, String vmName) throws VmcliDBException;

	/**
	 * Takes the run, backup and VM name from s to find the row, and its state and ids to write.
	 */
	void updateOffloadState(VMState s) throws VmcliDBException;

	void updatePendingsToFailed(String backupId) throws VmcliDBException;

	void insertOffloadState(VMState s) throws VmcliDBException;
}
