/*
 * Starts an external process and passes its stdout lines, read on the calling thread, and its
 * stderr lines, read on a helper thread, to two callbacks. It then waits for the process to end
 * and keeps its exit code. A failure in either callback ends the call with that callback's
 * exception; one in the stdout callback also destroys the process.
 */
package com.ibm.storage.vmcli.io;

import com.ibm.storage.vmcli.exceptions.VmcliException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * Runs an external program and hands its output lines to callbacks.
 */
public class Call {

	private static Logger mLog = LogManager.getLogger("FUNCTIONS");

	/**
	 * Stays -1 until a process has ended through waitFor.
	 */
	private int returnCode = -1;

	/**
	 * Starts the process, passes each stdout line to out and each stderr line to err (stderr is
	 * read on a second thread, so neither pipe blocks), and waits for the process to end.
	 * 
	 * @throws VmcliException
	 *             if the process cannot be started or a callback fails
	 */
	public void executeProcessBuilder(ProcessBuilder pb, ReaderCallback out, ReaderCallback err) throws VmcliException {
		mLog.debug("executing: " + pb.command());
		Process p;
		try {
			// A program that cannot be started (for example, a missing file) surfaces as
			// VmcliException.
			p = pb.start();
		} catch (IOException e) {
			throw new VmcliException(e);
		}
		final VmcliException[] errFailure = new VmcliException[1];
		// ThreadContext is per thread, so the caller's log context is copied into the stderr
		// thread to keep its log lines tagged the same way.
		final Map<String, String> logContext = ThreadContext.getImmutableContext();
		Thread errReader = new Thread(() -> {
			ThreadContext.putAll(logContext);
			try {
				readLines(p.getErrorStream(), err);
			} catch (VmcliException e) {
				errFailure[0] = e;
			}
		}, Thread.currentThread().getName() + "-stderr");
		errReader.start();
		try {
			// stdout is read to its end on this thread before waitFor, so a process that fills its
			// pipe cannot block.
			readLines(p.getInputStream(), out);
			returnCode = p.waitFor();
			// The join makes sure every stderr line is delivered and that errFailure is visible
			// before it is checked.
			errReader.join();
		} catch (InterruptedException e) {
			// On interrupt the process is destroyed and the interrupt flag is set again for
			// callers further up.
			p.destroy();
			Thread.currentThread().interrupt();
			throw new VmcliException(e);
		} catch (VmcliException e) {
			p.destroy();
			throw e;
		}
		mLog.debug("return code: " + returnCode);
		// A stderr callback failure is thrown only after the process has ended normally.
		if (errFailure[0] != null) {
			throw errFailure[0];
		}
	}

	/**
	 * Decodes as UTF-8 and closes the stream when it ends or fails; the callback's boolean result
	 * does not stop the reading.
	 */
	private static void readLines(InputStream is, ReaderCallback callback) throws VmcliException {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				callback.onLineRead(line);
			}
		} catch (IOException e) {
			throw new VmcliException(e);
		}
	}

	/**
	 * @return the exit code of the last process run, -1 before any
	 */
	public int getReturnCode() {
		return returnCode;
	}
}
