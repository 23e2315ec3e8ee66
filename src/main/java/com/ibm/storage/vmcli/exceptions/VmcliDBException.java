/*
 * Marks failures of the database layer, such as wrapped SQLExceptions, while passing every
 * argument to VmcliException. A cause alone therefore takes the cause's message.
 */
package com.ibm.storage.vmcli.exceptions;

/**
 * Exception of the database layer.
 */
public class VmcliDBException extends VmcliException {

	/**
	 * Fixed serialization id, as required of a serializable Exception subclass.
	 */
	private static final long serialVersionUID = 1L;

	public VmcliDBException(String message) {
		super(message);
	}

	public VmcliDBException(Throwable cause) {
		super(cause);
	}

	public VmcliDBException(String message, Throwable cause) {
		super(message, cause);
	}
}
