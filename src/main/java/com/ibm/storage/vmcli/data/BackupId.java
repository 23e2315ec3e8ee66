/*
 * Immutable pairing of a run id with one backup id string for that run, set once in the
 * constructor.
 */
package com.ibm.storage.vmcli.data;

/**
 * A backup id the backend reported for a run.
 */
public class BackupId {

	private long runId;

	private String backupId;

	public BackupId(long runId, String backupId) {
		this.runId = runId;
		this.backupId = backupId;
	}

	public long getRunId() {
		return runId;
	}

	public String getBackupId() {
		return backupId;
	}
}
