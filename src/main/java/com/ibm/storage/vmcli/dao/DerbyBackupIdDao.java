/*
 * Maps rows of vmcli.backup_ids to BackupId objects and back, over the connection held by
 * DerbyDao. The two lookups share find, which binds one parameter and collects every (run_id,
 * backup_id) row. Insert and delete share execute, which always binds run id first and backup id
 * second, so every SQL string passed to it must place its placeholders in that order. Any
 * SQLException is rethrown as VmcliDBException.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.data.BackupId;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads and writes rows of vmcli.backup_ids: the backup ids a run produced or was correlated with.
 * One backup id may belong to several runs.
 */
public class DerbyBackupIdDao extends DerbyDao implements IBackupIdDao {

	public DerbyBackupIdDao(final Connection con) {
		super(con);
	}

	/**
	 * @return the backup ids of a run, an empty List if it has none.
	 */
	@Override
	public List<BackupId> findBackupIds(final long runId) throws VmcliDBException {
		mLog.debug("find BackupIds by run ID: " + runId);
		// The long runId is boxed and bound through setObject in find.
		return find("SELECT run_id, backup_id FROM vmcli.backup_ids WHERE run_id=?", runId);
	}

	/**
	 * @return one entry per run that carries the backup id, an empty List if none does.
	 */
	public List<BackupId> findBackupIds(final String backupId) throws VmcliDBException {
		mLog.debug("find BackupIds by backup ID: " + backupId);
		return find("SELECT run_id, backup_id FROM vmcli.backup_ids WHERE backup_id=?", backupId);
	}

	@Override
	public BackupId insertBackupId(final BackupId b) throws VmcliDBException {
		mLog.debug("insert BackupId " + b.getBackupId() + " for run " + b.getRunId());
		// Returns b unchanged because the table has no generated key, so nothing is read back.
		execute("INSERT INTO vmcli.backup_ids (run_id, backup_id) VALUES (?,?)", b);
		return b;
	}

	/**
	 * Deletes the entry of this backup id for this run; a missing entry is no error.
	 */
	@Override
	public void deleteBackupId(final BackupId b) throws VmcliDBException {
		mLog.debug("delete BackupId " + b.getBackupId() + " of run " + b.getRunId());
		// Both columns are matched, so the same backup id stays recorded for every other run that
		// carries it.
		execute("DELETE FROM vmcli.backup_ids WHERE run_id=? AND backup_id=?", b);
	}

	/**
	 * Runs the statement with the run id and the backup id of b as its two parameters.
	 */
	private void execute(final String sql, final BackupId b) throws VmcliDBException {
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			// The binding order is fixed here, and both the INSERT column list and the DELETE
			// WHERE clause put run_id before backup_id to match it.
			ps.setLong(1, b.getRunId());
			ps.setString(2, b.getBackupId());
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	}

	private List<BackupId> find(final String sql, final Object param) throws VmcliDBException {
		List<BackupId> results = new LinkedList<BackupId>();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			// Binding with setObject lets one helper serve both the Long run id lookup and the
			// String backup id lookup.
			ps.setObject(1, param);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// Column 1 is run_id and column 2 is backup_id, the order in which both SELECTs
				// list them.
				results.add(new BackupId(rs.getLong(1), rs.getString(2)));
			}
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		mLog.debug("found #backupIds: " + results.size());
		return results;
	}
}
