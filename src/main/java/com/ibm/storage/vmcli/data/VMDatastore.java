/*
 * Represents one datastore row of a VM backup. The constructor takes the owning VM backup id and
 * the URL. The row id and the datastore name are filled in later by setters.
 */
package com.ibm.storage.vmcli.data;

/**
 * A datastore of a VM backup (row of vm_backup_datastores).
 */
public class VMDatastore {

	/**
	 * Zero until setVmDatastoreId stores the generated id.
	 */
	private long vmDatastoreId;

	private long vmBackupId;

	private String datastoreUrl;

	private String datastoreName;

	public VMDatastore(long vmBackupId, String datastoreUrl) {
		this.vmBackupId = vmBackupId;
		this.datastoreUrl = datastoreUrl;
	}

	public long getVmDatastoreId() {
		return vmDatastoreId;
	}

	public void setVmDatastoreId(long vmDatastoreId) {
		this.vmDatastoreId = vmDatastoreId;
	}

	public long getVmBackupId() {
		return vmBackupId;
	}

	/**
	 * Re-points the datastore to another VM backup, for example once the VM backup's generated id
	 * is known.
	 */
	public void setVmBackupId(long vmBackupId) {
		this.vmBackupId = vmBackupId;
	}

	public String getDatastoreUrl() {
		return datastoreUrl;
	}

	public String getDatastoreName() {
		return datastoreName;
	}

	public void setDatastoreName(String datastoreName) {
		this.datastoreName = datastoreName;
	}
}
