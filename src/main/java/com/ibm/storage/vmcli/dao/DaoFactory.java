/*
 * Creates a fresh Derby DAO on every call, bound to the connection the caller passes in, with no
 * caching. Callers get a new DAO per use, and every DAO works only through the caller's
 * connection.
 */
package com.ibm.storage.vmcli.dao;

import java.sql.Connection;

/**
 * Hands out the Derby DAOs, each working on the given connection.
 */
public class DaoFactory {

	/**
	 * The daemon calls this on every cycle, so each pass uses a new task DAO over the current
	 * connection.
	 */
	public ITaskDao getTaskDao(final Connection con) {
		return new DerbyTaskDao(con);
	}

	public ITaskTypeDao getTaskTypeDao(final Connection con) {
		return new DerbyTaskTypeDao(con);
	}

	public IRunDao getRunDao(final Connection con) {
		return new DerbyRunDao(con);
	}

	public IVmBackupDao getVMBackupDao(final Connection con) {
		return new DerbyVmBackupDao(con);
	}

	public IBackupIdDao getBackupIdDao(final Connection con) {
		return new DerbyBackupIdDao(con);
	}

	public ISettingDao getSettingDao(final Connection con) {
		return new DerbySettingDao(con);
	}

	public IRunDetailDao getRunDetailDao(final Connection con) {
		return new DerbyRunDetailDao(con);
	}

	public IOffloadStatusDao getOffloadStatusDao(final Connection con) {
		return new DerbyOffloadStatusDao(con);
	}

	public ITagTypeDao getTagTypeDao(final Connection con) {
		return new DerbyTagTypeDao(con);
	}
}
