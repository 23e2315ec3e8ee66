/*
 * Looks up and stores task types in vmcli.task_types through the connection held by DerbyDao. Both
 * lookups append a WHERE clause to the shared SELECT prefix and hand it, with one or two
 * parameters, to find. find maps at most the first row to a TaskType or returns null. The insert
 * asks the driver for the generated key and returns a new TaskType built from it. Every
 * SQLException is wrapped in a VmcliDBException, so callers only handle that one type.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.data.TaskType;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads and writes rows of vmcli.task_types: a task's function name (backup, attach, ...) together
 * with the target vendor it runs against. The pair is unique (TASK_TYPE_UK).
 */
public class DerbyTaskTypeDao extends DerbyDao implements ITaskTypeDao {

	/**
	 * The column order fixes the indexes find reads: 1 is the id, 2 the name, 3 the target vendor.
	 * The trailing blank lets a WHERE clause be appended directly.
	 */
	private static final String SELECT = "SELECT task_type_id, task_type_name, target_vendor FROM vmcli.task_types ";

	public DerbyTaskTypeDao(final Connection con) {
		super(con);
	}

	/**
	 * @return the task type of that id, <code>null</code> if there is none.
	 */
	@Override
	public TaskType findTaskType(final long id) throws VmcliDBException {
		mLog.debug("find TaskType by ID: " + id);
		// The second parameter is null, so find binds only the id.
		return find(SELECT + "WHERE task_type_id=?", id, null);
	}

	/**
	 * @return the task type of that name and target vendor (a <code>null</code> vendor matches a
	 *         stored NULL), <code>null</code> if there is none.
	 */
	@Override
	public TaskType findTaskType(final String name, final String targetVendor) throws VmcliDBException {
		mLog.debug("find TaskType by name: " + name + " and target vendor: " + targetVendor);
		// A null vendor needs IS NULL, because in SQL target_vendor=? with a NULL parameter is
		// never true and would match no row. The null is then not passed as a second parameter, so
		// only the name is bound.
		if (targetVendor == null) {
			return find(SELECT + "WHERE task_type_name=? AND target_vendor IS NULL", name, null);
		}
		return find(SELECT + "WHERE task_type_name=? AND target_vendor=?", name, targetVendor);
	}

	/**
	 * @return a new TaskType carrying the generated id.
	 */
	@Override
	public TaskType insertTaskType(final TaskType tt) throws VmcliDBException {
		mLog.debug("inserting TaskType: " + tt.getName() + ", " + tt.getTargetVendor());
		try {
			PreparedStatement ps = con.prepareStatement(
					"INSERT INTO vmcli.task_types (task_type_name, target_vendor) VALUES (?,?)", Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, tt.getName());
			ps.setString(2, tt.getTargetVendor());
			// The id comes from executeInsert on a statement prepared with RETURN_GENERATED_KEYS.
			// Name and vendor are copied from the argument, and the argument itself keeps its old
			// id.
			return new TaskType(executeInsert(ps), tt.getName(), tt.getTargetVendor());
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	}

	/**
	 * p2 == null means the query has a single placeholder, so a second value is bound only when it
	 * is non-null. This is why the IS NULL variant passes null rather than binding a null vendor.
	 * Only the first row is read, and null is returned when there is none.
	 */
	private TaskType find(final String sql, final Object p1, final Object p2) throws VmcliDBException {
		TaskType tt = null;
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setObject(1, p1);
			if (p2 != null) {
				ps.setObject(2, p2);
			}
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				tt = new TaskType(rs.getLong(1), rs.getString(2), rs.getString(3));
				mLog.debug("found task type: " + tt.getId());
			}
			// Closing the statement also closes rs under JDBC rules.
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		return tt;
	}
}
