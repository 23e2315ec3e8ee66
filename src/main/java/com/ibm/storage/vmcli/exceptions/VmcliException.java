/*
 * Base checked exception that adds two pieces of data to a message and cause. printStackTrace is
 * true unless the message-and-flag constructor turns it off. vmcliFunction is set only by the
 * cause-and-function constructor, and is null otherwise.
 */
package com.ibm.storage.vmcli.exceptions;

/**
 * Exception of vmcli. It may carry the name of the function whose command line failed, and
 * tells Vmcli.writeError whether the stack trace belongs in the log at error level.
 */
public class VmcliException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * True for every constructor except the one that takes the flag.
	 */
	private boolean printStackTrace = true;
	private String vmcliFunction = null;

	public VmcliException(String message) {
		super(message);
	}

	public VmcliException(String message, boolean printStackTrace) {
		super(message);
		this.printStackTrace = printStackTrace;
	}

	/**
	 * The message is the one of the cause.
	 */
	public VmcliException(Throwable cause) {
		// Null cause gives a null message, a cause with a message gives that message, and a cause
		// without one gives cause.toString(). For example, a NullPointerException with no message
		// yields "java.lang.NullPointerException".
		super(cause == null ? null : cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}

	public VmcliException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param vmcliFunction
	 *            the function whose command line failed; its usage is printed
	 */
	public VmcliException(Throwable cause, String vmcliFunction) {
		// Reuses the cause constructor so the message rule applies, then records the function.
		this(cause);
		this.vmcliFunction = vmcliFunction;
	}

	public String getVmcliFunction() {
		return vmcliFunction;
	}

	public boolean isPrintStackTrace() {
		return printStackTrace;
	}
}
