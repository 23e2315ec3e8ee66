/*
 * Declares access to the tagged output lines stored for runs. Callers can list the details of one
 * run, group the details of all runs of a backup by VM, and insert a new detail.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.data.Run;
import com.ibm.storage.vmcli.data.RunDetail;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.util.HashMap;
import java.util.List;

/**
 * Access to the tagged output lines of the runs.
 */
public interface IRunDetailDao {

	/**
	 * The details of one run, each with its tag type id and value.
	 */
	List<RunDetail> findRunDetails(Run run) throws VmcliDBException;

	/**
	 * @return the CHILD details of the runs carrying the backup id, by their PARENT "vmuuid:..." value.
	 */
	HashMap<String, List<RunDetail>> findVMRunDetailsByBackupId(String backupId) throws VmcliDBException;

	/**
	 * @return the stored detail with its generated id.
	 */
	RunDetail insertRunDetail(RunDetail rd) throws VmcliDBException;
}
