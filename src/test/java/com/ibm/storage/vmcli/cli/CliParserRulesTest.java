/*
 * Exercises command line validation in-process by constructing CliFunctionParser and
 * FunctionBackupParser directly and comparing the message of the wrapped cause with the expected
 * Messages text. DEBUG_CLI_DIR is a JVM-wide system property that decides which stub backends
 * count as installed. Tests switch it to a folder holding a single stub and switch it back in
 * finally, and tearDown restores the value the JVM had before. Because the property is shared,
 * these tests rely on nothing else reading it while they run. The last test runs vmcli as a
 * process to see the message as it is printed.
 */
package com.ibm.storage.vmcli.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.VmcliProcess;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.msg.Messages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line rules as the function parsers apply them, run in-process against the stand-in
 * backends of stubs/ (DEBUG_CLI_DIR).
 */
class CliParserRulesTest {

	/**
	 * Being static, the folder is created once for the class and removed after all its tests.
	 */
	@TempDir
	static File tmp;
	private static String oldBexDir;
	private static File both;
	private static File in;

	@BeforeAll
	static void setUp() throws Exception {
		// Saved so tearDown can put back the value the JVM started with, or clear it if there was
		// none.
		oldBexDir = System.getProperty("DEBUG_CLI_DIR");
		// This folder holds both fcmcli and tsmcli; only() copies one of them out of it.
		both = new File("stubs").getAbsoluteFile();
		bexDir(both);
		Vmcli.setBasePath();
		in = File.createTempFile("vmcli", ".in");
		in.deleteOnExit();
		// A minimal infile with one datacenter line and one VM line.
		FileUtils.writeStringToFile(in, "datacenter:DC1\nvmname:vm1\n", StandardCharsets.UTF_8);
	}

	@AfterAll
	static void tearDown() {
		if (oldBexDir == null) {
			System.clearProperty("DEBUG_CLI_DIR");
		} else {
			System.setProperty("DEBUG_CLI_DIR", oldBexDir);
		}
	}

	private static void bexDir(File dir) {
		System.setProperty("DEBUG_CLI_DIR", dir.getPath());
	}

	/** A folder holding only the given stand-in backend. */
	private static File only(String bex) throws Exception {
		File dir = Files.createTempDirectory(tmp.toPath(), "bex").toFile();
		// The new folder holds just this one stub, so only that backend appears installed.
		FileUtils.copyFile(new File(both, bex), new File(dir, bex));
		return dir;
	}

	/**
	 * Parses and validates a command line as CliFunctionParser does.
	 * 
	 * @return the message the user sees, or null if the command line is accepted
	 */
	private static String check(String... args) {
		try {
			new CliFunctionParser(args);
			return null;
		} catch (VmcliException e) {
			// Every rejection must name the function given after -f, which check expects at
			// args[1].
			assertEquals(args[1], e.getVmcliFunction());
			// The message the user sees is that of the cause, not that of the VmcliException
			// itself.
			return e.getCause().getMessage();
		}
	}

	private static String backup(String... more) {
		List<String> args = new ArrayList<String>(Arrays.asList("-f", "backup", "-I", in.getPath()));
		args.addAll(Arrays.asList(more));
		return check(args.toArray(new String[0]));
	}

	@Test
	void backupTypeNamesAndInstalledBackends() throws Exception {
		String types = Arrays.toString(FunctionBackupParser.BACKUP_TYPES);
		// An unknown type is quoted and followed by the full list of backup type names.
		assertEquals(Messages.getString("FMM16038E.BACKUP_TYPE_INVALID", "'BOGUS'", types), backup("-t", "BOGUS"));
		// Types are matched regardless of case, and a comma-separated list is accepted.
		assertNull(backup("-t", "fcm,tsm_ifincr"));
		// With no -t, the backup is accepted.
		assertNull(backup());
		// the pieces of a list are not trimmed
		assertEquals(Messages.getString("FMM16038E.BACKUP_TYPE_INVALID", "'FCM, TSM'", types), backup("-t", "FCM, TSM"));
		// each function has its own names: attach and detach are FCM only
		assertEquals(Messages.getString("FMM16038E.BACKUP_TYPE_INVALID", "'TSM'", "[FCM]"),
				check("-f", "attach", "-t", "TSM", "-I", in.getPath()));
		// delete accepts only FCM and TSM, not TSM sub-types such as TSM_FULL.
		assertEquals(Messages.getString("FMM16038E.BACKUP_TYPE_INVALID", "'TSM_FULL'", "[FCM, TSM]"), check("-f", "delete", "-t", "TSM_FULL"));
		// a known type whose backend is missing names the one that is there
		bexDir(only("fcmcli"));
		// finally restores both backends, so later tests never see only one.
		try {
			// With only fcmcli installed, a valid TSM type is refused, and the message names the
			// installed backend alone instead of the list.
			assertEquals(Messages.getString("FMM16038E.BACKUP_TYPE_INVALID", "'TSM_FULL'", "FCM"), backup("-t", "TSM_FULL"));
			assertNull(backup("-t", "FCM"));
		} finally {
			bexDir(both);
		}
	}

