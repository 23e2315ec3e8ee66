/*
 * Persists Task objects in vmcli.tasks and reads them back joined with their task type. All reads
 * go through find, which appends a tail to SELECT, binds at most one parameter and maps the 16
 * selected columns by position onto Task and TaskType. Insert and update share setColumns, so both
 * bind the same 13 values in the same order. After an insert, the TaskType is fetched through
 * DerbyTaskTypeDao on the same connection.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.data.TaskType;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads and writes rows of vmcli.tasks. Every task read comes with its TaskType (joined from
 * vmcli.task_types; <code>null</code> if that row is missing).
 */
public class DerbyTaskDao extends DerbyDao implements ITaskDao {

	/**
	 * The column order here fixes the indexes that find reads: columns 1 to 14 belong to the task,
	 * and 15 and 16 are the joined type name and vendor.
	 */
	private static final String SELECT = "SELECT t.task_id, t.task_type_id, t.task_date, t.cmd, t.task_name, "
			+ "t.description, t.object_list_file, t.expire_date, t.start_date, t.task_interval, t.end_date, "
			+ "t.priority, t.next_due_date, t.delete_date, tt.task_type_name, tt.target_vendor "
			+ "FROM vmcli.tasks t LEFT OUTER JOIN vmcli.task_types tt ON tt.task_type_id=t.task_type_id ";

	public DerbyTaskDao(final Connection con) {
		super(con);
	}

	/**
	 * @return the task of that id, <code>null</code> if there is none.
	 */
	@Override
	public Task findTask(final long id) throws VmcliDBException {
		mLog.debug("find Task by ID: " + id);
		List<Task> tasks = find(SELECT + "WHERE t.task_id=?", id);
		return tasks.isEmpty() ? null : tasks.get(0);
	}

	/**
	 * @return all tasks in the order of their ids.
	 */
	@Override
	public List<Task> getAllTasks() throws VmcliDBException {
		mLog.debug("get all Tasks");
		// A null parameter means nothing is bound, because find skips setObject for null.
		return find(SELECT + "ORDER BY t.task_id", null);
	}

	/**
	 * @return the task of type backup whose run first recorded the backup id, <code>null</code> if
	 *         there is none.
	 */
	@Override
	public Task findTaskByBackupId(final String backupId) throws VmcliDBException {
		mLog.debug("find Task by backup ID: " + backupId);
		// Joining runs and backup_ids yields one row per run that records the id, and ORDER BY
		// r.run_id with FETCH FIRST ROW ONLY keeps the lowest run id. Tasks whose type is not
		// named 'backup', or that have no type row, are excluded because the WHERE tests tt.
		List<Task> tasks = find(SELECT + "JOIN vmcli.runs r ON r.task_id=t.task_id "
				+ "JOIN vmcli.backup_ids b ON b.run_id=r.run_id "
				+ "WHERE b.backup_id=? AND tt.task_type_name='backup' ORDER BY r.run_id FETCH FIRST ROW ONLY", backupId);
		return tasks.isEmpty() ? null : tasks.get(0);
	}

	/**
	 * Stores a new task.
	 * 
	 * @return the same task, carrying the generated id and its TaskType.
	 */
	@Override
	public Task insertTask(final Task t) throws VmcliDBException {
		mLog.debug("inserting Task: " + t.getName());
		try {
			PreparedStatement ps = con.prepareStatement("INSERT INTO vmcli.tasks (task_type_id, task_date, cmd, "
					+ "task_name, description, object_list_file, expire_date, start_date, task_interval, end_date, "
					+ "priority, next_due_date, delete_date) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
					Statement.RETURN_GENERATED_KEYS);
			setColumns(ps, t);
			t.setId(executeInsert(ps));
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		t.setTaskType(new DerbyTaskTypeDao(con).findTaskType(t.getTaskTypeId()));
		mLog.debug("inserted task with id: " + t.getId());
		return t;
	}

	/**
	 * Overwrites every column of the task's row from t.
	 */
	@Override
	public void updateTask(final Task t) throws VmcliDBException {
		mLog.debug("updating Task: " + t.getId());
		try {
			PreparedStatement ps = con.prepareStatement("UPDATE vmcli.tasks SET task_type_id=?, task_date=?, cmd=?, "
					+ "task_name=?, description=?, object_list_file=?, expire_date=?, start_date=?, task_interval=?, "
					+ "end_date=?, priority=?, next_due_date=?, delete_date=? WHERE task_id=?");
			setColumns(ps, t);
			// Parameter 14 follows the 13 bound by setColumns and fills the WHERE task_id=? at the
			// end of the statement.
			ps.setLong(14, t.getId());
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	}

	/**
	 * Deletes the task's row; its runs stay.
	 */
	@Override
	public void deleteTask(final Task t) throws VmcliDBException {
		mLog.debug("deleting Task: " + t.getId());
		try {
			PreparedStatement ps = con.prepareStatement("DELETE FROM vmcli.tasks WHERE task_id=?");
			// No foreign key points at vmcli.tasks, so this delete never cascades to or is blocked
			// by runs.
			ps.setLong(1, t.getId());
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	}

	/**
	 * Binds the 13 columns after task_id in table order.
	 */
	private static void setColumns(final PreparedStatement ps, final Task t) throws SQLException {
		// The order of these 13 bindings must match both the INSERT column list and the UPDATE SET
		// list.
		ps.setLong(1, t.getTaskTypeId());
		ps.setTimestamp(2, toTimestamp(t.getDate()));
		ps.setString(3, t.getCmd());
		ps.setString(4, t.getName());
		ps.setString(5, t.getDescription());
		ps.setString(6, t.getObjectListFile());
		ps.setTimestamp(7, toTimestamp(t.getExpireDate()));
		ps.setTimestamp(8, toTimestamp(t.getStartDate()));
		ps.setInt(9, t.getInterval());
		ps.setTimestamp(10, toTimestamp(t.getEndDate()));
		ps.setInt(11, t.getPriority());
		ps.setTimestamp(12, toTimestamp(t.getNextDueDate()));
		ps.setTimestamp(13, toTimestamp(t.getDeleteDate()));
	}

	private List<Task> find(final String sql, final Object param) throws VmcliDBException {
		List<Task> results = new LinkedList<Task>();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			// A null parameter leaves the statement unbound, which fits only SQL without a
			// placeholder, such as the one getAllTasks uses.
			if (param != null) {
				ps.setObject(1, param);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// getInt returns 0 for a NULL task_interval or priority, so those values read back
				// as 0.
				Task t = new Task(rs.getLong(1), rs.getLong(2), rs.getTimestamp(3), rs.getString(4), rs.getString(5),
						rs.getString(6), rs.getString(7), rs.getTimestamp(8), rs.getTimestamp(9), rs.getInt(10),
						rs.getTimestamp(11), rs.getInt(12), rs.getTimestamp(13), rs.getTimestamp(14));
				// Column 15 is null when the LEFT OUTER JOIN finds no task type, and the task then
				// keeps no TaskType. The type is built from the task's own type id, because the
				// joined id is not selected.
				if (rs.getString(15) != null) {
					t.setTaskType(new TaskType(t.getTaskTypeId(), rs.getString(15), rs.getString(16)));
				}
				results.add(t);
			}
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		mLog.debug("found #tasks: " + results.size());
		return results;
	}
}
