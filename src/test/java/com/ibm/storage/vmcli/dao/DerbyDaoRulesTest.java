/*
 * Checks the Derby DAOs against a real embedded database that is created once in a temporary
 * folder and shared by every test. Each test builds its own task types, tasks and runs through the
 * helpers at the end, then asserts which rows the DAO queries return. Tests read back ids rather
 * than whole objects, in order where the DAO sorts and as a set where it does not. Because the
 * database is shared, each test keeps to backup ids, states and runs of its own, so JUnit may run
 * them in any order.
 */
package com.ibm.storage.vmcli.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.storage.vmcli.constants.VmcliConstants.ATTACHED_STATES;
import com.ibm.storage.vmcli.data.BackupId;
import com.ibm.storage.vmcli.data.Run;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.data.TaskType;
import com.ibm.storage.vmcli.data.VMBackup;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DAO rules the jobs rest on, on a throw-away database: which runs count as running, latest
 * or finished; how backup ids lead to runs and tasks; which VM backups an attach state update hits.
 */
public class DerbyDaoRulesTest {

	@TempDir
	static File tmp;
	static Connection con;
	/**
	 * Fixed base time in milliseconds; t(n) adds n minutes, so the runs' start and end dates are
	 * easy to order and compare.
	 */
	static final long T0 = 1700000000000L;

	@BeforeAll
	static void createDatabase() throws Exception {
		// Derby writes its log to the file named here instead of the working directory; it must be
		// set before the first connection loads the driver.
		System.setProperty("derby.stream.error.file", "target/derby.log");
		// create=true makes Derby build a new database at tmp/db; the folder is new for each class
		// run, so no old rows leak in.
		con = DriverManager.getConnection("jdbc:derby:" + new File(tmp, "db").getAbsolutePath() + ";create=true");
		// Creates the tables the DAOs query; every test depends on this having run first.
		DerbyDBInitialize.initializeDB(con);
	}

	/**
	 * Running is decided by status, not by a missing end: "failed" also has no end date but status
	 * error, so it counts as not running.
	 */
	@Test
	public void runStatusFilters() throws Exception {
		DerbyRunDao runDao = new DerbyRunDao(con);
		Task task = task("backup", "FCM");
		Run running = run(task, t(4), null, "running", null, "FCM");
		Run ok = run(task, t(1), t(2), "success", null, "FCM");
		Run failed = run(task, t(3), null, "error", null, "FCM");
		Run deleted = run(task, t(5), t(6), "warning", t(7), "FCM");
		Run elsewhere = run(task("backup", "TSM"), t(8), null, "running", null, "TSM");

		// The TSM run of another task is also running, but only the given task's runs are
		// returned.
		assertEquals(ids(running), ids(runDao.findRunningRuns(task)));
		// With both bounds null no date filter applies, so all three finished runs come back,
		// including the one with a deleted date.
		assertEquals(set(ok, failed, deleted), set(runDao.findNotRunningRuns(task, null, null, IRunDao.QueryDateBy.TASK_START)));
		// date filters include their bounds and sort by the date they filter on
		assertEquals(ids(failed, deleted), ids(runDao.findNotRunningRuns(task, t(3), null, IRunDao.QueryDateBy.TASK_START)));
		// Start bounds t(0)..t(3) keep ok (start 1) and failed (start 3, on the bound) and drop
		// deleted (start 5), sorted by start.
		assertEquals(ids(ok, failed), ids(runDao.findNotRunningRuns(task, t(0), t(3), IRunDao.QueryDateBy.TASK_START)));
		// by end date, runs without an end drop out
		assertEquals(ids(ok, deleted), ids(runDao.findNotRunningRuns(task, t(0), null, IRunDao.QueryDateBy.TASK_END)));
		// End bounds t(2)..t(5) keep ok (end 2, on the bound) and drop deleted (end 6).
		assertEquals(ids(ok), ids(runDao.findNotRunningRuns(task, t(2), t(5), IRunDao.QueryDateBy.TASK_END)));
		// the latest run is the newest start that is not marked deleted
		assertEquals(ids(running), ids(runDao.findLatestRuns(task)));
		// runs are read with their task and its type
		Run read = runDao.findRun(ok.getId());
		// The run comes back with its task and task type already filled in, so no further lookups
		// are needed.
		assertEquals("backup", read.getTask().getTaskType().getName());
		assertEquals("FCM", read.getTask().getTaskType().getTargetVendor());

		// a daemon start fails what an earlier crash left running, of every task
		runDao.updateRunningsToFailed();
		assertEquals(ids(), ids(runDao.findRunningRuns(task)));
		assertEquals("error", runDao.findRun(elsewhere.getId()).getStatus());
		// Finished runs keep their status; only runs with status running are changed.
		assertEquals("success", runDao.findRun(ok.getId()).getStatus());
	}