	@Test
	void scheduleRules() {
		// --interval given without --start.
		assertEquals(Messages.getString("FMM16033E.INTERVAL_START_MISSING"), backup("--interval", "60"));
		// Two rule breaks are reported together, one per line, in this order.
		assertEquals(Messages.getString("FMM16034E.END_INTERVAL_MISSING") + "\n" + Messages.getString("FMM16035E.PRIORITY_START_MISSING"),
				backup("--end", "20990101000000", "--priority", "3"));
		// An end earlier than the start is refused.
		assertEquals(Messages.getString("FMM16036E.START_END_MISSING"),
				backup("--start", "20990101000000", "--end", "20980101000000", "--interval", "60", "-t", "FCM"));
		assertEquals(Messages.getString("FMM16036E.START_END_MISSING"), backup("--start", "20990101000000", "--end", "20990101000000", "--interval", "5"));
		// A month of 13 is reported as a date error for --start in the format yyyyMMddHHmmss, with
		// no other message added.
		assertEquals(Messages.getString("FMM16029E.DATE_INVALID", "--start", "'20991301000000'", "'yyyyMMddHHmmss'"),
				backup("--start", "20991301000000", "--end", "20990101000000", "--interval", "5"));
		// A start before the end, an interval of 60 and a priority together are accepted.
		assertNull(backup("--start", "20990101000000", "--end", "20990102000000", "--interval", "60", "--priority", "2"));
	}

	@Test
	void offloadRules() {
		// A backup with -t but without -I is refused.
		assertEquals(Messages.getString("FMM16028E.INFILE_MANDATORY"), check("-f", "backup", "-t", "FCM"));
		// --offload combined with -I is refused.
		assertEquals(Messages.getString("FMM16064E.OFFLOAD_INFILE"), backup("--offload", "-B", "1"));
		// --offload needs at least one -B.
		assertEquals(Messages.getString("FMM16063E.OFFLOAD_NO_BACKUPID"), check("-f", "backup", "-t", "TSM", "--offload"));
		assertNull(check("-f", "backup", "-t", "TSM", "--offload", "-B", "1"));
		// A backup of an existing task by -T with --runnow needs neither -I nor -t.
		assertNull(check("-f", "backup", "-T", "5", "--runnow"));
	}

	@Test
	void vmBackupModeAndInfileLineLength() throws Exception {
		// The mode is upper-cased before the check, and the message shows it upper-cased; "snap"
		// is not accepted as a prefix of a valid mode.
		assertEquals(Messages.getString("FMM16037E.VMBACKUP_MODE_INVALID", "SNAP", "[SNAPSHOT_INCL_MEM, SNAPSHOT_EXCL_MEM, SUSPEND, ASIS]"),
				backup("--vmbackupmode", "snap"));
		assertNull(backup("--vmbackupmode", "snapshot_excl_mem"));
		File longLine = File.createTempFile("vmcli", ".in");
		longLine.deleteOnExit();
		// "vmname:" (7 characters) plus 504 x's makes a line of 511 characters.
		String line = "vmname:" + "x".repeat(504);
		// The leading spaces, trailing space and CRLF do not count against the limit, so the
		// 511-character line passes.
		FileUtils.writeStringToFile(longLine, "datacenter:DC1\n  " + line + " \r\n", StandardCharsets.UTF_8);
		assertNull(check("-f", "backup", "-I", longLine.getPath()));
		// One more character, 512 in all, exceeds the limit.
		FileUtils.writeStringToFile(longLine, "datacenter:DC1\n" + line + "x\n", StandardCharsets.UTF_8);
		assertEquals(Messages.getString("FMM16117E.MAXIMUM_LINE_LENGTH_EXCEEDED"), check("-f", "backup", "-I", longLine.getPath()));
		// delete applies the same line limit to its infile.
		assertEquals(Messages.getString("FMM16117E.MAXIMUM_LINE_LENGTH_EXCEEDED"), check("-f", "delete", "-I", longLine.getPath()));
	}

