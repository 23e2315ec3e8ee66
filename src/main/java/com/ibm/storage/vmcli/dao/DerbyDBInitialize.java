/*
 * Holds static helpers that shape the VMCLI database. initializeDB runs CREATE_STATEMENTS in order
 * on one Statement and then seeds the settings table. updateTables runs a single DDL string
 * supplied by the caller. changeDataTypeForColumn rebuilds a column under a new type inside a
 * temporary transaction. All work goes through the caller's Connection, and initializeDB throws
 * SQLException directly while the other two wrap it in VmcliDBException.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates the VMCLI schema of a new database and carries out the upgrade steps of
 * Vmcli.getConnection on an existing one.
 */
public final class DerbyDBInitialize {

	/**
	 * Uses the same logger name as DerbyDao, so schema work appears in the same log as the DAO
	 * calls.
	 */
	private static Logger mLog = LogManager.getLogger("FUNCTIONS");

	/**
	 * Every table of the current schema, in creation order (referenced tables first). Runs keep no
	 * reference to their task, so a deleted task leaves its runs; the rows of a run go with it.
	 */
	private static final String[] CREATE_STATEMENTS = {
			"CREATE SCHEMA VMCLI",
			"CREATE TABLE VMCLI.TASK_TYPES (TASK_TYPE_ID BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, "
					+ "TASK_TYPE_NAME VARCHAR(128) NOT NULL, TARGET_VENDOR VARCHAR(256), "
					+ "CONSTRAINT TASK_TYPE_UK UNIQUE (TASK_TYPE_NAME, TARGET_VENDOR))",
			"CREATE TABLE VMCLI.TAG_TYPES (TAG_TYPE_ID BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, "
					+ "TAG_TYPE_NAME VARCHAR(128) NOT NULL, CONSTRAINT TAG_TYPE_UK UNIQUE (TAG_TYPE_NAME))",
			"CREATE TABLE VMCLI.TASKS (TASK_ID BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, "
					+ "TASK_TYPE_ID BIGINT NOT NULL, TASK_DATE TIMESTAMP, "
					+ "CMD VARCHAR(32672), TASK_NAME VARCHAR(1024), DESCRIPTION CLOB, OBJECT_LIST_FILE CLOB, "
					+ "EXPIRE_DATE TIMESTAMP, START_DATE TIMESTAMP, TASK_INTERVAL INT, END_DATE TIMESTAMP, PRIORITY INT, "
					+ "NEXT_DUE_DATE TIMESTAMP, DELETE_DATE TIMESTAMP)",
			"CREATE TABLE VMCLI.RUNS (RUN_ID BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, TASK_ID BIGINT NOT NULL, "
					+ "RUN_START_DATE TIMESTAMP NOT NULL, RUN_DUE_DATE TIMESTAMP, RUN_END_DATE TIMESTAMP, STATUS VARCHAR(32), "
					+ "PHASE_COUNT INT, BID BIGINT, CHAIN_NUMBER INT, DELETE_DATE TIMESTAMP, TARGET_VENDOR VARCHAR(256))",
			"CREATE TABLE VMCLI.RUN_DETAILS (RUN_DETAIL_ID BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, "
					+ "RUN_ID BIGINT NOT NULL REFERENCES VMCLI.RUNS (RUN_ID) ON DELETE CASCADE, "
					+ "TAG_TYPE_ID BIGINT NOT NULL REFERENCES VMCLI.TAG_TYPES (TAG_TYPE_ID), VALUE VARCHAR(32672))",
			"CREATE TABLE VMCLI.BACKUP_IDS (BACKUP_ID VARCHAR(256) NOT NULL, "
					+ "RUN_ID BIGINT NOT NULL REFERENCES VMCLI.RUNS (RUN_ID) ON DELETE CASCADE)",
			"CREATE INDEX VMCLI.BACKUP_IDS_BID ON VMCLI.BACKUP_IDS (BACKUP_ID)",
			"CREATE TABLE VMCLI.SETTINGS (SETTING_NAME VARCHAR(256) NOT NULL PRIMARY KEY, SETTING_VALUE VARCHAR(32672))",
			"CREATE TABLE VMCLI.VM_BACKUP (VM_BACKUP_ID BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, "
					+ "RUN_ID BIGINT NOT NULL REFERENCES VMCLI.RUNS (RUN_ID) ON DELETE CASCADE, BACKUP_ID VARCHAR(256), "
					+ "VMNAME VARCHAR(1024), VMINSTANCEUUID VARCHAR(256), VMUUID VARCHAR(256), DATACENTER VARCHAR(1024), "
					+ "ESXHOST VARCHAR(1024), ATTACHEDSTATE VARCHAR(32), ATTACHEDTO VARCHAR(256), CREATEDATE TIMESTAMP, "
					+ "ISTEMPLATE VARCHAR(5) DEFAULT 'false')",
			"CREATE TABLE VMCLI.VM_BACKUP_DATASTORES (VM_DATASTORE_ID BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, "
					+ "VM_BACKUP_ID BIGINT NOT NULL REFERENCES VMCLI.VM_BACKUP (VM_BACKUP_ID) ON DELETE CASCADE, "
					+ "DATASTOREURL VARCHAR(2048), DATASTORENAME VARCHAR(512))",
			"CREATE TABLE VMCLI.VM_BACKUP_DISKS (VM_BACKUP_ID BIGINT NOT NULL REFERENCES VMCLI.VM_BACKUP (VM_BACKUP_ID) "
					+ "ON DELETE CASCADE, VM_DATASTORE_ID BIGINT, DISKKEY INT NOT NULL, DISKLABEL VARCHAR(1024), "
					+ "DISKSIZE VARCHAR(64), PARENTDISKFILE VARCHAR(4096), PRIMARY KEY (VM_BACKUP_ID, DISKKEY))",
			"CREATE TABLE VMCLI.OFFLOAD_STATUS (RUN_ID BIGINT, BACKUP_ID VARCHAR(256) NOT NULL, VMNAME VARCHAR(1024) NOT NULL, "
					+ "VMINSTANCEUUID VARCHAR(256), OFFLOAD_STATE VARCHAR(64), TSM_BACKUP_ID VARCHAR(256))" };

