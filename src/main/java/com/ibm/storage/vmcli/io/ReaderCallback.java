package com.ibm.storage.vmcli.io;

import com.ibm.storage.vmcli.exceptions.VmcliException;

/**
 * Receives the output lines of a process started by Call.
 */
public interface ReaderCallback {

	/**
	 * @param line
	 *            one line of output, without its line end
	 * @return true if the line was handled
	 */
	boolean onLineRead(String line) throws VmcliException;
}
