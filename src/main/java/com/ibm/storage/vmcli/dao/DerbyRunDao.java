package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.constants.DAOConstants;
import com.ibm.storage.vmcli.data.BackupId;
import com.ibm.storage.vmcli.data.Run;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads and writes rows of vmcli.runs. Every SELECT lists the same eleven columns in the same
 * order, because each Run is built from them by position; changing one list means changing all of
 * them and every constructor call.
 */
public class DerbyRunDao extends DerbyDao implements IRunDao {

	/**
	 * Column names spliced into the date filters of findNotRunningRuns.
	 */
	private static final String RUN_START_DATE = "run_start_date";
	private static final String RUN_END_DATE = "run_end_date";

	/**
	 * @param con
	 *            a JDBC connection to a Derby VMCLI DB.
	 */
	public DerbyRunDao(final Connection con) {
		super(con);
	}

	/**
	 * Delete a run by ID.
	 * 
	 * @param id
	 *            id of the run to be deleted.
	 * @return the value returned by PreparedStatement#execute().
	 * @throws VmcliDBException
	 */
	@Override
	public boolean deleteRun(final long id) throws VmcliDBException {
		mLog.debug("delete Run by ID: " + id);
		boolean test = false;

		// For a DELETE, execute() returns false because no result set is produced, so the return
		// value does not show whether a row was removed; an unknown id is not an error.
		String sql = "DELETE FROM vmcli.runs"
				+ " WHERE run_id=?";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, id);
			test = ps.execute();
			mLog.debug("deleted run with id: " + id);

		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}

		return test;
	}

	/**
	 * Find a run by ID.
	 * 
	 * @param id
	 *            run ID to search for.
	 * @return the Run specified by the id, <code>null</code> if unavailable.
	 * @throws VmcliDBException
	 */
	@Override
	public Run findRun(final long id) throws VmcliDBException {
		mLog.debug("find Run by ID: " + id);
		Run r = null;

		String sql = "SELECT run_id, task_id, run_start_date, run_due_date, run_end_date, "
				+ "status, phase_count, bid, chain_number, delete_date, target_vendor "
				+ "FROM "
				+ "vmcli.runs " + "WHERE run_id=?";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, id);
			ResultSet rs = ps.executeQuery();
			// Only the first row is read; null is returned when nothing matches.
			if (rs.next()) {
				r = new Run(rs.getLong(1), rs.getLong(2), rs.getTimestamp(3),
						rs.getTimestamp(4), rs.getTimestamp(5),
						rs.getString(6), rs.getInt(7), rs.getLong(8),
						rs.getInt(9), rs.getTimestamp(10), rs.getString(11));
			}
			if (r != null) {
				mLog.debug("found run: " + r.toString());
				load(r);
			}

		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}

		return r;
	}

	/**
	 * Find a run by ID and target vendor.
	 * 
	 * @param id
	 *            run ID to search for.
	 * @param backupType
	 *            target vendor the run must have.
	 * @return the Run specified by the id, <code>null</code> if unavailable.
	 * @throws VmcliDBException
	 */
	private Run findRun(final long id, final String backupType) throws VmcliDBException {
		mLog.debug("find Run by ID: " + id + "and backuptype: "+backupType);
		Run r = null;

		// Also yields null when the run exists but has a different target vendor.
		String sql = "SELECT run_id, task_id, run_start_date, run_due_date, run_end_date, "
				+ "status, phase_count, bid, chain_number, delete_date, target_vendor "
				+ "FROM "
				+ "vmcli.runs " + "WHERE run_id=? and target_vendor=?";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, id);
			ps.setString(2, backupType);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				r = new Run(rs.getLong(1), rs.getLong(2), rs.getTimestamp(3),
						rs.getTimestamp(4), rs.getTimestamp(5),
						rs.getString(6), rs.getInt(7), rs.getLong(8),
						rs.getInt(9), rs.getTimestamp(10), rs.getString(11));
			}
			if (r != null) {
				mLog.debug("found run: " + r.toString());
				load(r);
			}

		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}

		return r;
	}

	/**
	 * Find runs by Task.
	 * 
	 * @param t
	 *            Task to search for.
	 * @return List of existing runs for the given task. Returns an empty List
	 *         in case none where found.
	 * @throws VmcliDBException
	 */
	@Override
	public List<Run> findRuns(final Task t) throws VmcliDBException {
		// t must not be null; it is dereferenced here before any query runs.
		mLog.debug("find Runs by Task:: " + t.toString());
		List<Run> results = new LinkedList<Run>();

		String sql = "SELECT run_id, task_id, run_start_date, run_due_date, run_end_date, "
				+ "status, phase_count, bid, chain_number, delete_date, target_vendor "
				+ "FROM "
				+ "vmcli.runs " + "WHERE task_id=?";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, t.getId());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Run r = new Run(rs.getLong(1), rs.getLong(2),
						rs.getTimestamp(3), rs.getTimestamp(4),
						rs.getTimestamp(5), rs.getString(6), rs.getInt(7),
						rs.getLong(8), rs.getInt(9), rs.getTimestamp(10),
						rs.getString(11));
				results.add(load(r));
			}
			mLog.debug("found #runs: " + results.size());

		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}

		return results;
	}

	/**
	 * Find runs (with state running) by Task.
	 * 
	 * @param t
	 *            Task to search for.
	 * @return List of existing runs (state=='running') for the given task.
	 *         Returns an empty List in case none where found.
	 * @throws VmcliDBException
	 */
	@Override
	public List<Run> findRunningRuns(final Task t) throws VmcliDBException {
		mLog.debug("find running Runs by Task:: " + t.toString());
		List<Run> results = new LinkedList<Run>();

		String sql = "SELECT run_id, task_id, run_start_date, run_due_date, run_end_date, "
				+ "status, phase_count, bid, chain_number, delete_date, target_vendor "
				+ "FROM "
				+ "vmcli"
				+ ".runs "
				+ "WHERE task_id=? and status=?";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, t.getId());
			// Status is matched as the literal "running", the same text updateRunningsToFailed
			// looks for.
			ps.setString(2, "running");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Run r = new Run(rs.getLong(1), rs.getLong(2),
						rs.getTimestamp(3), rs.getTimestamp(4),
						rs.getTimestamp(5), rs.getString(6), rs.getInt(7),
						rs.getLong(8), rs.getInt(9), rs.getTimestamp(10),
						rs.getString(11));
				results.add(load(r));
			}
			mLog.debug("found #runs: " + results.size());

		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}

		return results;
	}

	/**
	 * Find the latest not deleted run (by start date) of a Task.
	 */
	@Override
	public List<Run> findLatestRuns(final Task t) throws VmcliDBException {
		mLog.debug("find Latest Runs by Task:: " + t.toString());
		List<Run> results = new LinkedList<Run>();

		String sql = "SELECT run_id, task_id, run_start_date, run_due_date, run_end_date, "
				+ "status, phase_count, bid, chain_number, delete_date, target_vendor "
				+ "FROM "
				+ "vmcli"
				+ ".runs "
				+ "WHERE delete_date is null and task_id=? order by RUN_START_DATE DESC fetch first row only";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, t.getId());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Run r = new Run(rs.getLong(1), rs.getLong(2),
						rs.getTimestamp(3), rs.getTimestamp(4),
						rs.getTimestamp(5), rs.getString(6), rs.getInt(7),
						rs.getLong(8), rs.getInt(9), rs.getTimestamp(10),
						rs.getString(11));
				results.add(load(r));
			}
			mLog.debug("found #runs: " + results.size());

		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}

		return results;
	}

	/**
	 * Find runs (with state NOT running) by Task.
	 * 
	 * @param t
	 *            Task to search for.
	 * @return List of existing runs (state!='running') for the given task.
	 *         Returns an empty List in case none where found.
	 * @throws VmcliDBException
	 */
	@Override
	public List<Run> findNotRunningRuns(final Task t, final Date fromDate,
			final Date toDate, final QueryDateBy queryDateBy) throws VmcliDBException {
		mLog.debug("find not running Runs by Task:: " + t.toString());

		List<Run> results = new LinkedList<Run>();
		String sql = "SELECT run_id, task_id, run_start_date, run_due_date, run_end_date, "
				+ "status, phase_count, bid, chain_number, delete_date, target_vendor "
				+ "FROM "
				+ "vmcli"
				+ ".runs "
				+ "WHERE task_id=? and NOT status=?";

		// Date filtering and ordering apply only when fromDate is set; a toDate without fromDate
		// is ignored and rows come back unordered. queryDateBy must be non-null here, since
		// switching on null throws NullPointerException.
		if (fromDate != null) {
			switch (queryDateBy) {
			case TASK_END:
				mLog.debug("Filtering runs (according to end-time) from: "
						+ fromDate.toString());
				// Rows with a null end date never satisfy this comparison, so runs without an end
				// date drop out of end-time queries.
				sql += " and " + RUN_END_DATE + ">=?";
				if (toDate != null) {
					mLog.debug("Filtering runs (according to end-time) to: "
							+ toDate.toString());
					sql += " and " + RUN_END_DATE + "<=?";
				}
				sql += " order by " + RUN_END_DATE + " asc";
				break;
			case TASK_START:
			// Any value other than TASK_END filters by start date.
			default:
				mLog.debug("Filtering runs (according to start-time) from: "
						+ fromDate.toString());
				sql += " and " + RUN_START_DATE + ">=?";
				if (toDate != null) {
					mLog.debug("Filtering runs (according to start-time) to: "
							+ toDate.toString());
					sql += " and " + RUN_START_DATE + "<=?";
				}
				sql += " order by " + RUN_START_DATE + " asc";
				break;
			}
		}

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, t.getId());
			ps.setString(2, "running");
			// Parameter indexes 3 and 4 follow the order in which the clauses were appended above;
			// these conditions must stay identical to the ones that built the SQL.
			if (fromDate != null) {
				ps.setTimestamp(3, new Timestamp(fromDate.getTime()));
				if (toDate != null) {
					ps.setTimestamp(4, new Timestamp(toDate.getTime()));
				}
			}
			mLog.debug("find not running Runs by query: " + sql);

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Run r = new Run(rs.getLong(1), rs.getLong(2),
						rs.getTimestamp(3), rs.getTimestamp(4),
						rs.getTimestamp(5), rs.getString(6), rs.getInt(7),
						rs.getLong(8), rs.getInt(9), rs.getTimestamp(10),
						rs.getString(11));
				results.add(load(r));
			}
			mLog.debug("found #runs: " + results.size());

		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}

		return results;
	}

	/**
	 * 
	 * Find all existing runs.
	 * 
	 * @return List of existing runs. Returns an empty List in case none where
	 *         found.
	 * @throws VmcliDBException
	 */
	@Override
	public List<Run> getAllRuns() throws VmcliDBException {
		List<Run> results = new LinkedList<Run>();

		String sql = "SELECT run_id, task_id, run_start_date, run_due_date, run_end_date, "
				+ "status, phase_count, bid, chain_number, delete_date, target_vendor "
				+ "FROM "
				+ "vmcli"
				+ ".runs ";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Run r = new Run(rs.getLong(1), rs.getLong(2),
						rs.getTimestamp(3), rs.getTimestamp(4),
						rs.getTimestamp(5), rs.getString(6), rs.getInt(7),
						rs.getLong(8), rs.getInt(9), rs.getTimestamp(10),
						rs.getString(11));
				results.add(load(r));
			}
			mLog.debug("found #runs: " + results.size());

		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}

		return results;
	}

	/**
	 * Insert a new run.
	 * 
	 * @param r
	 *            run to be stored.
	 * @return the newly created run.
	 * @throws VmcliDBException
	 */
	@Override
	public Run insertRun(final Run r) throws VmcliDBException {
		mLog.debug("inserting Run: " + r.toString());
		String sql = "INSERT INTO "
				+ "vmcli"
				+ ".runs (task_id, run_start_date, run_due_date, run_end_date, "
				+ "status, phase_count, bid, chain_number, delete_date, target_vendor) "
				+ "VALUES (?,?,?,?,?,?,?,?,?,?)";

		try (PreparedStatement ps = con.prepareStatement(sql,
					Statement.RETURN_GENERATED_KEYS)) {
			ps.setLong(1, r.getTaskId());
			// The start date is required; a null start date throws before the insert.
			ps.setTimestamp(2, new Timestamp(r.getStartDate().getTime()));
			// Nullable dates are bound as SQL NULL through setString(null) rather than as a
			// Timestamp.
			if (r.getDueDate() == null) {
				ps.setString(3, null);
			} else {
				ps.setTimestamp(3, new Timestamp(r.getDueDate().getTime()));
			}
			if (r.getEndDate() == null) {
				ps.setString(4, null);
			} else {
				ps.setTimestamp(4, new Timestamp(r.getEndDate().getTime()));
			}
			ps.setString(5, r.getStatus());
			ps.setInt(6, r.getPhaseCount());
			ps.setLong(7, r.getBid());
			ps.setInt(8, r.getChainNumber());
			if (r.getDeleteDate() == null) {
				ps.setString(9, null);
			} else {
				ps.setTimestamp(9, new Timestamp(r.getDeleteDate().getTime()));
			}
			ps.setString(10, r.getTargetVendor());

			ps.execute();
			long id = 0;
			// Exactly one generated key is expected; none or more than one is reported as an
			// error.
			ResultSet rs = ps.getGeneratedKeys();
			if (rs.next()) {
				id = rs.getLong(1);
				mLog.debug("inserted Run into DB, generated key: "
						+ rs.getLong(1));
				if (rs.next()) {
					throw new VmcliDBException(
							"Multiple entries in ResultSet object after insert operation");
				}
			} else {
				mLog.debug("inserted Run into DB, unable to get generated key");
				throw new VmcliDBException(
						"Inserted Run into DB, unable to get generated key");
			}

			// Read back so the returned Run carries the generated id and whatever the database
			// stored.
			Run rnew = findRun(id);
			mLog.debug("inserted run: " + rnew.toString());
			return rnew;
		} catch (SQLException e) {
			mLog.debug("SQLException! SQL State: " + e.getSQLState()
					+ ", vendor specific return code: " + e.getErrorCode());
			// When the SQL state equals RESULT_SET_NOT_OPEN_SQLCODE, the row is looked up among
			// the running runs of the same task by identical start date and target vendor. Only a
			// run stored with status running can be recovered this way, and the first match is
			// returned.
			if (e.getSQLState().equals(
					DAOConstants.RESULT_SET_NOT_OPEN_SQLCODE)) {
				mLog.error("Retrieving resultset from newly inserted run failed, applying alternative method");
				List<Run> runs = findRunningRuns(r.getTask());
				mLog.debug("Number of candidates (active runs for given task): "
						+ runs.size());
				for (Run run : runs) {
					if ((run.getStartDate().compareTo(r.getStartDate()) == 0)
							&& (run.getTargetVendor().equals(r.getTargetVendor()))) {
						mLog.error("Found match! Run-ID = " + run.getId());
						return run;
					}
				}
				mLog.error("Found no match! Giving up");
				throw new VmcliDBException(e);
			} else {
				throw new VmcliDBException(e);
			}
		}
	}

	/**
	 * Update an existing run.
	 * 
	 * @param r
	 *            run to update.
	 * @return the value returned by PreparedStatement#execute().
	 * @throws VmcliDBException
	 */
	@Override
	public boolean updateRun(final Run r) throws VmcliDBException {
		PreparedStatement ps = null;
		boolean test = false;
		mLog.debug("updating Run: " + r.toString());
		// All ten columns are overwritten from r, keyed by run_id; an id with no row updates
		// nothing and raises no error.
		String sql = "UPDATE "
				+ "vmcli"
				+ ".runs SET task_id=?, run_start_date=?, run_due_date=?, run_end_date=?, "
				+ "status=?, phase_count=?, bid=?, chain_number=?, delete_date=?, target_vendor=? "
				+ "WHERE run_id=?";

		try {
			ps = con.prepareStatement(sql);
			ps.setLong(1, r.getTaskId());
			ps.setTimestamp(2, new Timestamp(r.getStartDate().getTime()));
			if (r.getDueDate() == null) {
				ps.setString(3, null);
			} else {
				ps.setTimestamp(3, new Timestamp(r.getDueDate().getTime()));
			}
			if (r.getEndDate() == null) {
				ps.setString(4, null);
			} else {
				ps.setTimestamp(4, new Timestamp(r.getEndDate().getTime()));
			}
			ps.setString(5, r.getStatus());
			ps.setInt(6, r.getPhaseCount());
			ps.setLong(7, r.getBid());
			ps.setInt(8, r.getChainNumber());
			if (r.getDeleteDate() == null) {
				ps.setString(9, null);
			} else {
				ps.setTimestamp(9, new Timestamp(r.getDeleteDate().getTime()));
			}
			ps.setString(10, r.getTargetVendor());
			ps.setLong(11, r.getId());

			test = ps.execute();
			mLog.debug("updated run: " + r.toString());
			// Cleared only after execute succeeds, so a failed update leaves r marked modified.
			r.setModified(false);

		} catch (SQLException e) {
			throw new VmcliDBException(e);
		} finally {
			// A failure to close is only logged, so it never replaces the update result or the
			// original exception.
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					mLog.debug("Could not close query.");
				}
			}
		}

		return test;
	}

	/**
	 * Update only the status of an existing run.
	 * 
	 * @param r
	 *            run to update.
	 * @return the value returned by PreparedStatement#execute().
	 * @throws VmcliDBException
	 */
	@Override
	public boolean updateRunStatus(final Run r) throws VmcliDBException {

		boolean test = false;
		mLog.debug("updating Run: " + r.toString());
		// Writes only the status column; every other field of r is left as stored.
		String sql = "UPDATE " + "vmcli"
				+ ".runs SET status=? " + "WHERE run_id=?";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, r.getStatus());
			ps.setLong(2, r.getId());

			test = ps.execute();
			mLog.debug("updated run status: " + r.toString());
			r.setModified(false);

		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}

		return test;
	}

	/**
	 * Find runs by their associated backup ID.
	 * 
	 * @param backupId
	 *            backup ID to search for.
	 * @return List of existing runs for the backup ID. Returns an empty List in
	 *         case none where found.
	 * @throws VmcliDBException
	 */
	@Override
	public List<Run> findRuns(final String backupId) throws VmcliDBException {

		mLog.debug("find Runs by backup ID: " + backupId);
		List<Run> results = new LinkedList<Run>();

		DerbyBackupIdDao biDao = new DerbyBackupIdDao(con);
		List<BackupId> backupIds = biDao.findBackupIds(backupId);
		for (BackupId bi : backupIds) {
			// findRun returns null for a run id with no row, and that null is added to the list as
			// is.
			results.add(findRun(bi.getRunId()));
		}

		return results;
	}

	/**
	 * Get the HIGHEST bid over all backup runs
	 * 
	 * @return the highest bid, -1 if the query returned no row
	 * @throws VmcliDBException
	 */
	@Override
	public long getMaxBID() throws VmcliDBException {

		// MAX on an empty table still yields one row holding NULL, which getLong reads as 0, so an
		// empty table gives 0.
		long lr = -1;
		String sql = "SELECT MAX(bid) FROM " + "vmcli"
				+ ".runs";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				lr = rs.getLong(1);
			}
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		return lr;
	}

	/**
	 * Find runs by their associated backup ID and backupType
	 * 
	 * @param backupId
	 *            backup ID to search for.
	 * @param backupType
	 *            target vendor to filter by, <code>null</code> for no filter.
	 * @return List of existing runs for the backup ID. Returns an empty List in
	 *         case none where found.
	 * @throws VmcliDBException
	 */
	@Override
	public List<Run> findRuns(String backupId, String backupType)
			throws VmcliDBException {

		mLog.debug("find Runs by backup ID: " + backupId);
		List<Run> results = new LinkedList<Run>();

		DerbyBackupIdDao biDao = new DerbyBackupIdDao(con);
		List<BackupId> backupIds = biDao.findBackupIds(backupId);
		for (BackupId bi : backupIds) {
			Run run = null;
			// A null backupType skips the vendor filter; runs that are missing or belong to
			// another vendor are left out rather than added as null.
			if(backupType == null){
				run = findRun(bi.getRunId());
			} else {
				run = findRun(bi.getRunId(),backupType);
			}

			if(run!=null){
				results.add(run);
			}
		}

		return results;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.storage.vmcli.dao.IRunDao#updateRunningsToFailed()
	 */
	@Override
	public boolean updateRunningsToFailed() throws VmcliDBException {

		boolean test = false;
		mLog.debug("updating Runs in state running to failed.");
		// Rewrites every run with status running to error, across all tasks, in one statement;
		// execute() returns false for an UPDATE.
		String sql = "UPDATE " + "vmcli" + ".runs "
				+ "SET status=? WHERE status=?";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, "error");
			ps.setString(2, "running");

			test = ps.execute();

			mLog.debug("updated runs in progress to status: "
					+ "error");

		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}

		return test;
	}

	/**
	 * Sets the run's task (with its task type) and its backup ids, which the callers read from it.
	 */
	private Run load(final Run r) throws VmcliDBException {
		r.setTask(new DerbyTaskDao(con).findTask(r.getTaskId()));
		r.setBackupIds(new DerbyBackupIdDao(con).findBackupIds(r.getId()));
		return r;
	}
}