	/**
	 * The private constructor keeps the class from being instantiated, since every member is
	 * static.
	 */
	private DerbyDBInitialize() {
	}

	/**
	 * Creates schema VMCLI with all its tables and the settings the program reads, above all
	 * "backends".
	 */
	public static void initializeDB(Connection con) throws SQLException {
		mLog.debug("initializing database schema VMCLI");
		// One Statement runs every entry, and the finally closes it even when an entry fails; a
		// failing entry stops the loop with the earlier entries already executed.
		Statement st = con.createStatement();
		try {
			// Order matters: RUN_DETAILS, BACKUP_IDS and VM_BACKUP reference RUNS or TAG_TYPES,
			// and VM_BACKUP_DATASTORES and VM_BACKUP_DISKS reference VM_BACKUP, so reordering
			// makes a CREATE fail on a missing table. The method therefore suits only an empty
			// database, because a second call already fails at CREATE SCHEMA VMCLI.
			for (String sql : CREATE_STATEMENTS) {
				mLog.debug("executing: " + sql);
				st.execute(sql);
			}
		} finally {
			st.close();
		}
		// The settings row is written only after every table exists, because it needs
		// VMCLI.SETTINGS; SETTING_NAME is its primary key.
		PreparedStatement ps = con.prepareStatement("INSERT INTO VMCLI.SETTINGS (SETTING_NAME, SETTING_VALUE) VALUES (?,?)");
		ps.setString(1, "backends");
		// The backends value is one comma-separated string holding two entries, not one row per
		// entry.
		ps.setString(2, "FCM,TSM");
		ps.execute();
		ps.close();
		mLog.debug("database schema VMCLI created");
	}

	/**
	 * Runs one DDL statement.
	 */
	public static void updateTables(Connection con, String ddl) throws VmcliDBException {
		mLog.debug("updating tables: " + ddl);
		try {
			// Creates a fresh Statement for each call and executes the DDL string exactly as
			// given, with no parameters.
			Statement st = con.createStatement();
			st.execute(ddl);
			st.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	}

	/**
	 * Changes the type of a column keeping its data: Derby cannot alter e.g. a LONG VARCHAR into a
	 * CLOB, so a new column is added, filled, the old one dropped and the new one renamed, all in one
	 * transaction.
	 */
	public static void changeDataTypeForColumn(Connection con, String schema, String table, String column,
			String newType) throws VmcliDBException {
		String t = schema + "." + table;
		// For example, changing column DESCRIPTION of VMCLI.TASKS to CLOB adds a temporary
		// DESCRIPTION_NEW; if a column of that name already exists, the ADD fails and the change
		// rolls back.
		String newColumn = column + "_NEW";
		mLog.debug("changing type of " + t + "." + column + " to " + newType);
		try {
			// The caller's auto-commit mode is saved here and restored in the finally, so the
			// connection leaves in the mode it came in with, whether the change succeeds or fails.
			boolean autoCommit = con.getAutoCommit();
			// Auto-commit is switched off so the four steps commit together; with it on, a failure
			// after DROP COLUMN would lose the old column's data.
			con.setAutoCommit(false);
			try {
				Statement st = con.createStatement();
				st.execute("ALTER TABLE " + t + " ADD COLUMN " + newColumn + " " + newType);
				// The CAST copies every row's value into the new type. A value the cast cannot
				// convert makes the UPDATE fail, and the whole change rolls back.
				st.execute("UPDATE " + t + " SET " + newColumn + "=CAST(" + column + " AS " + newType + ")");
				st.execute("ALTER TABLE " + t + " DROP COLUMN " + column);
				// Renaming last gives the new column the old name, so statements that name the
				// column keep working.
				st.execute("RENAME COLUMN " + t + "." + newColumn + " TO " + column);
				st.close();
				con.commit();
			} catch (SQLException e) {
				// The rollback undoes the steps already done, and the exception is rethrown so the
				// outer catch wraps it as VmcliDBException.
				con.rollback();
				throw e;
			} finally {
				con.setAutoCommit(autoCommit);
			}
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	}
}
