/*
 * Drives vmcli as a process against a fresh base folder and opens its embedded Derby database
 * directly between runs. After the first run it records the schema, then drops columns and unique
 * keys and changes a column type to imitate an older database holding one task row. It then checks
 * that the next run restores the same schema and keeps the row, that a third run changes nothing,
 * and that an FCM backup copies the database into derby_backup. Every direct session is followed
 * by a Derby shutdown so the files are released before vmcli opens them again.
 */
package com.ibm.storage.vmcli.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.storage.vmcli.VmcliProcess;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The first command of a fresh checkout creates the database; the upgrade steps of
 * Vmcli.getConnection bring an old database to the same structure, keeping its data; later runs
 * change nothing; a backup leaves a copy of the database in the backup folder.
 */
public class DatabaseCreationTest {

	static {
		// Set in a static block so it takes effect before Derby starts in this JVM, which keeps
		// the test's Derby log under target.
		System.setProperty("derby.stream.error.file", "target/derby.log");
	}

	@Test
	public void freshDatabaseIsCreatedUpgradedAndBackedUp() throws Exception {
		VmcliProcess p = VmcliProcess.fresh();
		File db = new File(p.base(), "derby/vmclidb");

		VmcliProcess.Result r = p.run("-f", "inquire");
		assertEquals(0, r.rc(), r.out());
		assertTrue(new File(p.base(), "derby/derby.log").exists());
		// vmcli's Derby log goes under DERBY_HOME, not into the base folder itself.
		assertFalse(new File(p.base(), "derby.log").exists());
		String fresh;
		try (Connection con = open(db)) {
			fresh = structure(con);
			// A fresh database records both backends in its settings.
			assertEquals("FCM,TSM", new DerbySettingDao(con).findSetting("backends").getValue());
			// turn it into a database of an older release holding a task
			Statement st = con.createStatement();
			st.execute("ALTER TABLE VMCLI.VM_BACKUP DROP COLUMN ISTEMPLATE");
			st.execute("ALTER TABLE VMCLI.VM_BACKUP_DATASTORES DROP COLUMN DATASTORENAME");
			st.execute("ALTER TABLE VMCLI.TASK_TYPES DROP CONSTRAINT TASK_TYPE_UK");
			st.execute("ALTER TABLE VMCLI.TAG_TYPES DROP CONSTRAINT TAG_TYPE_UK");
			// LONG VARCHAR imitates the older column type, which the upgrade must change back.
			DerbyDBInitialize.changeDataTypeForColumn(con, "VMCLI", "TASKS", "OBJECT_LIST_FILE", "LONG VARCHAR");
			st.execute("INSERT INTO VMCLI.TASK_TYPES (TASK_TYPE_NAME, TARGET_VENDOR) VALUES ('backup', 'FCM')");
			// One task row whose object list must survive the upgrade unchanged.
			st.execute("INSERT INTO VMCLI.TASKS (TASK_TYPE_ID, CMD, OBJECT_LIST_FILE) "
					+ "SELECT TASK_TYPE_ID, '-f backup -t FCM', 'vmname:vm1' FROM VMCLI.TASK_TYPES");
			assertEquals("LONG VARCHAR", new DerbyDbUtilsDao(con).getTypeOfColumn("VMCLI", "TASKS", "OBJECT_LIST_FILE"));
		}
		// Embedded Derby in this JVM keeps the database open until it is shut down, which would
		// block the vmcli process from booting it.
		shutdown(db);

		assertEquals(0, p.run("-f", "inquire").rc());
		String upgraded;
		try (Connection con = open(db)) {
			upgraded = structure(con);
			ResultSet rs = con.createStatement().executeQuery("SELECT OBJECT_LIST_FILE FROM VMCLI.TASKS");
			assertTrue(rs.next());
			assertEquals("vmname:vm1", rs.getString(1));
		}
		shutdown(db);
		// The upgraded schema must equal the freshly created one, column types and unique keys
		// included.
		assertEquals(fresh, upgraded);

		// A third run must leave the structure untouched.
		assertEquals(0, p.run("-f", "inquire").rc());
		try (Connection con = open(db)) {
			assertEquals(upgraded, structure(con));
		}
		shutdown(db);

		File in = p.file("in.txt", "datacenter:DC1\nvmname:vm1\n");
		r = p.run("-f", "backup", "-t", "FCM", "-I", in.getPath());
		assertEquals(0, r.rc(), r.out());
		// Every Derby database folder has service.properties, so its presence shows that a
		// database copy was made.
		assertTrue(new File(p.base(), "derby_backup/vmclidb/service.properties").exists());
	}

	private static Connection open(File db) throws SQLException {
		return DriverManager.getConnection("jdbc:derby:" + db.getAbsolutePath());
	}

	private static void shutdown(File db) {
		try {
			// With ";shutdown=true" on a database URL, only that database shuts down, not the
			// whole Derby engine.
			DriverManager.getConnection("jdbc:derby:" + db.getAbsolutePath() + ";shutdown=true");
		} catch (SQLException e) {
			// expected: Derby reports a shut down database with an exception
		}
	}

	/**
	 * @return every column of schema VMCLI with its type, and the names of its unique keys
	 */
	private static String structure(Connection con) throws SQLException {
		// A TreeSet sorts and removes duplicates, so the string does not depend on the order of
		// catalog rows.
		TreeSet<String> items = new TreeSet<String>();
		ResultSet rs = con.createStatement().executeQuery("SELECT t.TABLENAME, c.COLUMNNAME, c.COLUMNDATATYPE "
				+ "FROM SYS.SYSCOLUMNS c JOIN SYS.SYSTABLES t ON c.REFERENCEID=t.TABLEID "
				+ "JOIN SYS.SYSSCHEMAS s ON t.SCHEMAID=s.SCHEMAID WHERE s.SCHEMANAME='VMCLI'");
		while (rs.next()) {
			items.add(rs.getString(1) + "." + rs.getString(2) + " " + rs.getString(3));
		}
		// Unique constraints are listed by name only and from every schema, not just VMCLI.
		rs = con.createStatement().executeQuery("SELECT CONSTRAINTNAME FROM SYS.SYSCONSTRAINTS WHERE TYPE='U'");
		while (rs.next()) {
			items.add("UK " + rs.getString(1));
		}
		return items.toString();
	}
}
