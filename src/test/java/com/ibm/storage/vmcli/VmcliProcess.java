/*
 * Builds a throwaway base folder per test and launches the vmcli main class in a new JVM that uses
 * the test's class path, runs in that folder, and has DEBUG_CLI_DIR pointing at its stubs. Each
 * start writes its output to a numbered file, and run reads the file of the latest start after
 * waiting. Because run and start share the runs counter, calls on one instance must not be
 * interleaved across threads. The profile is edited by plain line rewriting, not through
 * VmcliProfile.
 */
package com.ibm.storage.vmcli;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Test helper: runs vmcli as a user does, as its own process, in a fresh base folder that holds a
 * copy of scripts/vmcliprofile and of the stand-in backends in stubs/.
 */
public final class VmcliProcess {

	/** Exit code and standard output of one run. */
	public record Result(int rc, String out) {
	}

	private final File base;
	private final Map<String, String> env = new HashMap<String, String>();
	/**
	 * Counts starts; the Nth start writes outN.txt.
	 */
	private int runs = 0;

	private VmcliProcess(File base) {
		this.base = base;
	}

	/** A new base folder; the daemon's network port is a free one, so runs never meet a daemon outside the test. */
	public static VmcliProcess fresh() throws IOException {
		VmcliProcess p = new VmcliProcess(Files.createTempDirectory("vmcli").toFile());
		// The folder is deleted only when the test JVM exits, so the folders of all tests remain
		// until then.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(p.base)));
		FileUtils.copyFile(new File("scripts/vmcliprofile"), new File(p.base, "scripts/vmcliprofile"));
		FileUtils.copyDirectory(new File("stubs"), new File(p.base, "stubs"));
		// The stub files are made executable so they can be run as processes from the base folder.
		for (File f : new File(p.base, "stubs").listFiles()) {
			f.setExecutable(true);
		}
		// Port 0 asks the operating system for a free port; the socket closes right away, so the
		// port is likely, but not certain, to still be free when vmcli uses it.
		try (ServerSocket s = new ServerSocket(0)) {
			p.profile("DERBY_NETWORK_PORT", Integer.toString(s.getLocalPort()));
		}
		return p;
	}

	public File base() {
		return base;
	}

	/** Writes a file into the base folder. */
	public File file(String name, String content) throws IOException {
		File f = new File(base, name);
		FileUtils.writeStringToFile(f, content, StandardCharsets.UTF_8);
		return f;
	}

	/** Sets a key of this base's profile, replacing its old lines. */
	public void profile(String key, String value) throws IOException {
		File f = new File(base, "scripts/vmcliprofile");
		List<String> lines = new ArrayList<String>();
		for (String l : FileUtils.readLines(f, StandardCharsets.UTF_8)) {
			// Drops every line whose first token equals the key; a blank line yields an empty
			// token and is kept, and a comment is dropped only if its first token is exactly the
			// key.
			if (!l.trim().split("\\s+")[0].equals(key)) {
				lines.add(l);
			}
		}
		// The new line goes at the end, which also makes it win under the profile's last-line-wins
		// rule.
		lines.add(key + " " + value);
		FileUtils.writeLines(f, lines);
	}

	/** Sets an environment variable of the runs to come. */
	public void env(String key, String value) {
		env.put(key, value);
	}

	/** Starts vmcli with the given arguments without waiting for it; its output goes to outN.txt. */
	public Process start(String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// The child JVM receives DEBUG_CLI_DIR as a system property, not as an environment
		// variable.
		cmd.add("-DDEBUG_CLI_DIR=" + new File(base, "stubs").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(Vmcli.class.getName());
		for (String a : args) {
			cmd.add(a);
		}
		// Standard error is merged into standard output, so the output file holds both.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(base).redirectErrorStream(true);
		// runs is incremented before use, so the first start writes out1.txt.
		pb.redirectOutput(new File(base, "out" + ++runs + ".txt"));
		pb.environment().putAll(env);
		return pb.start();
	}

	/** Runs vmcli with the given arguments and waits at most two minutes for it. */
	public Result run(String... args) throws IOException, InterruptedException {
		Process p = start(args);
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			// After a forced kill, exitValue reports the kill, not a return code chosen by vmcli.
			p.destroyForcibly().waitFor();
		}
		// Reads the output file of the start just made, relying on runs as start left it.
		return new Result(p.exitValue(), FileUtils.readFileToString(new File(base, "out" + runs + ".txt"), StandardCharsets.UTF_8));
	}
}
