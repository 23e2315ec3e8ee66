/*
 * Runs vmcli as separate processes to check the daemon end to end. It creates a scheduled FCM
 * backup task due 15 seconds ahead, lets the daemon run it, empties the backend state so a
 * reconcile removes the run, and then stops the daemon with --stop. One-second scheduler,
 * reconcile and grace intervals in the profile keep each phase inside its polling loop.
 */
package com.ibm.storage.vmcli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class VmcliDaemonThreadTest {

	@Test
	void daemonRunsDueTaskReconcilesAndStops() throws Exception {
		VmcliProcess p = VmcliProcess.fresh();
		p.profile("VMCLI_SCHEDULER_INTERVAL", "1");
		p.profile("VMCLI_RECON_INTERVAL_FCM", "1");
		p.profile("VMCLI_GRACE_PERIOD", "1");
		p.file("vms.txt", "datacenter:DC1\nvmname:vm1\n");
		// Starting 15 seconds ahead makes sure the task exists with no run yet when the inquire
		// below checks it, before the daemon starts.
		String start = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + 15000));
		VmcliProcess.Result created = p.run("-f", "backup", "-t", "FCM", "-I", "vms.txt", "--start", start, "--interval", "60");
		assertEquals(0, created.rc(), created.out());
		// No run may exist before the daemon has started.
		assertFalse(p.run("-f", "inquire", "-T", "1").out().contains("#RUN"));

		Process daemon = p.start("--daemon");
		String inquired = "";
		// Polls once a second for up to 60 seconds until the run reports success.
		for (int i = 0; i < 60 && !inquired.contains("RUN_STATUS=success"); i++) {
			Thread.sleep(1000);
			inquired = p.run("-f", "inquire", "-T", "1").out();
		}
		assertTrue(inquired.contains("#RUN") && inquired.contains("RUN_STATUS=success"), inquired);
		assertTrue(daemon.isAlive());

		// the backup is gone from the backend: the reconcile marks its run deleted, so it is no longer shown
		p.file("stubs/fcmcli.state", "");
		for (int i = 0; i < 30 && inquired.contains("#RUN"); i++) {
			Thread.sleep(1000);
			inquired = p.run("-f", "inquire", "-T", "1").out();
		}
		// The task itself stays listed after its run is gone.
		assertTrue(inquired.contains("#TASK 1") && !inquired.contains("#RUN"), inquired);

		assertEquals(0, p.run("--stop").rc());
		assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
		String log = FileUtils.readFileToString(new File(p.base(), "logs/vmcli.log"), StandardCharsets.UTF_8);
		assertTrue(log.contains("[daemon]") && log.contains("FMM16015I"), log);
		// The test requires that no daemon_stop file is left in the base folder once the daemon
		// has stopped.
		assertFalse(new File(p.base(), "daemon_stop").exists());
	}
}
