/*
 * Represents the offload_status row of one VM in one backup. The constructor fixes run id, backup
 * id and VM name, which identify the row. The instance uuid, the OFFLOAD_STATES value and the TSM
 * backup id are changed by setters as the offload progresses.
 */
package com.ibm.storage.vmcli.data;

import com.ibm.storage.vmcli.constants.OffloadConstants;

/**
 * The tape offload state of one VM of a backup (row of offload_status).
 */
public class VMState {

	private long runId;

	private String backupId;

	private String vmName;

	private String vmInstanceUuid;

	/**
	 * Null until setOffloadState is called.
	 */
	private OffloadConstants.OFFLOAD_STATES offloadState;

	/**
	 * Null until the setter stores the backup id produced by the offload.
	 */
	private String tsmBackupId;

	public VMState(long runId, String backupId, String vmName) {
		this.runId = runId;
		this.backupId = backupId;
		this.vmName = vmName;
	}

	public long getRunId() {
		return runId;
	}

	public String getBackupId() {
		return backupId;
	}

	public String getVmName() {
		return vmName;
	}

	public String getVmInstanceUuid() {
		return vmInstanceUuid;
	}

	public void setVmInstanceUuid(String vmInstanceUuid) {
		this.vmInstanceUuid = vmInstanceUuid;
	}

	public OffloadConstants.OFFLOAD_STATES getOffloadState() {
		return offloadState;
	}

	public void setOffloadState(OffloadConstants.OFFLOAD_STATES offloadState) {
		this.offloadState = offloadState;
	}

	public String getTsmBackupId() {
		return tsmBackupId;
	}

	public void setTsmBackupId(String tsmBackupId) {
		this.tsmBackupId = tsmBackupId;
	}
}
