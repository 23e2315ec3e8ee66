/*
 * Holds constants shared across vmcli: function allow-lists, task type names and attached states.
 */
package com.ibm.storage.vmcli.constants;

/**
 * General constants of vmcli.
 */
public final class VmcliConstants {

	private VmcliConstants() {
	}

	/**
	 * Functions still allowed while the FCM backend is down-level (served by TSM).
	 */
	public static final String[] functionsToAllowTSM = { "backup", "inquire", "inquire_detail", "delete", "abort" };

	/**
	 * Functions still allowed while the TSM backend is down-level (served by FCM).
	 */
	public static final String[] functionsToAllowFCM = { "backup", "inquire", "inquire_detail", "delete", "abort", "attach",
			"detach" };

	/**
	 * Task type names inquire accepts and lists (lower case).
	 */
	public static final String[] validTaskTypeNames = { "backup", "restore", "delete", "attach", "detach", "instant_restore" };

	/**
	 * Attached state of a VM backup, stored by name in vm_backup.attachedstate.
	 */
	public enum ATTACHED_STATES {
		/**
		 * Rows hold the constant's name, so renaming a constant changes which stored rows match
		 * it.
		 */
		ATTACHED, ATTACHABLE, UNAVAILABLE
	}
}
