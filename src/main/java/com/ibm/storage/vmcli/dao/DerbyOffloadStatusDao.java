/*
 * Stores and reads VMState rows of vmcli.offload_status, each identified by backup id and VM name.
 * Reads go through find, which binds exactly two string parameters and turns each row into a
 * VMState, mapping the stored offload_state text back to an OFFLOAD_STATES constant by name.
 * Writes store the constant's toString, and updates go through execute, which binds any number of
 * strings in order. An UPDATE that matches no row changes nothing and reports nothing, so a VM's
 * row must be inserted before updateOffloadState can affect it.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.constants.OffloadConstants;
import com.ibm.storage.vmcli.constants.OffloadConstants.OFFLOAD_STATES;
import com.ibm.storage.vmcli.data.VMState;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads and writes rows of vmcli.offload_status: the tape offload state of each VM of a backup,
 * keyed by backup id and VM name.
 */
public class DerbyOffloadStatusDao extends DerbyDao implements IOffloadStatusDao {

	/**
	 * The string ends with a space so a WHERE clause can be appended directly.
	 */
	private static final String SELECT = "SELECT run_id, backup_id, vmname, vminstanceuuid, offload_state, tsm_backup_id "
			+ "FROM vmcli.offload_status ";

	public DerbyOffloadStatusDao(final Connection con) {
		super(con);
	}

	/**
	 * @return the state of the VM in the backup, <code>null</code> if none is stored.
	 */
	@Override
	public VMState findOffloadState(final String backupId, final String vmName) throws VmcliDBException {
		mLog.debug("find offload state for backupId=" + backupId + " and vmname=" + vmName);
		List<VMState> states = find(SELECT + "WHERE backup_id=? AND vmname=?", backupId, vmName);
		// Only the first row is returned. The table has no key on backup_id and vmname, so any
		// further matching rows are ignored here.
		return states.isEmpty() ? null : states.get(0);
	}

	/**
	 * Same as findOffloadState.
	 */
	@Override
	public VMState findOffloadStateByVMname(final String backupId, final String vmName) throws VmcliDBException {
		return findOffloadState(backupId, vmName);
	}

	/**
	 * @return the states of the backup's VMs in the given offload state, an empty List if none is.
	 */
	@Override
	public List<VMState> findOffloadStatesByStatus(final String backupId, final OFFLOAD_STATES state)
			throws VmcliDBException {
		mLog.debug("find offload states for backupId=" + backupId + " in state " + state);
		// The state is matched by the enum's toString, the same form that insert and update write.
		return find(SELECT + "WHERE backup_id=? AND offload_state=?", backupId, state.toString());
	}

	@Override
	public void insertOffloadState(final VMState s) throws VmcliDBException {
		mLog.debug("insert offload state for backupId=" + s.getBackupId() + " and vmname=" + s.getVmName());
		try {
			PreparedStatement ps = con.prepareStatement("INSERT INTO vmcli.offload_status (run_id, backup_id, vmname, "
					+ "vminstanceuuid, offload_state, tsm_backup_id) VALUES (?,?,?,?,?,?)");
			ps.setLong(1, s.getRunId());
			ps.setString(2, s.getBackupId());
			ps.setString(3, s.getVmName());
			ps.setString(4, s.getVmInstanceUuid());
			// A null state is stored as SQL NULL, and find leaves the state unset when it reads
			// such a row back.
			ps.setString(5, s.getOffloadState() == null ? null : s.getOffloadState().toString());
			ps.setString(6, s.getTsmBackupId());
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	}

	/**
	 * Writes instance uuid, offload state and TSM backup id of the VM's row.
	 */
	@Override
	public void updateOffloadState(final VMState s) throws VmcliDBException {
		mLog.debug("update offload state for backupId=" + s.getBackupId() + " and vmname=" + s.getVmName() + " to "
				+ s.getOffloadState());
		// run_id, backup_id and vmname are not changed, and every row with that backup id and VM
		// name gets the new values.
		execute("UPDATE vmcli.offload_status SET vminstanceuuid=?, offload_state=?, tsm_backup_id=? "
				+ "WHERE backup_id=? AND vmname=?", s.getVmInstanceUuid(),
				s.getOffloadState() == null ? null : s.getOffloadState().toString(), s.getTsmBackupId(),
				s.getBackupId(), s.getVmName());
	}

	/**
	 * Sets every VM of the backup still pending to failed.
	 */
	@Override
	public void updatePendingsToFailed(final String backupId) throws VmcliDBException {
		mLog.debug("update pending offload states of backupId=" + backupId + " to failed");
		// The parameters are, in order, the new state, the backup id and the state to replace.
		execute("UPDATE vmcli.offload_status SET offload_state=? WHERE backup_id=? AND offload_state=?",
				OffloadConstants.OFFLOAD_STATES.TAPE_BACKUP_FAILED.toString(), backupId,
				OffloadConstants.OFFLOAD_STATES.TAPE_BACKUP_PENDING.toString());
	}

	private void execute(final String sql, final String... params) throws VmcliDBException {
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				// Parameters are bound by 1-based position, in the order the caller gives them.
				ps.setString(i + 1, params[i]);
			}
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	}

	private List<VMState> find(final String sql, final String p1, final String p2) throws VmcliDBException {
		List<VMState> results = new LinkedList<VMState>();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, p1);
			ps.setString(2, p2);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// The first three columns of SELECT (run id, backup id and VM name) go to the
				// constructor; the other three are set one by one.
				VMState s = new VMState(rs.getLong(1), rs.getString(2), rs.getString(3));
				s.setVmInstanceUuid(rs.getString(4));
				if (rs.getString(5) != null) {
					// valueOf needs the exact constant name, and a text that matches no constant
					// throws IllegalArgumentException, which the SQLException catch does not wrap.
					s.setOffloadState(OffloadConstants.OFFLOAD_STATES.valueOf(rs.getString(5)));
				}
				s.setTsmBackupId(rs.getString(6));
				results.add(s);
			}
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		return results;
	}
}
