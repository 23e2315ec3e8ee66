/*
 * Declares the storage of VM backups together with their datastores and disks. It also declares
 * reports by datacenter, VM name, date range and datastore. Attached state and attach target are
 * read and written by backup id and VM instance uuid, and backups are deleted by id, by run and
 * backup id, or by instance uuid.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.constants.VmcliConstants;
import com.ibm.storage.vmcli.data.DatastoreBackup;
import com.ibm.storage.vmcli.data.VMBackup;
import com.ibm.storage.vmcli.data.VMDatastore;
import com.ibm.storage.vmcli.data.VMDisks;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.util.Date;
import java.util.List;

/**
 * Access to the VM backups with their datastores and disks.
 */
public interface IVmBackupDao {

	VMBackup insertVmBackup(VMBackup vmBackup) throws VmcliDBException;

	boolean deleteVmBackup(long id) throws VmcliDBException;

	/**
	 * A VM backup is found by the run id, the backup id and the VM uuid together.
	 */
	VMBackup findVmBackup(long runId, String backupId, String vmuuid) throws VmcliDBException;

	VMDatastore insertDatastore(VMDatastore datastore) throws VmcliDBException;

	VMDisks insertDisk(VMDisks disk) throws VmcliDBException;

	List<VMBackup> findVMBackupsByDatacenter(String datacenter) throws VmcliDBException;

	List<VMBackup> findAttachedVMBackupsByDatacenter(String datacenter) throws VmcliDBException;

	List<VMBackup> findVMBackupsByDatacenterVmname(String datacenter, String vmName) throws VmcliDBException;

	/**
	 * Returns vmBackup filled with its stored datastores.
	 */
	VMBackup findDatastores(VMBackup vmBackup) throws VmcliDBException;

	/**
	 * Returns vmBackup filled with its stored disks.
	 */
	VMBackup findDisks(VMBackup vmBackup) throws VmcliDBException;

	boolean deleteVmBackups(long runId, String backupId) throws VmcliDBException;

	List<String> findDatacenterNames() throws VmcliDBException;

	String findDevClassNameByBackupid(String backupId) throws VmcliDBException;

	/**
	 * Sets the ATTACHED_STATES of the VM with that instance uuid in that backup, and returns
	 * whether a row was changed.
	 */
	boolean updateUsabilityState(VmcliConstants.ATTACHED_STATES newState, String backupId, String vmInstanceUuid)
			throws VmcliDBException;

	List<VmcliConstants.ATTACHED_STATES> findAttachedStateByBackupID(String backupId) throws VmcliDBException;

	/**
	 * Records which target VM instance the backup of vmInstanceUuid is attached to.
	 */
	boolean updateAttachedTo(String backupId, String vmInstanceUuid, String targetvmInstanceUuid)
			throws VmcliDBException;

	/**
	 * showOnlyValidBackups narrows the report to valid backups within the fromDate/toDate range.
	 */
	List<VMBackup> findVMBackupReport(String datacenter, Date fromDate, Date toDate, boolean showOnlyValidBackups)
			throws VmcliDBException;

	boolean deleteVmBackupByVmInstanceUuid(String backupId, String vminstanceUuid) throws VmcliDBException;

	/**
	 * One DatastoreBackup per datastore in the datacenter's backups.
	 */
	List<DatastoreBackup> findDatastoreList(String datacenter) throws VmcliDBException;
}
