/*
 * Declares checks on the database catalog. Callers can test whether a schema, a column or a named
 * constraint exists, and read a column's declared type, before relying on that structure.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.exceptions.VmcliDBException;

/**
 * Questions about the database structure.
 */
public interface IDbUtilsDao {

	boolean schemaExists(String schema) throws VmcliDBException;

	/**
	 * Answers for one column of one table in one schema.
	 */
	boolean columnExists(String schema, String table, String column) throws VmcliDBException;

	/**
	 * @return the column's data type, <code>null</code> if there is no such column.
	 */
	String getTypeOfColumn(String schema, String table, String column) throws VmcliDBException;

	boolean constraintExists(String constraint) throws VmcliDBException;
}
