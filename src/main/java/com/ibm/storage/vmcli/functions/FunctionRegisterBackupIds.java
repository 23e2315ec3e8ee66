/*
 * Ties several backup ids together on the runs that hold the first one, without ever adding an id
 * twice to a run.
 */
package com.ibm.storage.vmcli.functions;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.dao.DaoFactory;
import com.ibm.storage.vmcli.dao.IBackupIdDao;
import com.ibm.storage.vmcli.data.BackupId;
import com.ibm.storage.vmcli.data.Run;
import com.ibm.storage.vmcli.exceptions.VmcliException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Ties backup ids of one backup together, e.g. a TSM backup to the FCM backup it was made from.
 */
public final class FunctionRegisterBackupIds {

    /**
     * Only static use.
     */
    private FunctionRegisterBackupIds() {
    }

    /**
     * Every run holding the first id gets the others as backup ids too, so the TSM run is also
     * found by the FCM backup id. The runs of the other ids are left alone: an FCM run must keep
     * only the ids its backend reports, or the reconcile would take it as gone.
     *
     * @param backupIds
     *            the run's own ids first, then the ids to tie to them
     */
    public static void RegisterBackupIds(LinkedList<String> backupIds, DaoFactory daoFactory) throws VmcliException {
        IBackupIdDao backupIdDao = daoFactory.getBackupIdDao(Vmcli.getConnection());
        // Only runs found by the first id are changed; an empty list makes LinkedList.getFirst
        // throw NoSuchElementException.
        for (Run run : daoFactory.getRunDao(Vmcli.getConnection()).findRuns(backupIds.getFirst())) {
            // The run's stored ids are collected first, and each id added here joins the list, so
            // an id repeated in backupIds is inserted only once. Example: ids [a, b, b] on a run
            // holding a add b once.
            List<String> known = new ArrayList<String>();
            for (BackupId b : backupIdDao.findBackupIds(run.getId())) {
                known.add(b.getBackupId());
            }
            for (String id : backupIds) {
                if (!known.contains(id)) {
                    backupIdDao.insertBackupId(new BackupId(run.getId(), id));
                    known.add(id);
                }
            }
        }
    }
}
