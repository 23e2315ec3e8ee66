/*
 * Lists the releases a function can require, each with a comparable integer value.
 */
package com.ibm.storage.vmcli.constants;

/**
 * Releases a function can require; getVal() is compared with Release.VERSION_CHECK.
 */
public enum ReleaseVersion {
	V8_1_26_0(80126);

	private final int val;

	ReleaseVersion(int val) {
		this.val = val;
	}

	public int getVal() {
		return val;
	}
}
