/*
 * Loads and stores RunDetail rows, attaching a TagType to each detail read whose tag_type_id
 * matches a row of vmcli.tag_types. find runs SELECT plus a tail supplied by the caller, with one
 * bound parameter. findRunDetails sets the given Run on each result. findVMRunDetailsByBackupId
 * walks the details of every run that carries the backup id, in id order, and groups them per VM.
 * Inserts read the generated id back through DerbyDao.executeInsert.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.data.Run;
import com.ibm.storage.vmcli.data.RunDetail;
import com.ibm.storage.vmcli.data.TagType;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads and writes rows of vmcli.run_details: the tagged output lines of a run, in the order they
 * were stored. Details read come with their TagType.
 */
public class DerbyRunDetailDao extends DerbyDao implements IRunDetailDao {

	private static final String SELECT = "SELECT rd.run_detail_id, rd.run_id, rd.tag_type_id, rd.value, tt.tag_type_name "
			+ "FROM vmcli.run_details rd LEFT OUTER JOIN vmcli.tag_types tt ON tt.tag_type_id=rd.tag_type_id ";

	public DerbyRunDetailDao(final Connection con) {
		super(con);
	}

	/**
	 * @return the details of the run in output order, each with the run set; an empty List if
	 *         there are none.
	 */
	@Override
	public List<RunDetail> findRunDetails(final Run run) throws VmcliDBException {
		mLog.debug("find RunDetails by run ID: " + run.getId());
		// Ordering by the generated run_detail_id gives the details in insertion order.
		List<RunDetail> results = find(SELECT + "WHERE rd.run_id=? ORDER BY rd.run_detail_id", run.getId());
		for (RunDetail rd : results) {
			rd.setRun(run);
		}
		return results;
	}

	/**
	 * Groups the CHILD details of all runs carrying the backup id under the PARENT "vmuuid:..."
	 * detail they follow, e.g. "vmuuid:42" -> [CHILD vmfolder:/dc/vm, ...].
	 */
	@Override
	public HashMap<String, List<RunDetail>> findVMRunDetailsByBackupId(final String backupId) throws VmcliDBException {
		mLog.debug("find VM RunDetails by backup ID: " + backupId);
		HashMap<String, List<RunDetail>> results = new HashMap<String, List<RunDetail>>();
		// current holds the list of the last PARENT vmuuid detail seen; CHILD details that come
		// before the first such PARENT have no list and are dropped.
		List<RunDetail> current = null;
		for (RunDetail rd : find(SELECT + "JOIN vmcli.backup_ids b ON b.run_id=rd.run_id "
				+ "WHERE b.backup_id=? ORDER BY rd.run_detail_id", backupId)) {
			String tag = rd.getTagType() == null ? null : rd.getTagType().getName();
			// Any other detail, including a PARENT whose value lacks the vmuuid: prefix, leaves
			// current unchanged, so CHILD details after it still join the previous VM's list.
			if ("PARENT".equals(tag) && rd.getValue() != null && rd.getValue().startsWith("vmuuid:")) {
				// A vmuuid seen again, for example in a second run with the same backup id, reuses
				// its list, so the children from both runs collect together.
				current = results.get(rd.getValue());
				if (current == null) {
					current = new ArrayList<RunDetail>();
					results.put(rd.getValue(), current);
				}
			} else if ("CHILD".equals(tag) && current != null) {
				current.add(rd);
			}
		}
		mLog.debug("found details of #VMs: " + results.size());
		return results;
	}

	/**
	 * @return the same detail, carrying the generated id.
	 */
	@Override
	public RunDetail insertRunDetail(final RunDetail rd) throws VmcliDBException {
		mLog.debug("inserting RunDetail for run " + rd.getRunId() + ": " + rd.getValue());
		try {
			PreparedStatement ps = con.prepareStatement("INSERT INTO vmcli.run_details (run_id, tag_type_id, value) VALUES (?,?,?)",
					Statement.RETURN_GENERATED_KEYS);
			ps.setLong(1, rd.getRunId());
			ps.setLong(2, rd.getTagTypeId());
			ps.setString(3, rd.getValue());
			// executeInsert closes ps and throws VmcliDBException if no key comes back.
			rd.setId(executeInsert(ps));
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		return rd;
	}

	private List<RunDetail> find(final String sql, final Object param) throws VmcliDBException {
		List<RunDetail> results = new LinkedList<RunDetail>();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setObject(1, param);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				RunDetail rd = new RunDetail(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getString(4));
				if (rs.getString(5) != null) {
					// Column 5 is null when the LEFT OUTER JOIN finds no tag type. The detail then
					// keeps a null TagType, which findVMRunDetailsByBackupId treats as neither
					// PARENT nor CHILD.
					rd.setTagType(new TagType(rs.getLong(3), rs.getString(5)));
				}
				results.add(rd);
			}
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		mLog.debug("found #runDetails: " + results.size());
		return results;
	}
}
