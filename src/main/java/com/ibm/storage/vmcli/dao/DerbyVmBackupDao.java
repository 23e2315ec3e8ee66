/*
 * Stores and reads VM backup records, with their datastores and disks, in the vmcli schema through
 * JDBC prepared statements on the one connection given at construction. Writes follow an order:
 * insertVmBackup reads back the vm_backup_id that datastore rows carry as their vm backup id,
 * insertDatastore fills in the datastore id, and insertDisk reads that id from the disk's
 * datastore. Readers turn each result row into a VMBackup by column position and, in some queries,
 * enrich it with findDisks, findDatastores or the device class, each costing further queries per
 * row. Apart from a disk constraint violation and failures while closing, SQL errors are rethrown
 * wrapped in VmcliDBException.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.constants.DAOConstants;
import com.ibm.storage.vmcli.constants.OffloadConstants;
import com.ibm.storage.vmcli.constants.VmcliConstants;
import com.ibm.storage.vmcli.constants.VmcliConstants.ATTACHED_STATES;
import com.ibm.storage.vmcli.data.DatastoreBackup;
import com.ibm.storage.vmcli.data.VMBackup;
import com.ibm.storage.vmcli.data.VMDatastore;
import com.ibm.storage.vmcli.data.VMDisks;
import com.ibm.storage.vmcli.data.VMState;
import com.ibm.storage.vmcli.exceptions.VmcliDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAO for the vm_backup table and its datastore and disk child tables. No method here commits,
 * rolls back or closes the connection, so commit behaviour is whatever the connection is set to.
 */
public class DerbyVmBackupDao extends DerbyDao implements IVmBackupDao {
	
	/**
	 * Keeps no state of its own; the connection goes straight to the superclass and is shared by
	 * every method.
	 */
	public  DerbyVmBackupDao(Connection con) {
		super(con);
	}