	/**
	 * The other tests give their runs status success, so the global reset in runStatusFilters
	 * leaves them alone whatever the test order.
	 */
	@Test
	public void backupIdLookups() throws Exception {
		DerbyRunDao runDao = new DerbyRunDao(con);
		DerbyBackupIdDao bidDao = new DerbyBackupIdDao(con);
		DerbyTaskDao taskDao = new DerbyTaskDao(con);
		Task attach = task("attach", "FCM");
		Task backup = task("backup", "FCM");
		Task offload = task("backup", "TSM");
		Run a = run(attach, t(10), t(11), "success", null, "FCM");
		Run b = run(backup, t(12), t(13), "success", null, "FCM");
		Run o = run(offload, t(14), t(15), "success", null, "TSM");
		bidDao.insertBackupId(new BackupId(a.getId(), "B1"));
		bidDao.insertBackupId(new BackupId(b.getId(), "B1"));
		bidDao.insertBackupId(new BackupId(o.getId(), "T1"));
		// One backup id may belong to several runs, and one run may carry several ids: o holds
		// both T1 and B1.
		bidDao.insertBackupId(new BackupId(o.getId(), "B1"));

		assertEquals(Set.of("T1", "B1"), names(bidDao.findBackupIds(o.getId())));
		assertEquals(set(a, b, o), set(runDao.findRuns("B1")));
		// The second argument filters on the run's vendor, so of the three B1 runs only the TSM
		// one is left; null drops the filter.
		assertEquals(ids(o), ids(runDao.findRuns("B1", "TSM")));
		assertEquals(set(a, b, o), set(runDao.findRuns("B1", null)));
		assertEquals(Set.of("T1", "B1"), names(runDao.findRun(o.getId()).getBackupIds()));
		// the task that made a backup: the backup task of its first run
		assertEquals(backup.getId(), taskDao.findTaskByBackupId("B1").getId());
		assertEquals(offload.getId(), taskDao.findTaskByBackupId("T1").getId());
		// A backup id that no run carries gives null, not an exception.
		assertNull(taskDao.findTaskByBackupId("B9"));

		// a deleted run takes its backup ids along; one id can be taken off one run
		runDao.deleteRun(a.getId());
		assertEquals(set(b, o), set(runDao.findRuns("B1")));
		bidDao.deleteBackupId(new BackupId(o.getId(), "B1"));
		// Taking B1 off o removes only that pairing; o keeps T1 and b keeps B1.
		assertEquals(ids(b), ids(runDao.findRuns("B1")));
		assertEquals(Set.of("T1"), names(bidDao.findBackupIds(o.getId())));
	}

