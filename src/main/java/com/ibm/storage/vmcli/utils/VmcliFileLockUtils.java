/*
 * Opens a lock file for reading and writing and takes an exclusive NIO lock on it, returning the
 * channel and the lock together in a VmcliFileLock, which then owns both. Every failure path
 * closes the channel before throwing, so no open file is left behind.
 */
package com.ibm.storage.vmcli.utils;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.io.VmcliFileLock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Locks shared by vmcli processes, held on files in the base path.
 */
public final class VmcliFileLockUtils {

	private VmcliFileLockUtils() {
	}

	/**
	 * @param path
	 *            lock file; a relative path resolves against the base path
	 * @param wait
	 *            true waits until the lock is free, false fails at once if it is held
	 * @return the held lock
	 * @throws VmcliException
	 *             if the lock is held elsewhere (and wait is false) or the file cannot be used
	 */
	public static VmcliFileLock acquireFileLock(String path, boolean wait) throws VmcliException {
		File file = new File(path);
		// Relative lock paths resolve against the base path; without one they stay relative to the
		// working directory.
		if (!file.isAbsolute() && Vmcli.getBasePath() != null) {
			file = new File(Vmcli.getBasePath(), path);
		}
		FileChannel channel = null;
		FileLock lock = null;
		try {
			// Mode "rw" creates the lock file if it does not exist yet.
			channel = new RandomAccessFile(file, "rw").getChannel();
			// lock() blocks until the lock is free; tryLock() returns null when another process
			// holds it; OverlappingFileLockException means this JVM already holds an overlapping
			// lock on the file.
			lock = wait ? channel.lock() : channel.tryLock();
		} catch (IOException | OverlappingFileLockException e) {
			close(channel);
			throw new VmcliException("Unable to lock " + file.getAbsolutePath(), e);
		}
		// Only tryLock can produce null, so this branch is reached only when wait is false.
		if (lock == null) {
			close(channel);
			throw new VmcliException("Lock " + file.getAbsolutePath() + " is held by another process");
		}
		return new VmcliFileLock(channel, lock);
	}

	private static void close(FileChannel channel) {
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (IOException e) {
			// the lock was not taken; nothing to release
		}
	}
}