	/**
	 * Inserts one vm_backup row, writes the generated key into the given object and returns it. No
	 * key, or more than one, raises VmcliDBException after the row has been written, and this
	 * method does not undo that write. If reading the key fails with the SQL state in
	 * RESULT_SET_NOT_OPEN_SQLCODE, the row is looked up instead and a new object built from the
	 * database is returned. Callers must therefore use the return value rather than rely on the
	 * argument's id.
	 */
	@Override
	public VMBackup insertVmBackup(VMBackup vmBackup) throws VmcliDBException {
		
		String sql = "INSERT INTO vmcli.vm_backup (run_id, backup_id, vmname, vminstanceuuid, vmuuid, datacenter, esxhost, attachedstate, createdate, isTemplate) VALUES (?,?,?,?,?,?,?,?,?,?)";
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {        		
			// RETURN_GENERATED_KEYS is what lets getGeneratedKeys below return the identity value;
			// without it no id could be read back.
			ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			ps.setLong(1, vmBackup.getRunId());
			ps.setString(2, vmBackup.getBackupId());
			ps.setString(3, vmBackup.getVmName());
        	ps.setString(4, vmBackup.getVmInstanceUuid());
        	ps.setString(5, vmBackup.getVmUuid());
        	ps.setString(6, vmBackup.getDataCenter());
        	ps.setString(7, vmBackup.getEsxHost());
        	// The attached state must be set: a null here raises NullPointerException, which is
        	// not a SQLException and so passes the catch below unwrapped. It is stored by enum
        	// name so readers can restore it with valueOf.
        	ps.setString(8, vmBackup.getAttachedState().toString());
        	
        	// A missing create date becomes SQL NULL; otherwise the date is stored with
        	// millisecond precision as a Timestamp.
        	if (vmBackup.getCreateDate() == null) 
        		ps.setString(9, null);
        	else
        		ps.setTimestamp(9,  new Timestamp(vmBackup.getCreateDate().getTime()));
        	
        	// The template flag is stored as the text true or false. Readers parse it back, some
        	// with Boolean.valueOf and some by a case-insensitive compare with true.
        	ps.setString(10, Boolean.valueOf(vmBackup.isTemplate()).toString());
        	
        	
        	ps.execute();
        	rs = ps.getGeneratedKeys();
        	if (rs.next()) {
        		vmBackup.setId(rs.getLong(1));
        		mLog.debug("inserted vm backup into DB, generated key: " + rs.getLong(1));
        		// A second generated key means the statement produced more than one row id, which
        		// cannot be mapped onto one object.
        		if (rs.next()) {
        			throw new VmcliDBException("Multiple entries in ResultSet object after insert operation");
        		}
        	} else {
        		mLog.debug("inserted vm backup into DB, unable to get generated key");
        		throw new VmcliDBException("Inserted Run into DB, unable to get generated key");
        	}
        	
		} catch (SQLException e) {
            mLog.debug("SQLException! SQL State: " + e.getSQLState() + ", vendor specific return code: " + e.getErrorCode());
			// generated keys not readable: look the inserted row up instead
			if (e.getSQLState().equals(DAOConstants.RESULT_SET_NOT_OPEN_SQLCODE))
			{
				mLog.error("Retrieving resultset from newly inserted VMBackup failed, applying alternative method");
				// The lookup keys are run id, backup id and VM uuid. The object returned is built
				// from the stored row, so fields findVmBackup does not read, such as attachedTo,
				// are not filled from the database.
				VMBackup newVMbackup = findVmBackup(vmBackup.getRunId(), vmBackup.getBackupId(), vmBackup.getVmUuid());
				if (newVMbackup != null) {
					mLog.error("Found match! VMBackup-ID = " + newVMbackup.getId());
					return newVMbackup;
				} else {
					mLog.error("Found no match! Giving up");
					throw new VmcliDBException(e);
				}
			}
			throw new VmcliDBException(e);

		} finally {
			// Each resource is closed in its own try, so a failure closing the statement still
			// lets the result set be closed; close errors are only logged.
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					mLog.debug("Could not close query.");
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					mLog.debug("Could not close resultset.");
				}
			}
		}
		return vmBackup;
	}

	/**
	 * Deletes the row with the given vm_backup_id. Returns true whenever the statement runs,
	 * including when no row matched; only a SQL failure is reported, as VmcliDBException.
	 */
	@Override
	public boolean deleteVmBackup(long id) throws VmcliDBException {
		mLog.debug("deleting from vm_backup where vm_backup_id=" + id);

		String sql = "DELETE FROM vmcli.vm_backup " + " where vm_backup_id=?";	
		
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, id);
 
			ps.execute();			        	
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		return true;
	}

	/**
	 * Loads the vm_backup row for one run, backup and VM uuid, or returns null when there is none.
	 * If several rows match, each replaces the previous object and the last one read is returned.
	 * Only vm_backup columns are read: disks, datastores, attachedTo and task fields are left
	 * unset.
	 */
	@Override
	public VMBackup findVmBackup(long runId, String backupId, String vmuuid) throws VmcliDBException {
		mLog.debug("find vmBackup for runid=" + runId+ " and backupId=" + backupId + " and vmuuid=" + vmuuid);
		ResultSet rs;
		VMBackup vmBackup = null;
		String vmInstanceUuid;
		String vmUuid;
		String dataCenter;
		String esxHost;
		String usabilityState;
		String isTemplate;
		Date createDate;
		
        String sql = "SELECT vm_backup_id,run_id, backup_id, vmname, vminstanceuuid, vmuuid, datacenter, esxhost, attachedstate, createdate, istemplate FROM vmcli.vm_backup "
				+ "where run_id=? and backup_id=? and vmuuid=?";	

        try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, runId);
			ps.setString(2, backupId);
			ps.setString(3, vmuuid);
			rs = ps.executeQuery();
			while (rs.next()) {
				// The constructor takes the first four selected columns in order: vm_backup_id,
				// run_id, backup_id and vmname. All getters read by position, so the SELECT list
				// and these indices must change together.
				vmBackup = new VMBackup(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4));

				vmInstanceUuid = rs.getString(5);				
				if (vmInstanceUuid != null)
					vmBackup.setVmInstanceUuid(vmInstanceUuid);

				vmUuid = rs.getString(6);				
				if (vmUuid != null)
					vmBackup.setVmUuid(vmUuid);
				
				dataCenter = rs.getString(7);				
				if (dataCenter != null)
					vmBackup.setDataCenter(dataCenter);

				
				esxHost = rs.getString(8);				
				if (esxHost != null)
					vmBackup.setEsxHost(esxHost);
				
				// valueOf needs the exact enum constant name; any other stored text throws
				// IllegalArgumentException, which is not caught here.
				usabilityState = rs.getString(9);
				if (usabilityState != null)
					vmBackup.setAttachedState(VmcliConstants.ATTACHED_STATES.valueOf(usabilityState));

				createDate = rs.getTimestamp(10);
				if (createDate != null)
					vmBackup.setCreateDate(createDate);
				
				isTemplate = rs.getString(11);
				// Boolean.valueOf yields true only for true in any letter case, so any other
				// stored text reads as false.
				if (isTemplate != null) 
					vmBackup.setTemplate(Boolean.valueOf(isTemplate));
			}
			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		} 
		
		return vmBackup;
	}
	
	/**
	 * Adds a datastore for a VM backup unless one with the same vm_backup_id and datastore URL
	 * already exists. In that case no row is written: the existing id is copied into the given
	 * object and it is returned, even if its datastore name differs from the stored one. Otherwise
	 * the insert follows the same generated-key and fallback scheme as insertVmBackup.
	 */
	@Override
	public VMDatastore insertDatastore(VMDatastore datastore) throws VmcliDBException {
		
		// This pre-check makes repeated calls for the same backup and URL share one
		// vm_datastore_id. For example, adding the same URL twice for backup 7 writes one row, and
		// both objects get its id.
		VMDatastore foundDatastore = findDatastore(datastore.getVmBackupId(), datastore.getDatastoreUrl());
		if ( foundDatastore != null ) {
			datastore.setVmDatastoreId(foundDatastore.getVmDatastoreId());
			return datastore;
		}
		String sql = "INSERT INTO vmcli.vm_backup_datastores (vm_backup_id, datastoreurl, datastorename) VALUES (?,?,?)";
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {        		
			ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			ps.setLong(1, datastore.getVmBackupId());
			ps.setString(2, datastore.getDatastoreUrl());
			ps.setString(3, datastore.getDatastoreName());
			ps.execute();			        
        	rs = ps.getGeneratedKeys();
        	if (rs.next()) {
        		datastore.setVmDatastoreId(rs.getLong(1));
        		mLog.debug("inserted vm datastore into DB, generated key: " + rs.getLong(1));
        		if (rs.next()) {
        			throw new VmcliDBException("Multiple entries in ResultSet object after insert operation");
        		}
        	} else {
        		mLog.debug("inserted vm datastore into DB, unable to get generated key");
        		throw new VmcliDBException("Inserted Run into DB, unable to get generated key");
        	}			
			mLog.debug("inserted vm backup datstores into DB");			
		} catch (SQLException e) {
            mLog.debug("SQLException! SQL State: " + e.getSQLState() + ", vendor specific return code: " + e.getErrorCode());
			if (e.getSQLState().equals(DAOConstants.RESULT_SET_NOT_OPEN_SQLCODE))
			{
				mLog.error("Retrieving resultset from newly inserted Datastore failed, applying alternative method");
				// The fallback uses the same lookup as the pre-check. The object it returns has
				// the backup id, URL and id but not the datastore name, since findDatastore does
				// not select it.
				VMDatastore newDatastore = findDatastore(datastore.getVmBackupId(), datastore.getDatastoreUrl());
				if (newDatastore != null) {
					mLog.error("Found match! VMDatatore-ID = " + newDatastore.getDatastoreUrl());
					return newDatastore;
				} else {
					mLog.error("Found no match! Giving up");
					throw new VmcliDBException(e);
				}
			}
			throw new VmcliDBException(e);

		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					mLog.debug("Could not close query.");
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					mLog.debug("Could not close resultset.");
				}
			}
		}
		return datastore;
	}
	
	/**
	 * Inserts one disk row and returns the same object, with no id read back. The disk must
	 * already hold a datastore whose id is set, such as the one insertDatastore fills in. A null
	 * datastore raises NullPointerException before the insert.
	 */
	@Override
	public VMDisks insertDisk(VMDisks disk) throws VmcliDBException {
		
		String sql = "INSERT INTO vmcli.vm_backup_disks (vm_backup_id, vm_datastore_id, diskkey, disklabel, disksize, parentdiskfile) VALUES (?,?,?,?,?,?)";
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {        		
			// Unlike the other inserts, no generated keys are requested, so the result set
			// variable stays null and the finally block only closes the statement.
			ps = con.prepareStatement(sql);
			ps.setLong(1, disk.getVmBackupId());
			ps.setLong(2, disk.getVmDatastore().getVmDatastoreId());
			ps.setInt(3, disk.getDiskKey());
			ps.setString(4, disk.getDiskLabel());
			// Disk size is stored as text, exactly as the object holds it.
			ps.setString(5, disk.getDiskSize());
			ps.setString(6, disk.getParentDiskFile());	
			
			mLog.debug("Inserting vm backup disks into DB [VmBackupId: " + disk.getVmBackupId() + ", vmDatastorid: " + disk.getVmDatastore().getVmDatastoreId() +
						", diskkey: " + disk.getDiskKey() + ", disklabel: " + disk.getDiskLabel() + ", disksize: " + disk.getDiskSize() + ", parentdiskfile: " +
						disk.getParentDiskFile() + "]");
			ps.execute();			        
        	mLog.debug("inserted vm backup disks into DB");
		} catch(SQLIntegrityConstraintViolationException e) {
			mLog.debug("vm backup disks already present in the DB !!!");
		}
	     catch (SQLException e) {
           mLog.debug("insertDisk() - Catch SQL exception!");
            throw new VmcliDBException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					mLog.debug("Could not close query.");
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					mLog.debug("Could not close resultset.");
				}
			}
		}
		return disk;
	}

	/**
	 * Lists every backup whose datacenter matches the LIKE pattern; for example, passing % returns
	 * them all. The inner joins skip runs that have a delete date and backups whose run or task
	 * row is missing. Each VMBackup is filled with its disks and datastores, which costs two
	 * queries per backup plus one datastore lookup per disk. An empty list means no match.
	 */
	@Override
	public List<VMBackup> findVMBackupsByDatacenter(String datacenter) throws VmcliDBException {
		mLog.debug("find vmBackup for datacenter=" + datacenter);
		ResultSet rs;
		VMBackup vmBackup = null;
		List<VMBackup> vmBackupList = new ArrayList<VMBackup>();
		String vmInstanceUuid;
		String vmuuid;
		String dataCenter;
		String esxHost;
		String attachedTo;
		String usabilityState;
		Date createDate;
		String taskName;
		String isTemplate;
		
        // Column positions: 1-4 feed the constructor, 5-11 are optional VM fields, 12 is the task
        // id, 13 the task name and 14 the template flag.
        String sql = "SELECT vm_backup_id,vb.run_id as run_id, vb.backup_id, vmname, vminstanceuuid, vb.vmuuid, datacenter, esxhost, attachedstate, attachedto, createdate, r.task_id as task_id, t.task_name as taskname, vb.isTemplate " +
				"FROM vmcli.vm_backup vb " +
				"inner join vmcli.runs r on r.run_id=vb.run_id and r.delete_date is null " +
				"inner join vmcli.tasks t on r.task_id = t.task_id " +
				"where datacenter like ?";
        

        try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, datacenter);
			rs = ps.executeQuery();
			while (rs.next()) {
				vmBackup = new VMBackup(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4));

				vmInstanceUuid = rs.getString(5);				
				if (vmInstanceUuid != null)
					vmBackup.setVmInstanceUuid(vmInstanceUuid);

				vmuuid = rs.getString(6);				
				if (vmuuid != null)
					vmBackup.setVmUuid(vmuuid);
				
				dataCenter = rs.getString(7);				
				if (dataCenter != null)
					vmBackup.setDataCenter(dataCenter);
				
				esxHost = rs.getString(8);				
				if (esxHost != null)
					vmBackup.setEsxHost(esxHost);
				
				usabilityState = rs.getString(9);
				if (usabilityState != null)
					vmBackup.setAttachedState(VmcliConstants.ATTACHED_STATES.valueOf(usabilityState));
				
				attachedTo = rs.getString(10);
				if (attachedTo != null)
					vmBackup.setAttachedTo(attachedTo);

				createDate = rs.getTimestamp(11);				
				if (createDate != null)
					vmBackup.setCreateDate(createDate);
				
				// The task id comes through the inner join on tasks, so it is present on every
				// row; getLong would return 0 for SQL NULL.
				vmBackup.setTaskId(rs.getLong(12));
				
				// Adding to the list before the remaining fields are set is harmless. The list
				// holds this same reference, and findDisks and findDatastores return the object
				// they are given, so later changes show in the list entry.
				vmBackupList.add(vmBackup);
				
				taskName = rs.getString(13);				
				if (taskName != null)
					vmBackup.setTaskName(taskName);
				
				isTemplate = rs.getString(14);	
				// Only a case-insensitive true sets the flag; any other value leaves it unset
				// here.
				if (isTemplate != null && isTemplate.equalsIgnoreCase("true")) 
					vmBackup.setTemplate(true);

				vmBackup = findDisks(vmBackup);
				vmBackup = findDatastores(vmBackup);
			}			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	
		if (vmBackupList != null)
			mLog.debug("found " + vmBackupList.size() + " VMs");
		
		return vmBackupList;
	}
	
	/**
	 * Same query and mapping as findVMBackupsByDatacenter, restricted to rows whose attachedstate
	 * is ATTACHED. Disks and datastores are not loaded, so the returned backups carry only the
	 * vm_backup, run and task columns.
	 */
	@Override
	public List<VMBackup> findAttachedVMBackupsByDatacenter(String datacenter) throws VmcliDBException {
		mLog.debug("find attached vmBackup for datacenter=" + datacenter);
		ResultSet rs;
		VMBackup vmBackup = null;
		List<VMBackup> vmBackupList = new ArrayList<VMBackup>();
		String vmInstanceUuid;
		String vmuuid;
		String dataCenter;
		String esxHost;
		String attachedTo;
		String usabilityState;
		Date createDate;
		String taskName;
		String isTemplate;
		
        String sql = "SELECT vm_backup_id,vb.run_id as run_id, vb.backup_id, vmname, vminstanceuuid, vb.vmuuid, datacenter, esxhost, attachedstate, attachedto, createdate, r.task_id as task_id, t.task_name as taskname, vb.isTemplate " +
				"FROM vmcli.vm_backup vb " +
				"inner join vmcli.runs r on r.run_id=vb.run_id and r.delete_date is null " +
				"inner join vmcli.tasks t on r.task_id = t.task_id " +
				"where datacenter like ? and vb.attachedstate=?";
        

        try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, datacenter);
			// The filter compares against the enum name, the same form that insertVmBackup and
			// updateUsabilityState write.
			ps.setString(2, ATTACHED_STATES.ATTACHED.toString());
			rs = ps.executeQuery();
			while (rs.next()) {
		vmBackup = new VMBackup(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4));

		vmInstanceUuid = rs.getString(5);				
		if (vmInstanceUuid != null)
			vmBackup.setVmInstanceUuid(vmInstanceUuid);

		vmuuid = rs.getString(6);				
		if (vmuuid != null)
			vmBackup.setVmUuid(vmuuid);
		
		dataCenter = rs.getString(7);				
		if (dataCenter != null)
			vmBackup.setDataCenter(dataCenter);
		
		esxHost = rs.getString(8);				
		if (esxHost != null)
			vmBackup.setEsxHost(esxHost);

		usabilityState = rs.getString(9);
		if (usabilityState != null)
			vmBackup.setAttachedState(VmcliConstants.ATTACHED_STATES.valueOf(usabilityState));

		attachedTo = rs.getString(10);
		if (attachedTo != null)
			vmBackup.setAttachedTo(attachedTo);

		createDate = rs.getTimestamp(11);				
		if (createDate != null)
			vmBackup.setCreateDate(createDate);
		
		vmBackup.setTaskId(rs.getLong(12));
		
		vmBackupList.add(vmBackup);
		
		taskName = rs.getString(13);				
		if (taskName != null)
			vmBackup.setTaskName(taskName);
		
		isTemplate = rs.getString(14);	
		if (isTemplate != null && isTemplate.equalsIgnoreCase("true")) 
			vmBackup.setTemplate(true);

			}			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	
		if (vmBackupList != null)
			mLog.debug("found " + vmBackupList.size() + " VMs");
		
		return vmBackupList;
	}
	
	/**
	 * Lists backups whose datacenter and VM name both match LIKE patterns, from runs without a
	 * delete date. Each backup is fully enriched before it is added, with device class, datastores
	 * and disks. That means three further queries per row plus one per disk.
	 */
	@Override
	public List<VMBackup> findVMBackupsByDatacenterVmname(String datacenter, String vmName) throws VmcliDBException {
		mLog.debug("find vmBackup for datacenter=" + datacenter + " and vmname=" + vmName);
		ResultSet rs;
		VMBackup vmBackup = null;
		List<VMBackup> vmBackupList = new ArrayList<VMBackup>();
		String vmInstanceUuid;
		String vmuuid;
		String dataCenter;
		String esxHost;
		String attachedTo;
		String usabilityState;
		Date createDate;
		String taskName;
		String isTemplate;
		
        String sql = "SELECT vm_backup_id,vb.run_id as run_id, vb.backup_id, vmname, vminstanceuuid, vb.vmuuid, datacenter, esxhost, attachedstate, attachedto, createdate, r.task_id as task_id, t.task_name as taskname, vb.isTemplate " +
				"FROM vmcli.vm_backup vb " +
				"inner join vmcli.runs r on r.run_id=vb.run_id and r.delete_date is null " +
				"inner join vmcli.tasks t on r.task_id = t.task_id " +
				"where datacenter like ? and vb.vmname like ?";
        

        try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, datacenter);
			ps.setString(2, vmName);
			rs = ps.executeQuery();
			while (rs.next()) {
				vmBackup = new VMBackup(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4));

		vmInstanceUuid = rs.getString(5);				
		if (vmInstanceUuid != null)
			vmBackup.setVmInstanceUuid(vmInstanceUuid);

		vmuuid = rs.getString(6);				
		if (vmuuid != null)
			vmBackup.setVmUuid(vmuuid);
		
		dataCenter = rs.getString(7);				
		if (dataCenter != null)
			vmBackup.setDataCenter(dataCenter);
		
		esxHost = rs.getString(8);				
		if (esxHost != null)
			vmBackup.setEsxHost(esxHost);
		
		usabilityState = rs.getString(9);
		if (usabilityState != null)
			vmBackup.setAttachedState(VmcliConstants.ATTACHED_STATES.valueOf(usabilityState));

		attachedTo = rs.getString(10);
		if (attachedTo != null)
			vmBackup.setAttachedTo(attachedTo);

		createDate = rs.getTimestamp(11);				
		if (createDate != null)
			vmBackup.setCreateDate(createDate);
		
		vmBackup.setTaskId(rs.getLong(12));
		
		taskName = rs.getString(13);				
		if (taskName != null)
			vmBackup.setTaskName(taskName);
		
		isTemplate = rs.getString(14);	
		if (isTemplate != null && isTemplate.equalsIgnoreCase("true")) 
			vmBackup.setTemplate(true);

		// The device class comes from the run details of any run linked to this backup id in
		// backup_ids, not only this row's run. It stays null when none is recorded.
		vmBackup.setDeviceClass(findDevClassNameByBackupid(vmBackup.getBackupId()));

		vmBackup = findDatastores(vmBackup);
		vmBackup = findDisks(vmBackup);
		vmBackupList.add(vmBackup);
			}			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	
		if (vmBackupList != null)
			mLog.debug("found " + vmBackupList.size() + " VMs");
		
		return vmBackupList;
	}
	
	/**
	 * Appends one VMDatastore per vm_backup_datastores row for the backup's id and returns the
	 * same object. Only id, backup id and URL are selected, so the datastore name stays unset.
	 * With no rows, the backup is returned unchanged.
	 */
	@Override
	public VMBackup findDatastores(VMBackup vmBackup) throws VmcliDBException {
				
		mLog.debug("find vmDatastore for vm_backup_id=" + vmBackup.getId());		

		ResultSet rs;
		VMDatastore datastore=null;

		
        String sql = "SELECT vm_datastore_id, vm_backup_id, datastoreurl FROM vmcli.vm_backup_datastores where vm_backup_id=?";	

        try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, vmBackup.getId());
			
			rs = ps.executeQuery();
			while (rs.next()) {
				datastore = new VMDatastore(rs.getLong(2), rs.getString(3));
				datastore.setVmDatastoreId(rs.getLong(1));
				vmBackup.addDatastore(datastore);
			}			
			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		} 
		return vmBackup;
	}
	
	/**
	 * Returns the datastore with the given primary key, or null if there is none. findDisks uses
	 * it to attach a datastore to each disk.
	 */
	private VMDatastore findDatastoreById(long vmDatastoreId) throws VmcliDBException {
		
		mLog.debug("find vmDatastore for vm_datastore_id=" + vmDatastoreId);		

		ResultSet rs;
		VMDatastore datastore=null;

		
        String sql = "SELECT vm_datastore_id, vm_backup_id, datastoreurl FROM vmcli.vm_backup_datastores where vm_datastore_id=?";	

        try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, vmDatastoreId);
			
			rs = ps.executeQuery();
			while (rs.next()) {
				datastore = new VMDatastore(rs.getLong(2), rs.getString(3));
				datastore.setVmDatastoreId(rs.getLong(1));
			}			
			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		} 
		return datastore;
	}
	
	/**
	 * Returns the datastore recorded for this backup and URL, or null; if several rows match, the
	 * last one read is returned. insertDatastore relies on the null result to decide whether to
	 * insert.
	 */
	private VMDatastore findDatastore(long vmBackupId, String datastoreUrl) throws VmcliDBException {
		
		mLog.debug("find vmDatastore for vm_backup_id=" + vmBackupId + " and datastoreurl=" + datastoreUrl);		

		ResultSet rs;
		VMDatastore datastore=null;

		
        String sql = "SELECT vm_datastore_id, vm_backup_id, datastoreurl FROM vmcli.vm_backup_datastores where vm_backup_id=? and datastoreurl=?";	

        try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, vmBackupId);
			ps.setString(2, datastoreUrl);
			
			rs = ps.executeQuery();
			while (rs.next()) {
				datastore = new VMDatastore(rs.getLong(2), rs.getString(3));
				datastore.setVmDatastoreId(rs.getLong(1));
			}			
			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		} 
		return datastore;
	}

	/**
	 * Appends one VMDisks per vm_backup_disks row of the backup and returns the same object. Each
	 * disk's datastore is fetched by its vm_datastore_id in a separate query and is null if that
	 * id has no row.
	 */
	@Override
	public VMBackup findDisks(VMBackup vmBackup) throws VmcliDBException {
				
		mLog.debug("find vmDatastore for vm_backup_id=" + vmBackup.getId());		

		ResultSet rs;
		VMDisks disk=null;
		String disklabel;
		String disksize;
		String parentDiskFile;

		
        String sql = "SELECT vm_backup_id,vm_datastore_id, diskkey, disklabel, disksize, parentdiskfile FROM vmcli.vm_backup_disks where vm_backup_id=?";	

        try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, vmBackup.getId());
			
			rs = ps.executeQuery();
			while (rs.next()) {
				// The constructor takes the vm_backup_id and the disk key; the optional text
				// columns are set only when they are not NULL.
				disk = new VMDisks(rs.getLong(1), rs.getInt(3));
				disk.setVmDatastore(findDatastoreById(rs.getLong(2)));
				
				disklabel = rs.getString(4);
				if (disklabel != null)
					disk.setDiskLabel(disklabel);
				
				disksize = rs.getString(5);
				if (disksize != null)
					disk.setDiskSize(disksize);

				parentDiskFile = rs.getString(6);				
				if (parentDiskFile != null)
					disk.setParentDiskFile(parentDiskFile);

				
				vmBackup.addDisks(disk);
			}			
			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		} 
		return vmBackup;
	}

	/**
	 * Deletes every VM row belonging to one run and backup id. Returns true whenever the statement
	 * runs, whether it removed zero rows or many.
	 */
	@Override
	public boolean deleteVmBackups(long runId, String backupId) throws VmcliDBException {
		mLog.debug("deleting from vm_backup where run_id=" + runId + " and backup_id=" + backupId);

		String sql = "DELETE FROM vmcli.vm_backup " + " where run_id=? and backup_id=?";	
		
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, runId);
			ps.setString(2, backupId);
 
			ps.execute();			        	
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		return true;
	}
	
	/**
	 * Returns the distinct datacenter names of backups whose run has no delete date. The list is
	 * created only on the first row, so with no data the result is null rather than empty, and
	 * callers must check for that.
	 */
	@Override
	public List<String> findDatacenterNames() throws VmcliDBException {
		
		mLog.debug("find datacenter names");
		
		ResultSet rs;
		ArrayList<String> datacenterList = null;

		
        String sql = "SELECT distinct datacenter FROM vmcli.vm_backup vmb, vmcli.runs r where vmb.run_id = r.run_id and r.delete_date is null";	

        try (PreparedStatement ps = con.prepareStatement(sql)) {
						
			rs = ps.executeQuery();
			while (rs.next()) {
				if (datacenterList == null)
					datacenterList = new ArrayList<String>();
				datacenterList.add(rs.getString(1));
			}			
			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		} 
		return datacenterList;

	}

	/**
	 * Reads the device class recorded in run details for the runs linked to a backup id and
	 * returns the text after the 13-character prefix. For example, DEVICE_CLASS=abc yields abc.
	 * Returns null when nothing matches; with several matches, the last row read wins.
	 */
	@Override
	public String findDevClassNameByBackupid(String backupId) throws VmcliDBException {
		mLog.debug("find DevClass by backupid");
		ResultSet rs;
		String deviceClass = null;
		
		String sql = "select rd.value from vmcli.backup_ids bi, vmcli.run_details rd where bi.backup_id=? and bi.run_id=rd.run_id and rd.value like 'DEVICE_CLASS=%'";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, backupId);
			rs = ps.executeQuery();
			while (rs.next()) {
				deviceClass = rs.getString(1).substring("DEVICE_CLASS=".length());
			}			
			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		} 
		return deviceClass;

		}

	/**
	 * Sets attachedstate, stored as the enum name. With only a backup id, every VM row of that
	 * backup is updated; with a backup id and an instance uuid, only that VM's rows. With a null
	 * backup id the statement has no WHERE clause and every row in the table changes. Returns true
	 * whenever the statement runs.
	 */
	@Override
	public boolean updateUsabilityState(ATTACHED_STATES newState, String backupId, String vmInstanceUuid)
			throws VmcliDBException {
		
		String sql = "UPDATE vmcli.vm_backup set attachedstate=?";
		if (backupId != null)
			sql = sql + " where backup_id=?";
		if (vmInstanceUuid != null)
			sql = sql + " and vminstanceuuid=? ";
		
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			// Placeholders are numbered by position: 1 is the state, 2 the backup id and 3 the
			// instance uuid, matching the order in which the clauses were appended.
			ps.setString(1, newState.toString());
			if (backupId != null)
				ps.setString(2, backupId);
			if (vmInstanceUuid != null)
				ps.setString(3, vmInstanceUuid);
			ps.execute();
			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		} 
	  	return true;
	}

	/**
	 * Returns each distinct attachedstate stored for the backup's VM rows; an empty list means no
	 * rows. A NULL or unknown stored state makes valueOf throw, and that is not caught here.
	 */
	@Override
	public List<ATTACHED_STATES> findAttachedStateByBackupID(String backupId)
			throws VmcliDBException {
		mLog.debug("find attached states for backupid=" + backupId);		
		ResultSet rs;
		
		List<ATTACHED_STATES> vmStates = new ArrayList<ATTACHED_STATES>();
		
        String sql = "SELECT distinct(attachedstate) FROM vmcli.vm_backup where backup_id=?";	

        try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, backupId);
			rs = ps.executeQuery();
			while (rs.next()) {
				vmStates.add(VmcliConstants.ATTACHED_STATES.valueOf(rs.getString(1)));
			}			
			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		} 
		return vmStates;
	}


	/**
	 * Writes the target instance uuid into attachedto, building the WHERE clause the same way as
	 * updateUsabilityState. A backup id alone covers all VMs of the backup, a backup id plus
	 * instance uuid covers one VM, and a null backup id covers every row.
	 */
	@Override
	public boolean updateAttachedTo(String backupId, String vmInstanceUuid, String targetvmInstanceUuid)
			throws VmcliDBException {
		
		String sql = "UPDATE vmcli.vm_backup set attachedto=?";
		if (backupId != null)
			sql = sql + " where backup_id=?";
		if (vmInstanceUuid != null)
			sql = sql + " and vminstanceuuid=? ";
		
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, targetvmInstanceUuid);
			if (backupId != null)
				ps.setString(2, backupId);
			if (vmInstanceUuid != null)
				ps.setString(3, vmInstanceUuid);
			ps.execute();
			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		} 
	  	return true;
	}

	/**
	 * Builds a report with one row per VM, identified by name, instance uuid and uuid, taken from
	 * the backup with the highest vm_backup_id. Each row carries run status, start and end dates,
	 * task name and any offload state, newest create date first.
	 */
	@Override
	public List<VMBackup> findVMBackupReport(String datacenter, Date fromDate, Date toDate, boolean showOnlyValidBackups)
			throws VmcliDBException {
		mLog.debug("find vmBackup for datacenter=" + datacenter);
		ResultSet rs;
		VMBackup vmBackup = null;
		List<VMBackup> vmBackupList = new ArrayList<VMBackup>();
		String vmInstanceUuid;
		String vmuuid;
		String dataCenter;
		String esxHost;
		String attachedTo;
		String usabilityState;
		Date createDate;
		String taskName;
		String runStatus;
		Date startDate;
		Date endDate;
		VMState vmState;
		String state;
		String tsmBackupId;
		String isTemplate;
		
        // The left outer join keeps VMs that have no offload_status row, leaving columns 17 and 18
        // NULL. The string ends in inner join, so one of the two subqueries below must always be
        // appended.
        String sql = "SELECT vb.vm_backup_id, vb.run_id,vb.backup_id,vb.vmname,\tvb.vminstanceuuid,vb.vmuuid,vb.datacenter,vb.esxhost, vb.attachedstate, vb.attachedto, vb.createdate, r.task_id as task_id, t.task_name as taskname, "
                + " r.status as status,r.run_start_date as start_date, r.run_end_date as end_date, os.offload_state as offload_state, os.tsm_backup_id as tsm_backup_id, vb.isTemplate as isTemplate FROM  vmcli.vm_backup vb " +
				"inner join vmcli.runs r on r.run_id=vb.run_id " +
                "inner join vmcli.tasks t on r.task_id = t.task_id " +
                "left outer join vmcli.offload_status os on r.run_id=os.run_id and vb.backup_id=os.backup_id and vb.vmname=os.vmname inner join";
        
        // Grouping by the three identity columns and taking max(vm_backup_id) picks one backup per
        // VM. With showOnlyValidBackups, that maximum is taken only over backups of success or
        // warning runs without a delete date; otherwise it is taken over all backups.
        if (showOnlyValidBackups) {
        	sql = sql + " (SELECT max(vm_backup_id) as vm_backupid FROM  vmcli.vm_backup vb inner join vmcli.runs vbr on vb.run_id=vbr.run_id and vbr.status in ('success', 'warning') and vbr.delete_date is null group by vmname,vminstanceuuid, vmuuid) tvb on tvb.vm_backupid=vb.vm_backup_id";
        } else {
        	sql = sql + " (SELECT max(vm_backup_id) as vm_backupid FROM  vmcli.vm_backup vb group by vmname,vminstanceuuid, vmuuid) tvb on tvb.vm_backupid=vb.vm_backup_id";
        }
        
        // Base filter: success and warning runs are kept only if not deleted, while error runs are
        // kept regardless of delete date.
        sql = sql + " where (r.status in ('success','warning') and r.delete_date is null or r.status='error')";
        
        boolean limitByDatacenter = false;
        boolean limitByFromDate = false;
        
        if (datacenter != null) {
        	sql = sql + " and datacenter like ?";
        	limitByDatacenter = true;
        }
        // Either date filter also drops error runs, which the base filter would otherwise keep.
        // Both bounds compare run_end_date exclusively.
        if (fromDate != null) {
        	sql = sql + " and r.status in ('success','warning') and r.delete_date is null and r.run_end_date > ? ";
        	limitByFromDate = true;
        }
        if (toDate != null) {
        	sql = sql + " and r.status in ('success','warning') and r.delete_date is null and r.run_end_date < ?";
        }
        
        sql = sql + " order by vb.createdate desc";
        
    	mLog.debug("SQL statement to run: " + sql);
        

        try (PreparedStatement ps = con.prepareStatement(sql)) {
        	
        	// parameter positions depend on which optional filters were appended
        	if (limitByDatacenter) 
        		ps.setString(1, datacenter);
        	if (limitByDatacenter && limitByFromDate) 
        		ps.setTimestamp(2, new Timestamp(fromDate.getTime()));
        	if (!limitByDatacenter && limitByFromDate)
        		ps.setTimestamp(1, new Timestamp(fromDate.getTime()));        		
        	if (!limitByDatacenter && !limitByFromDate && toDate != null)
        		ps.setTimestamp(1, new Timestamp(toDate.getTime()));
        	// Examples: datacenter and both dates bind 1, 2 and 3; datacenter and toDate bind 1
        	// and 2 through the else branch; fromDate and toDate bind 1 and 2; toDate alone binds
        	// 1.
        	if (limitByDatacenter && limitByFromDate && toDate != null) {
        		ps.setTimestamp(3, new Timestamp(toDate.getTime()));
        	} else {
        		if ((limitByDatacenter || limitByFromDate) && toDate != null)
        			ps.setTimestamp(2, new Timestamp(toDate.getTime()));
        	}
			rs = ps.executeQuery();
			while (rs.next()) {
				vmBackup = new VMBackup(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4));

				vmInstanceUuid = rs.getString(5);				
				if (vmInstanceUuid != null)
					vmBackup.setVmInstanceUuid(vmInstanceUuid);

				vmuuid = rs.getString(6);				
				if (vmuuid != null)
					vmBackup.setVmUuid(vmuuid);
				
				dataCenter = rs.getString(7);				
				if (dataCenter != null)
					vmBackup.setDataCenter(dataCenter);
				
				esxHost = rs.getString(8);				
				if (esxHost != null)
					vmBackup.setEsxHost(esxHost);

				usabilityState = rs.getString(9);
				if (usabilityState != null)
					vmBackup.setAttachedState(VmcliConstants.ATTACHED_STATES.valueOf(usabilityState));

				attachedTo = rs.getString(10);
				if (attachedTo != null)
					vmBackup.setAttachedTo(attachedTo);

				createDate = rs.getTimestamp(11);				
				if (createDate != null)
					vmBackup.setCreateDate(createDate);
				
				vmBackup.setTaskId(rs.getLong(12));
				
				vmBackupList.add(vmBackup);
				
				taskName = rs.getString(13);				
				if (taskName != null)
					vmBackup.setTaskName(taskName);
				
				runStatus = rs.getString(14);				
				if (runStatus != null)
					vmBackup.setRunStatus(runStatus);			
				
				startDate = rs.getTimestamp(15);				
				if (startDate != null)
					vmBackup.setStartDate(startDate);
				
				endDate = rs.getTimestamp(16);				
				if (endDate != null)
					vmBackup.setEndDate(endDate);
				
				// A VMState is built for every row but attached only when an offload state exists.
				// The tsm_backup_id set below therefore reaches the caller only on rows that also
				// have an offload state.
				vmState = new VMState(vmBackup.getRunId(), vmBackup.getBackupId(), vmBackup.getVmName());
				state = rs.getString(17);				
				if (state != null) {
					// valueOf needs the stored text to be a constant name of OFFLOAD_STATES; other
					// text throws IllegalArgumentException.
					vmState.setOffloadState(OffloadConstants.OFFLOAD_STATES.valueOf(state));
					vmBackup.setOffloadState(vmState);
				}
				
				tsmBackupId = rs.getString(18);
				if (tsmBackupId != null)
					vmState.setTsmBackupId(tsmBackupId);

				isTemplate = rs.getString(19);	
				if (isTemplate != null && isTemplate.equalsIgnoreCase("true")) 
					vmBackup.setTemplate(true);

			
			}			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		
		return vmBackupList;
		
	}

	/**
	 * Deletes the rows of one VM instance within a backup. Returns true whenever the statement
	 * runs, even if nothing matched.
	 */
	@Override
	public boolean deleteVmBackupByVmInstanceUuid(String backupId, String vminstanceUuid)
			throws VmcliDBException {
		mLog.debug("deleting from vm_backup where backup_id=" + backupId);

		String sql = "DELETE FROM vmcli.vm_backup " + " where backup_id=? and vminstanceuuid=?";	
		
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, backupId);
			ps.setString(2, vminstanceUuid);
 
			ps.execute();			        	
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
		return true;
	}

	/**
	 * Lists datastores used by backups of runs without a delete date, optionally limited to a
	 * datacenter LIKE pattern. Grouping by all five selected columns drops duplicate rows; for
	 * example, two VMs of one backup on the same datastore with the same create date appear once.
	 * Each entry carries backup id, create date, datastore URL and name, and the run id is not
	 * passed on.
	 */
	@Override
	public List<DatastoreBackup> findDatastoreList(String datacenter)
			throws VmcliDBException {
		mLog.debug("find vmBackup for datacenter=" + datacenter);
		ResultSet rs;
		DatastoreBackup datastoreBackup = null;
		List<DatastoreBackup> datastoreList = new ArrayList<DatastoreBackup>();
		
		
        String sql = "select r.RUN_ID,BACKUP_ID,vb.createdate,vbd.datastoreurl,vbd.datastorename from vmcli.vm_backup vb " +
        		"join vmcli.vm_backup_datastores vbd on vb.vm_backup_id=vbd.vm_backup_id " +
        		"join vmcli.runs r on r.run_id=vb.run_id " +
        		"where r.delete_date is null";
        
        
        boolean limitByDatacenter = false;
        
        if (datacenter != null) {
        	sql = sql + " and vb.datacenter like ?";
        	limitByDatacenter = true;
        }
        
        
        sql = sql + " group by r.run_id, backup_id,vb.createdate,vbd.datastoreurl,vbd.datastorename";
        
        
        
    	mLog.debug("SQL statement to run: " + sql);
        

        try (PreparedStatement ps = con.prepareStatement(sql)) {
        	
        	// There is only one optional placeholder, so the datacenter is always parameter 1 when
        	// present.
        	if (limitByDatacenter) 
        		ps.setString(1, datacenter);

			rs = ps.executeQuery();
			while (rs.next()) {
				datastoreBackup = new DatastoreBackup(rs.getString(2), rs.getTimestamp(3), rs.getString(4), rs.getString(5));
				datastoreList.add(datastoreBackup);
			}			
		} catch (SQLException e) {
			throw new VmcliDBException(e);
		}
	
		
		return datastoreList;
	}

}
