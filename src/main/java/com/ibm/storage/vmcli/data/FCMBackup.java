/*
 * Holds one backup parsed from the backend's inquire_detail output, filled through setters as each
 * parameter is read. Only the id and the mount state can be read back. setMountState turns the raw
 * USABILITY_STATES text into one MOUNT_STATES value. The byte counters are kept as the backend's
 * text.
 */
package com.ibm.storage.vmcli.data;

/**
 * An FCM backup as reported by the backend's inquire_detail (#PARAM BACKUP_ID=..., STATUS=...,
 * USABILITY_STATES=...).
 */
public class FCMBackup {

	/**
	 * Mount state of a backup, read from the backend's USABILITY_STATES text.
	 */
	public enum MOUNT_STATES {
		MOUNTED, MOUNTING, UNMOUNTING, MOUNTABLE, NOT_MOUNTABLE
	}

	private String backupId;

	private String status;

	private String targetSet;

	/**
	 * The default makes a backup whose USABILITY_STATES was never parsed count as not mountable.
	 */
	private MOUNT_STATES mountState = MOUNT_STATES.NOT_MOUNTABLE;

	private String bytesTransfered;

	private String bytesTotal;

	private String bytesToBeProcessed;

	public FCMBackup() {}

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTargetSet(String targetSet) {
		this.targetSet = targetSet;
	}

	/**
	 * @return the mount state, NOT_MOUNTABLE until a state was set
	 */
	public MOUNT_STATES getMountState() {
		return mountState;
	}

	/**
	 * Takes the backend's text, a state or a list of states separated by commas or blanks (e.g.
	 * "MOUNTABLE" or "REMOTE,MOUNTED"). UNMOUNTING, MOUNTING, MOUNTED, MOUNTABLE are looked for in
	 * this order; none of them gives NOT_MOUNTABLE.
	 */
	public void setMountState(String text) {
		// Resetting first means a second call with text that names no known state gives
		// NOT_MOUNTABLE, not the previous state.
		mountState = MOUNT_STATES.NOT_MOUNTABLE;
		if (text == null) {
			return;
		}
		// Upper-casing lets lower-case text match. Commas become blanks and blanks pad both ends,
		// so every state stands between blanks. For example, "remote,mounted" becomes " REMOTE
		// MOUNTED ", which contains " MOUNTED " but not " MOUNTABLE ". " NOT_MOUNTABLE " never
		// matches " MOUNTABLE ", because the underscore sits where the blank would be. Other
		// separators, such as tabs, are not split.
		String states = " " + text.toUpperCase().replace(',', ' ') + " ";
		// The first state found in this order wins, so the in-progress states beat MOUNTED and
		// MOUNTABLE. "MOUNTED,UNMOUNTING" gives UNMOUNTING, and "MOUNTABLE MOUNTED" gives MOUNTED.
		for (MOUNT_STATES s : new MOUNT_STATES[] { MOUNT_STATES.UNMOUNTING, MOUNT_STATES.MOUNTING,
				MOUNT_STATES.MOUNTED, MOUNT_STATES.MOUNTABLE }) {
			if (states.contains(" " + s.name() + " ")) {
				mountState = s;
				return;
			}
		}
	}

	public void setBytesTransfered(String bytesTransfered) {
		this.bytesTransfered = bytesTransfered;
	}

	public void setBytestTotal(String bytesTotal) {
		this.bytesTotal = bytesTotal;
	}

	public void setBytestToBeProcessed(String bytesToBeProcessed) {
		this.bytesToBeProcessed = bytesToBeProcessed;
	}
}
