/*
 * Immutable report row that joins a backup id and its creation date to the URL and name of one
 * datastore in it. All four values are fixed by the constructor.
 */
package com.ibm.storage.vmcli.data;

import java.util.Date;

/**
 * A datastore contained in a backup, as listed by inquire.
 */
public class DatastoreBackup {

	private String backupId;

	private Date backupCreateDate;

	/**
	 * The URL identifies the datastore, and the name is its display label.
	 */
	private String datastoreUrl;

	private String datastoreName;

	public DatastoreBackup(String backupId, Date backupCreateDate, String datastoreUrl, String datastoreName) {
		this.backupId = backupId;
		this.backupCreateDate = backupCreateDate;
		this.datastoreUrl = datastoreUrl;
		this.datastoreName = datastoreName;
	}

	public String getBackupId() {
		return backupId;
	}

	public Date getBackupCreateDate() {
		return backupCreateDate;
	}

	public String getDatastoreUrl() {
		return datastoreUrl;
	}

	public String getDatastoreName() {
		return datastoreName;
	}
}
