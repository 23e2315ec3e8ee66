/*
 * Finds, inserts and deletes Setting rows one name at a time. Each call prepares and closes its
 * own statement and rethrows SQLException as VmcliDBException.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.data.Setting;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes rows of vmcli.settings, name/value pairs with unique names.
 */
public class DerbySettingDao extends DerbyDao implements ISettingDao {

	public DerbySettingDao(final Connection con) {
		super(con);
	}

	/**
	 * @return the setting of that name, <code>null</code> if there is none.
	 */
	@Override
	public Setting findSetting(final String name) throws VmcliDBException {
		mLog.debug("find Setting by name: " + name);
		Setting s = null;
		try {
			PreparedStatement ps = con.prepareStatement("SELECT setting_name, setting_value FROM vmcli.settings WHERE setting_name=?");
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			// SETTING_NAME is the primary key, so at most one row comes back.
			if (rs.next()) {
				s = new Setting(rs.getString(1), rs.getString(2));
				mLog.debug("found setting value: " + s.getValue());
			}
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		return s;
	}

	/**
	 * Deletes the setting with the name of s; an unknown name is no error.
	 */
	@Override
	public void deleteSetting(final Setting s) throws VmcliDBException {
		mLog.debug("delete Setting: " + s.getName());
		try {
			// Rows are matched by name alone; the value held by s plays no part.
			PreparedStatement ps = con.prepareStatement("DELETE FROM vmcli.settings WHERE setting_name=?");
			ps.setString(1, s.getName());
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	}

	@Override
	public void insertSetting(final Setting s) throws VmcliDBException {
		mLog.debug("insert Setting: " + s.getName() + "=" + s.getValue());
		try {
			// Inserting a name that is already stored violates the primary key and surfaces as
			// VmcliDBException. This class has no update statement, so changing a value means
			// delete and then insert.
			PreparedStatement ps = con.prepareStatement("INSERT INTO vmcli.settings (setting_name, setting_value) VALUES (?,?)");
			ps.setString(1, s.getName());
			ps.setString(2, s.getValue());
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	}
}
