/*
 * Text tags that vmcli matches in backend output and writes in its own inquire output, grouped by
 * the output tag they belong to.
 */
package com.ibm.storage.vmcli.constants;

/**
 * Tags of the backends' output and of vmcli's own inquire output. "#PARAM" values are
 * "NAME=value"; "#CHILD" and "#PARENT" values are "name:value".
 */
public final class BackupConstants {

	private BackupConstants() {
	}

	// #PARAM values
	public static final String PARAM_DATACENTER_TAG = "DATACENTER=";
	public static final String PARAM_QUERYTYPE_TAG = "QUERYTYPE=";
	public static final String PARAM_VMNAME_TAG = "VMNAME=";
	/** 16 characters, followed by '=' and VM_INSTANCE_UUID_TAG. */
	public static final String PARAM_INVALIDATEOBJECT = "INVALIDATEOBJECT";

	// #PARAM names of the FCM inquire_detail output
	public static final String STATUS = "STATUS";
	public static final String TARGET_SET = "TARGET_SET";
	public static final String USABILITY_STATES = "USABILITY_STATES";
	public static final String BYTES_TRANSFERED = "BYTES_TRANSFERED";
	public static final String BYTES_TOTAL = "BYTES_TOTAL";
	public static final String BYTES_TO_BE_PROCESSED = "BYTES_TO_BE_PROCESSED";

	// #PHASE values
	public static final String PHASE_PARTITION_TAG = "PARTITION";
	public static final String PHASE_PREPARE_TAG = "PREPARE";

	// #CHILD and #PARENT values
	public static final String DATACENTER_TAG = "datacenter:";
	/**
	 * The same text as DATACENTER_TAG, so a line matching one matches the other.
	 */
	public static final String DATACENTER_TAG_FCM = "datacenter:";
	/** 15 characters. */
	public static final String VM_INSTANCE_UUID_TAG = "vminstanceuuid:";
	public static final String VM_NAME_TAG = "vmname:";
	public static final String VMUUID_TAG = "vmuuid:";
	public static final String ESX_HOSTNAME_TAG = "esxhost:";
	public static final String TEMPLATE_TAG = "template:";
	/**
	 * Has the same "name:" form as the tags around it, despite the missing suffix in its name.
	 */
	public static final String VM_SIZE = "vmsize:";
	public static final String BACKUPID_TAG = "backupid:";
	public static final String BACKUPDATE_TAG = "backupdate:";
	public static final String DEVICECLASS_TAG = "deviceclass:";
	public static final String TASK_ID_TAG = "taskid:";
	public static final String TASK_NAME_TAG = "taskname:";
	public static final String RUN_STATUS_TAG = "runstatus:";
	public static final String STARTTIME_TAG = "starttime:";
	public static final String ENDTIME_TAG = "endtime:";
	public static final String ATTACHED_STATE_TAG = "attachedstate:";
	public static final String ATTACHED_TO_TAG = "attachedto:";
	public static final String DATASTORE_URL_TAG = "datastoreurl:";
	public static final String DATASTORE_NAME_TAG = "datastorename:";
	public static final String DISKKEY_TAG = "diskkey:";
	public static final String DISKLABEL_TAG = "disklabel:";
	public static final String DISKSIZE_TAG = "disksize:";
	public static final String PARENTDISKFILE_TAG = "parentdiskfile:";
}
