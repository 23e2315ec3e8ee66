/*
 * Gives the Derby DAOs their shared state and two helpers. Every subclass passes its Connection up
 * through the constructor, then runs its statements on con and logs through mLog.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the Derby DAOs: the connection they work on and their logger.
 */
public class DerbyDao {

	protected Logger mLog = LogManager.getLogger("FUNCTIONS");
	protected Connection con;

	/**
	 * @param con
	 *            a JDBC connection to a Derby VMCLI DB.
	 */
	public DerbyDao(final Connection con) {
		this.con = con;
	}

	/**
	 * Runs an INSERT prepared with Statement.RETURN_GENERATED_KEYS and closes it.
	 * 
	 * @return the generated key of the one inserted row.
	 */
	protected long executeInsert(final PreparedStatement ps) throws SQLException, VmcliDBException {
		try {
			// The generated key is read from the statement itself, so ps must have been prepared
			// with RETURN_GENERATED_KEYS. The finally closes ps on every path, including the path
			// that throws for a missing key.
			ps.execute();
			ResultSet rs = ps.getGeneratedKeys();
			if (!rs.next()) {
				throw new VmcliDBException("Inserted row into DB, unable to get generated key");
			}
			long id = rs.getLong(1);
			mLog.debug("inserted row into DB, generated key: " + id);
			return id;
		} finally {
			ps.close();
		}
	}

	/**
	 * @return the date as Timestamp, <code>null</code> for <code>null</code> (bound as SQL NULL).
	 */
	protected static Timestamp toTimestamp(final Date d) {
		// The millisecond value carries over unchanged.
		return d == null ? null : new Timestamp(d.getTime());
	}
}