	@Test
	public void attachedStateUpdates() throws Exception {
		// VMs of backup A1 (vm1, vm2) and A2 (vm3), all in DC_A and attachable, are the only VM
		// rows in the database.
		DerbyVmBackupDao vmDao = new DerbyVmBackupDao(con);
		Run run = run(task("backup", "FCM"), t(20), t(21), "success", null, "FCM");
		vm(run, "A1", "vm1", "u1");
		vm(run, "A1", "vm2", "u2");
		vm(run, "A2", "vm3", "u3");

		// attach marks one VM of one backup
		vmDao.updateUsabilityState(ATTACHED_STATES.ATTACHED, "A1", "u1");
		vmDao.updateAttachedTo("A1", "u1", "target1");
		// A set is compared because only the distinct states matter, not their order: vm1 is
		// ATTACHED and vm2 still ATTACHABLE.
		assertEquals(Set.of(ATTACHED_STATES.ATTACHED, ATTACHED_STATES.ATTACHABLE),
				new HashSet<ATTACHED_STATES>(vmDao.findAttachedStateByBackupID("A1")));
		assertEquals(List.of(ATTACHED_STATES.ATTACHABLE), vmDao.findAttachedStateByBackupID("A2"));
		List<VMBackup> attached = vmDao.findAttachedVMBackupsByDatacenter("DC_A");
		assertEquals(1, attached.size());
		assertEquals("vm1", attached.get(0).getVmName());
		assertEquals("target1", attached.get(0).getAttachedTo());

		// detach and reconcile reset every VM of the backup, and only of that backup
		vmDao.updateUsabilityState(ATTACHED_STATES.UNAVAILABLE, "A2", null);
		vmDao.updateUsabilityState(ATTACHED_STATES.ATTACHABLE, "A1", null);
		vmDao.updateAttachedTo("A1", null, null);
		// Both VMs of A1 are ATTACHABLE again and the state is listed once, so the lookup returns
		// each state a single time.
		assertEquals(List.of(ATTACHED_STATES.ATTACHABLE), vmDao.findAttachedStateByBackupID("A1"));
		assertEquals(List.of(ATTACHED_STATES.UNAVAILABLE), vmDao.findAttachedStateByBackupID("A2"));
		// With vm1 reset, no VM in DC_A is attached any more.
		assertEquals(0, vmDao.findAttachedVMBackupsByDatacenter("DC_A").size());
		// The single-VM lookup takes the run id, backup id and VM uuid, whereas the updates above
		// took the instance uuid u1.
		assertNull(vmDao.findVmBackup(run.getId(), "A1", "vmuuid-u1").getAttachedTo());
	}

	/**
	 * For example t(4) is T0 plus 240000 ms; the long literal keeps the product from overflowing
	 * int.
	 */
	private static Date t(int minutes) {
		return new Date(T0 + minutes * 60000L);
	}

	/**
	 * Looks up the task type first so each type and vendor pair is inserted once across all tests,
	 * but always inserts a new task.
	 */
	private static Task task(String type, String vendor) throws Exception {
		DerbyTaskTypeDao ttDao = new DerbyTaskTypeDao(con);
		TaskType tt = ttDao.findTaskType(type, vendor);
		if (tt == null) {
			tt = ttDao.insertTaskType(new TaskType(0, type, vendor));
		}
		return new DerbyTaskDao(con).insertTask(new Task(0, tt.getId(), t(0), "-f " + type, type + " task", null, null,
				null, null, 0, null, 0, null, null));
	}

	/**
	 * Returns the stored run so callers can use the id the database assigned.
	 */
	private static Run run(Task task, Date start, Date end, String status, Date deleted, String vendor) throws Exception {
		return new DerbyRunDao(con).insertRun(new Run(0, task.getId(), start, null, end, status, 0, 0, 0, deleted, vendor));
	}

	private static void vm(Run run, String backupId, String name, String uuid) throws Exception {
		VMBackup vm = new VMBackup();
		vm.setRunId(run.getId());
		vm.setBackupId(backupId);
		vm.setVmName(name);
		vm.setVmInstanceUuid(uuid);
		// The VM uuid is built apart from the instance uuid so a test can tell which of the two a
		// DAO method keys on.
		vm.setVmUuid("vmuuid-" + uuid);
		vm.setDataCenter("DC_A");
		vm.setAttachedState(ATTACHED_STATES.ATTACHABLE);
		vm.setCreateDate(run.getStartDate());
		new DerbyVmBackupDao(con).insertVmBackup(vm);
	}

	/**
	 * Keeps the DAO's order so ordered results can be compared as lists; set() below drops the
	 * order.
	 */
	private static List<Long> ids(Run... runs) {
		return ids(List.of(runs));
	}

	private static List<Long> ids(List<Run> runs) {
		List<Long> ids = new ArrayList<Long>();
		for (Run r : runs) {
			ids.add(r.getId());
		}
		return ids;
	}

	private static Set<Long> set(Run... runs) {
		return new HashSet<Long>(ids(runs));
	}

	private static Set<Long> set(List<Run> runs) {
		return new HashSet<Long>(ids(runs));
	}

	private static Set<String> names(List<BackupId> backupIds) {
		Set<String> names = new HashSet<String>();
		for (BackupId b : backupIds) {
			names.add(b.getBackupId());
		}
		return names;
	}
}
