/*
 * Holds the offload states of FCM backups.
 */
package com.ibm.storage.vmcli.constants;

/**
 * Constants of the offload (tape backup) of FCM backups.
 */
public final class OffloadConstants {

	private OffloadConstants() {
	}

	/**
	 * Offload state of a VM, stored by name in offload_status.offload_state.
	 */
	public enum OFFLOAD_STATES {
		/**
		 * Rows hold the constant's name, so renaming or removing a constant changes which stored
		 * rows match it.
		 */
		NONE, TAPE_BACKUP_PENDING, TAPE_BACKUP_COMPLETE, TAPE_BACKUP_FAILED
	}
}