	@Test
	void backendOnlyOptions() throws Exception {
		// --vmbackupmode belongs to FCM, so with a TSM type it is refused and the message names
		// TSM.
		assertEquals(Messages.getString("FMM16088E.INVALID_OPTION_FOR_BACKEND", "--vmbackupmode", "TSM"),
				backup("-t", "TSM_FULL", "--vmbackupmode", "ASIS"));
		// -D is accepted with FCM.
		assertNull(backup("-t", "FCM", "-D", "DISK"));
		// -d is refused with FCM.
		assertEquals(Messages.getString("FMM16088E.INVALID_OPTION_FOR_BACKEND", "-d", "FCM"), backup("-t", "FCM", "-d", "DC1"));
		// without -t a TSM-only option needs -t when both backends are there
		assertEquals(Messages.getString("FMM16091E.INVALID_OPTION_FOR_BACKEND", "-s", "TSM"), check("-f", "set_option", "-s", "srv"));
		// -m may repeat, and with -t TSM the TSM options are all accepted.
		assertNull(check("-f", "set_option", "-t", "TSM", "-s", "srv", "-m", "DC1::N1", "-m", "DC2::N2"));
		assertEquals(Messages.getString("FMM16088E.INVALID_OPTION_FOR_BACKEND", "-p", "FCM"), check("-f", "set_option", "-t", "FCM", "-p", "1500"));
		// With only tsmcli installed, TSM options no longer need -t, while the FCM-only -D is
		// refused with a different message.
		bexDir(only("tsmcli"));
		try {
			assertEquals(Messages.getString("FMM16089E.VALID_OPTION_FOR_BACKEND_ONLY", "-D", "FCM"), backup("-D", "DISK"));
			assertNull(check("-f", "set_option", "-s", "srv"));
		} finally {
			bexDir(both);
		}
	}

	@Test
	void missingUnknownAndMisspelledOptions() {
		// abort without its required -T; the message ends with the option name without its dash.
		assertEquals(Messages.getString("FMM16099E.MISSING_OPTION") + " T", check("-f", "abort"));
		assertEquals(Messages.getString("FMM16103E.UNRECOGNIZED_OPTION") + " --nosuch", check("-f", "inquire", "--nosuch"));
		// detach has no -T option, so it counts as unrecognized.
		assertEquals(Messages.getString("FMM16103E.UNRECOGNIZED_OPTION") + " -T", check("-f", "detach", "-T", "5"));
		// A -t at the end with no value after it.
		assertEquals(Messages.getString("FMM16104E.MISSING_ARGUMENT") + " t", check("-f", "backup", "-I", in.getPath(), "-t"));
		assertEquals(Messages.getString("FMM16006E.UNKNOWN_FUNCTION", "nosuch"), check("-f", "nosuch"));
		// The task type list is lower-cased in the message, so "Backup,bogus" is shown as
		// 'backup,bogus'.
		assertEquals(Messages.getString("FMM16039E.TASK_TYPE_INVALID", "'backup,bogus'", Arrays.toString(
				com.ibm.storage.vmcli.constants.VmcliConstants.validTaskTypeNames)), check("-f", "inquire", "--type", "Backup,bogus"));
	}

	@Test
	void storedCommandLineParsesAgain() throws Exception {
		// The single-dash "-start" is accepted as well, since this construction must not throw.
		FunctionBackupParser p = new FunctionBackupParser(new String[] { "-t", "TSM_FULL", "-f", "backup", "-I", in.getPath(), "-B", "b1",
				"-B", "b2", "--runnow", "-start", "20990101000000", "--interval", "60", "--name", "nightly", "-o", "dm1" });
		// With false, -I and its file are left out; with true, they are included, as the last
		// assertion shows.
		String line = p.getCmdLineString(false);
		assertTrue(line.startsWith("-f backup "), line);
		assertFalse(line.contains("-I") || line.contains(in.getName()), line);
		// Splitting on single spaces works here only because no value in this line contains a
		// space.
		FunctionBackupParser again = new FunctionBackupParser(line.split(" "));
		List<String> expected = options(p);
		// -I is not in the stored line, so it is removed from the expected list, and -f is removed
		// from both lists, leaving the other options to be compared in order.
		expected.remove("I=[" + in.getPath() + "]");
		expected.remove("f=[backup]");
		List<String> actual = options(again);
		actual.remove("f=[backup]");
		// The same options, with the same values and in the same order, come back after the round
		// trip.
		assertEquals(expected, actual);
		assertEquals(Arrays.asList("b1", "b2"), again.getBackupIds());
		// A second round trip gives an identical line.
		assertEquals(line, again.getCmdLineString(false));
		assertTrue(p.getCmdLineString(true).contains(" -I " + in.getPath()));
	}

	private static List<String> options(CliParser p) {
		List<String> l = new ArrayList<String>();
		// Each option becomes its key and its value list, in the order the parsed command line
		// holds them.
		for (Option o : p.getCommandLine().getOptions()) {
			l.add(o.getKey() + "=" + o.getValuesList());
		}
		return l;
	}

	@Test
	void badBackupTypeAsTheUserSeesIt() throws Exception {
		VmcliProcess p = VmcliProcess.fresh();
		VmcliProcess.Result r = p.run("-f", "backup", "-t", "BOGUS", "-I", "f");
		assertEquals(2, r.rc(), r.out());
		assertTrue(r.out().contains("FMM16038E"), r.out());
		// The printed output also contains the command line as "vmcli -f backup ".
		assertTrue(r.out().contains("vmcli -f backup "), r.out());
	}
}
