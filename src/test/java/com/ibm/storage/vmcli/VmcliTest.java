/*
 * Checks that a run with no profile file exits with code 2 and that its output begins with the
 * FMM16000E error and ends with the return-code line followed by #END.
 */
package com.ibm.storage.vmcli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class VmcliTest {

	@Test
	void unreadableProfileIsReported() throws Exception {
		VmcliProcess p = VmcliProcess.fresh();
		new File(p.base(), "scripts/vmcliprofile").delete();
		VmcliProcess.Result r = p.run("-f", "inquire");
		assertEquals(2, r.rc(), r.out());
		assertTrue(r.out().startsWith("#ERROR FMM16000E") && r.out().endsWith("#INFO FMM16014I Return code: 2\n#END\n"), r.out());
	}
}
