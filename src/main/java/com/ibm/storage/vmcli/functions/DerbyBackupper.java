/*
 * Runs Derby's online backup system procedure on the application's shared connection, writing into
 * the profile's Derby backup directory. getInstance hands out one lazily created instance. backup
 * resolves the directory to an absolute path, picks the waiting or the no-wait procedure, and
 * wraps any SQLException in a VmcliDBException.
 */
package com.ibm.storage.vmcli.functions;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.dao.DaoFactory;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;
import com.ibm.storage.vmcli.exceptions.VmcliException;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Copies the vmcli database with Derby's online backup into the profile's DERBY_BACKUP_DIR; a
 * later backup replaces the earlier copy.
 */
public final class DerbyBackupper {

    private static Logger mLog = LogManager.getLogger("FUNCTIONS");
    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static DerbyBackupper mInstance = null;

    private DerbyBackupper() {
    }

    /**
     * @param daoFactory
     *            the caller's factory; the backup works on Vmcli.getConnection() directly.
     */
    public static synchronized DerbyBackupper getInstance(DaoFactory daoFactory) {
        if (mInstance == null) {
            mInstance = new DerbyBackupper();
        }
        return mInstance;
    }

    /**
     * @param wait
     *            true: wait for transactions in progress to end (SYSCS_BACKUP_DATABASE); false:
     *            fail if any are in progress (SYSCS_BACKUP_DATABASE_NOWAIT).
     */
    public void backup(boolean wait) throws VmcliException {
        // The configured directory is resolved against the process's working directory, so the
        // path logged is the one passed to Derby.
        String dir = new File(Vmcli.getVmcliProfile().getDerbyBackupDir()).getAbsolutePath();
        mLog.debug("backing up the database into " + dir);
        try {
            // The procedure name is chosen by wait, and the directory is bound as its single
            // parameter.
            CallableStatement cs = Vmcli.getConnection().prepareCall(
                    wait ? "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)" : "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE_NOWAIT(?)");
            cs.setString(1, dir);
            cs.execute();
            // The statement is closed here only after execute has succeeded.
            cs.close();
        } catch (SQLException e) {
            throw new VmcliDBException(e);
        }
        mLog.debug("database backup done");
    }
}
