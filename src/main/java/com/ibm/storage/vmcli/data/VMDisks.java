/*
 * Represents one disk row of a VM backup, keyed by the VM backup id and the disk key given to the
 * constructor. Label, size text, parent disk file and the VMDatastore object the disk lies on are
 * filled in afterwards. All of them stay null until set.
 */
package com.ibm.storage.vmcli.data;

/**
 * A disk of a VM backup (row of vm_backup_disks) with the datastore it lies on.
 */
public class VMDisks {

	private long vmBackupId;

	/**
	 * With vmBackupId identifies the disk; it has no setter, so it cannot change after
	 * construction.
	 */
	private int diskKey;

	/**
	 * A reference to the datastore object, so its generated id can be read after that datastore
	 * has been stored.
	 */
	private VMDatastore vmDatastore;

	private String diskLabel;

	private String diskSize;

	private String parentDiskFile;

	public VMDisks(long vmBackupId, int diskKey) {
		this.vmBackupId = vmBackupId;
		this.diskKey = diskKey;
	}

	public long getVmBackupId() {
		return vmBackupId;
	}

	/**
	 * Lets the disk follow its VM backup once that backup's generated id is known.
	 */
	public void setVmBackupId(long vmBackupId) {
		this.vmBackupId = vmBackupId;
	}

	public VMDatastore getVmDatastore() {
		return vmDatastore;
	}

	public void setVmDatastore(VMDatastore vmDatastore) {
		this.vmDatastore = vmDatastore;
	}

	public int getDiskKey() {
		return diskKey;
	}

	public String getDiskLabel() {
		return diskLabel;
	}

	public void setDiskLabel(String diskLabel) {
		this.diskLabel = diskLabel;
	}

	/**
	 * @return the size as the backend reports it, e.g. "16 GB"
	 */
	public String getDiskSize() {
		return diskSize;
	}

	public void setDiskSize(String diskSize) {
		this.diskSize = diskSize;
	}

	public String getParentDiskFile() {
		return parentDiskFile;
	}

	public void setParentDiskFile(String parentDiskFile) {
		this.parentDiskFile = parentDiskFile;
	}
}
