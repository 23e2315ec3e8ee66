/*
 * Declares lookup, deletion and insertion of the name/value settings kept in the database, keyed
 * by setting name.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.data.Setting;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

/**
 * Access to the stored settings.
 */
public interface ISettingDao {

	/**
	 * @return the setting, <code>null</code> if none.
	 */
	Setting findSetting(String name) throws VmcliDBException;

	/**
	 * Removes the setting named by s.
	 */
	void deleteSetting(Setting s) throws VmcliDBException;

	void insertSetting(Setting s) throws VmcliDBException;
}
