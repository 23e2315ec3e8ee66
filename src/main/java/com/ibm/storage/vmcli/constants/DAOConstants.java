/*
 * Database-layer constants; holds a SQLState to compare against.
 */
package com.ibm.storage.vmcli.constants;

/**
 * Constants of the database layer.
 */
public final class DAOConstants {

	private DAOConstants() {
	}

	/**
	 * SQLState of Derby's "ResultSet not open" error.
	 */
	public static final String RESULT_SET_NOT_OPEN_SQLCODE = "XCL16";
}
