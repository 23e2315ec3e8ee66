/*
 * Runs a shell command through Call and checks that stdout and stderr lines reach their two
 * handlers in order, and that the process exit code is kept.
 */
package com.ibm.storage.vmcli.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class CallTest {

	@Test
	@Timeout(30)
	void passesStdoutAndStderrLinesAndKeepsTheExitCode() throws Exception {
		List<String> out = new ArrayList<String>();
		List<String> err = new ArrayList<String>();
		// 20000 stderr lines exceed a pipe buffer before stdout ends: stderr must be drained meanwhile
		ProcessBuilder pb = new ProcessBuilder("sh", "-c", "echo '#PARAM BACKUP_ID=1'; seq 1 20000 >&2; echo last; exit 3");
		Call call = new Call();
		call.executeProcessBuilder(pb, line -> out.add(line), line -> err.add(line));

		// Stdout holds only its own two lines in order, none of the 20000 stderr lines.
		assertEquals(Arrays.asList("#PARAM BACKUP_ID=1", "last"), out);
		assertEquals(20000, err.size());
		assertEquals("20000", err.get(19999));
		// The script ends with exit 3, which getReturnCode() reports.
		assertEquals(3, call.getReturnCode());
	}
}
