/*
 * Looks up schemas, columns and constraints in Derby's SYS catalog tables. The three existence
 * checks share exists, which binds its string parameters in order and reports whether the query
 * returns any row. getTypeOfColumn reuses COLUMN_SQL and trims the returned type descriptor down
 * to a bare type name.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Answers questions about the database structure from Derby's system tables. Names are compared
 * as stored there, i.e. in upper case for unquoted identifiers.
 */
public class DerbyDbUtilsDao extends DerbyDao implements IDbUtilsDao {

	/**
	 * Joins each column to its table and schema, so a column is matched by all three names; both
	 * columnExists and getTypeOfColumn use this query.
	 */
	private static final String COLUMN_SQL = "SELECT c.COLUMNDATATYPE FROM SYS.SYSCOLUMNS c "
			+ "JOIN SYS.SYSTABLES t ON c.REFERENCEID=t.TABLEID "
			+ "JOIN SYS.SYSSCHEMAS s ON t.SCHEMAID=s.SCHEMAID "
			+ "WHERE s.SCHEMANAME=? AND t.TABLENAME=? AND c.COLUMNNAME=?";

	public DerbyDbUtilsDao(final Connection con) {
		super(con);
	}

	@Override
	public boolean schemaExists(final String schema) throws VmcliDBException {
		mLog.debug("check if schema exists: " + schema);
		return exists("SELECT SCHEMANAME FROM SYS.SYSSCHEMAS WHERE SCHEMANAME=?", schema);
	}

	@Override
	public boolean columnExists(final String schema, final String table, final String column)
			throws VmcliDBException {
		mLog.debug("check if column exists: " + schema + "." + table + "." + column);
		return exists(COLUMN_SQL, schema, table, column);
	}

	/**
	 * @return the type name of the column without length and nullability, e.g. "CLOB" or "LONG
	 *         VARCHAR"; <code>null</code> if there is no such column.
	 */
	@Override
	public String getTypeOfColumn(final String schema, final String table, final String column)
			throws VmcliDBException {
		String type = null;
		try {
			PreparedStatement ps = con.prepareStatement(COLUMN_SQL);
			ps.setString(1, schema);
			ps.setString(2, table);
			ps.setString(3, column);
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is read, because schema, table and column together
			// identify at most one column.
			if (rs.next()) {
				// the descriptor reads e.g. "CLOB(2147483647)" or "VARCHAR(5) NOT NULL"
				type = rs.getString(1).replace(" NOT NULL", "");
				// For example, "VARCHAR(5) NOT NULL" becomes "VARCHAR(5)" and then "VARCHAR",
				// while "LONG VARCHAR" has no parenthesis and stays as it is. The > 0 test skips
				// the cut when '(' is absent and indexOf returns -1.
				if (type.indexOf('(') > 0) {
					type = type.substring(0, type.indexOf('('));
				}
				type = type.trim();
			}
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		mLog.debug("type of column " + schema + "." + table + "." + column + ": " + type);
		return type;
	}

	@Override
	public boolean constraintExists(final String constraint) throws VmcliDBException {
		mLog.debug("check if constraint exists: " + constraint);
		// Constraint names are matched alone, without their schema.
		return exists("SELECT CONSTRAINTNAME FROM SYS.SYSCONSTRAINTS WHERE CONSTRAINTNAME=?", constraint);
	}

	private boolean exists(final String sql, final String... params) throws VmcliDBException {
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			// Only whether a first row exists matters; the row's contents are never read.
			boolean found = ps.executeQuery().next();
			ps.close();
			return found;
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	}
}
