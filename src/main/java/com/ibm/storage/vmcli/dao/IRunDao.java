/*
 * Declares storage and queries for the runs of tasks. Callers can fetch runs by id, by task in
 * different running states or date ranges, or by backup id with an optional target vendor. They
 * can also insert, update and delete runs, read the largest bid, and turn all running runs to
 * failed in one call.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.data.Run;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.util.Date;
import java.util.List;

/**
 * Access to the runs of the tasks.
 */
public interface IRunDao {

	/**
	 * The run date a date range filters by.
	 */
	enum QueryDateBy {
		/**
		 * Chooses which of a run's two dates the fromDate/toDate range of findNotRunningRuns is
		 * applied to.
		 */
		TASK_START, TASK_END
	}

	boolean deleteRun(long id) throws VmcliDBException;

	Run findRun(long id) throws VmcliDBException;

	List<Run> findRuns(Task t) throws VmcliDBException;

	List<Run> findRunningRuns(Task t) throws VmcliDBException;

	List<Run> findLatestRuns(Task t) throws VmcliDBException;

	/**
	 * queryDateBy picks whether fromDate and toDate apply to the run's start date or its end date.
	 */
	List<Run> findNotRunningRuns(Task t, Date fromDate, Date toDate, QueryDateBy queryDateBy) throws VmcliDBException;

	List<Run> getAllRuns() throws VmcliDBException;

	/**
	 * @return the stored run with its generated id.
	 */
	Run insertRun(Run r) throws VmcliDBException;

	/**
	 * The boolean result reports whether a row was changed.
	 */
	boolean updateRun(Run r) throws VmcliDBException;

	/**
	 * Writes only the status-related part of r, unlike updateRun.
	 */
	boolean updateRunStatus(Run r) throws VmcliDBException;

	/**
	 * @return the runs carrying the backup id.
	 */
	List<Run> findRuns(String backupId) throws VmcliDBException;

	long getMaxBID() throws VmcliDBException;

	/**
	 * @return the runs carrying the backup id with the target vendor (null: any).
	 */
	List<Run> findRuns(String backupId, String backupType) throws VmcliDBException;

	/**
	 * Returns whether any run was changed.
	 */
	boolean updateRunningsToFailed() throws VmcliDBException;
}
