/*
 * Immutable task type, an id with a function name and the target vendor it applies to. The vendor
 * may be null, which DerbyTaskTypeDao matches against a stored NULL.
 */
package com.ibm.storage.vmcli.data;

/**
 * A task type: a function name (backup, attach, delete, ...) for one target vendor (FCM or TSM).
 */
public class TaskType {

	private long id;

	private String name;

	private String targetVendor;

	public TaskType(long id, String name, String targetVendor) {
		this.id = id;
		this.name = name;
		this.targetVendor = targetVendor;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTargetVendor() {
		return targetVendor;
	}
}
