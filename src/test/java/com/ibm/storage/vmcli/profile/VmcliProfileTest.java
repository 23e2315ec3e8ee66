/*
 * Writes small profile files into a temporary folder and checks how VmcliProfile reads them and
 * rewrites keys.
 */
package com.ibm.storage.vmcli.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.storage.vmcli.exceptions.VmcliException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VmcliProfileTest {

	/**
	 * Numeric keys that every profile in these tests starts with; the tests build on this list and
	 * change only what they check.
	 */
	private static final List<String> NUMBERS = Arrays.asList("DERBY_HOME_REQUIRED_SPACE 1", "DERBY_HOME_WARNING_SPACE 2",
			"DERBY_NETWORK_PORT 1527", "VMCLI_SCHEDULER_INTERVAL 60", "VMCLI_RECON_INTERVAL_FCM 600", "VMCLI_RECON_INTERVAL_TSM -1",
			"VMCLI_GRACE_PERIOD 60", "VMCLI_VSPHERE_WEBCLIENT_BACKUP_TASK_EXPIRATION 3600");

	@TempDir
	Path dir;

	private Path profile(List<String> lines) throws Exception {
		Path p = dir.resolve("vmcliprofile");
		Files.write(p, lines);
		return p;
	}

	@Test
	void writeReplacesGivenKeysAndKeepsTheRest() throws Exception {
		Vector<String> before = new Vector<String>(NUMBERS);
		before.addAll(Arrays.asList("# comment", "VE_DATACENTER_NAME OLD1::N1", "VE_TSM_SERVER_NAME srv", "VE_DATACENTER_NAME OLD2::N2",
				"", "VE_TSM_MODE VSPHERE"));
		Path p = profile(before);
		VmcliProfile vp = new VmcliProfile(p.toString(), "20240101000000");

		Vector<String> entries = new Vector<String>(Arrays.asList("VE_DATACENTER_NAME\tDC1::NODE1", "VE_DATACENTER_NAME\tDC2::NODE2",
				"VE_TSM_MODE       \tVCLOUD", "VE_TSMCLI_NODE_NAME\tcli"));
		// Each given key replaces its old lines in place: the two datacenter lines stand where the
		// first old one stood, and the second old one is gone. VE_TSM_MODE stays after the blank
		// line, the new node name goes at the end, and the comment and blank line are kept.
		vp.write(entries);

		Vector<String> after = new Vector<String>(NUMBERS);
		after.addAll(Arrays.asList("# comment", "VE_DATACENTER_NAME\tDC1::NODE1", "VE_DATACENTER_NAME\tDC2::NODE2", "VE_TSM_SERVER_NAME srv",
				"", "VE_TSM_MODE       \tVCLOUD", "VE_TSMCLI_NODE_NAME\tcli"));
		assertEquals(after, Files.readAllLines(p));

		// the profile object and a fresh read both see the new values
		for (VmcliProfile read : new VmcliProfile[] { vp, new VmcliProfile(p.toString(), "20240101000000") }) {
			assertEquals("VCLOUD", read.getVeTsmMode());
			assertEquals("cli", read.getVeTsmcliNodeName());
			assertEquals("srv", read.getVeTsmServerName());
			// The datacenter map is keyed by the part after "::".
			assertEquals(Map.of("NODE1", "DC1::NODE1", "NODE2", "DC2::NODE2"), read.getVeDataCenterNames());
		}
	}

	@Test
	void unreadableOrIncompleteProfileIsRejected() throws Exception {
		// A missing file is rejected with VmcliException.
		assertThrows(VmcliException.class, () -> new VmcliProfile(dir.resolve("missing").toString(), "20240101000000"));

		Vector<String> lines = new Vector<String>(NUMBERS);
		// A non-numeric value for a numeric key also makes the constructor throw.
		lines.set(0, "DERBY_HOME_REQUIRED_SPACE lots");
		Path p = profile(lines);
		assertThrows(VmcliException.class, () -> new VmcliProfile(p.toString(), "20240101000000"));
	}
}
