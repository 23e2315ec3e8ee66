/*
 * Shared base of the attach and detach functions. It keeps the backup id and VM list that the
 * subclasses fill, and builds from the stored VM backups of one backup an object list in the same
 * form a backup takes. functionName must be set first, because it decides whether the object list
 * also records pending tape offloads.
 */
package com.ibm.storage.vmcli.functions;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.constants.OffloadConstants;
import com.ibm.storage.vmcli.dao.IOffloadStatusDao;
import com.ibm.storage.vmcli.data.VMBackup;
import com.ibm.storage.vmcli.data.VMState;
import com.ibm.storage.vmcli.exceptions.VmcliException;

import java.util.List;

/**
 * Common part of attach and detach (the backend functions mount and unmount) of a backup.
 */
public abstract class FunctionAttachDetach extends Function {

    /**
     * Compared with the name given to setFunctionName; only ATTACH changes offload states.
     */
    public static final String ATTACH = "attach";
    public static final String DETACH = "detach";

    /** The backup attached or detached; "latest" when none is given. */
    protected String backupId = null;
    /** The VMs named by vminstanceuuid in the object list; null when there is none. */
    protected List<String> vmInstanceUuidList = null;

    private String functionName = null;

    /**
     * Call before createInfileFromBackupID; without it no offload state is written.
     */
    protected void setFunctionName(String name) {
        functionName = name;
    }

    /**
     * Builds the object list of the VMs stored for the backup, in the form of a backup's -I:
     * "datacenter:DC" before the "vmname:VM" lines of each datacenter. An attach (the start of an
     * offload) also marks each of these VMs TAPE_BACKUP_PENDING unless it has an offload state.
     *
     * @return the object list, null when the backup has no VM stored
     */
    protected String createInfileFromBackupID(String backupId) throws VmcliException {
        // Without an attach no offload DAO is fetched, so the loop only builds text.
        IOffloadStatusDao offloadDao = ATTACH.equals(functionName) ? mDaoFactory.getOffloadStatusDao(Vmcli.getConnection()) : null;
        StringBuilder infile = new StringBuilder();
        String datacenter = null;
        for (VMBackup vm : mDaoFactory.getVMBackupDao(Vmcli.getConnection()).findVMBackupsByDatacenter("%")) {
            // All stored VM backups are read and filtered here by backup id; a null backupId
            // matches none and gives a null result.
            if (!vm.getBackupId().equals(backupId)) {
                continue;
            }
            // A datacenter line is written whenever the datacenter differs from the previous VM's.
            // Example: DC1/a, DC1/b, DC2/c gives "datacenter:DC1", "vmname:a", "vmname:b",
            // "datacenter:DC2", "vmname:c"; VMs that are not grouped get repeated headers.
            if (!vm.getDataCenter().equals(datacenter)) {
                datacenter = vm.getDataCenter();
                infile.append("datacenter:").append(datacenter).append('\n');
            }
            infile.append("vmname:").append(vm.getVmName()).append('\n');
            // An existing offload state is left as it is, so a repeated attach does not reset a VM
            // to pending.
            if (offloadDao != null && offloadDao.findOffloadState(backupId, vm.getVmName()) == null) {
                VMState state = new VMState(vm.getRunId(), backupId, vm.getVmName());
                state.setOffloadState(OffloadConstants.OFFLOAD_STATES.TAPE_BACKUP_PENDING);
                offloadDao.insertOffloadState(state);
            }
        }
        return infile.length() > 0 ? infile.toString() : null;
    }
}
