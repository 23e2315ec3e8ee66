/*
 * Holds a lock and the file channel it was taken on, so both can be given up together.
 */
package com.ibm.storage.vmcli.io;

import com.ibm.storage.vmcli.exceptions.VmcliException;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * A lock held on a file, from VmcliFileLockUtils.acquireFileLock.
 */
public class VmcliFileLock {

	private final FileChannel channel;
	private final FileLock lock;

	public VmcliFileLock(FileChannel channel, FileLock lock) {
		this.channel = channel;
		this.lock = lock;
	}

	/**
	 * Releases the lock and closes its file.
	 */
	public void release() throws VmcliException {
		// The lock is released before the channel that holds it is closed.
		try {
			lock.release();
			channel.close();
		} catch (IOException e) {
			throw new VmcliException(e);
		}
	}
}
