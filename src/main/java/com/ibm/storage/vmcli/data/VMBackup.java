package com.ibm.storage.vmcli.data;

import com.ibm.storage.vmcli.constants.VmcliConstants;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * One VM backup record with its datastores, disks, attach state and the task and run it belongs
 * to. The two lists stay null until the first add.
 */
public class VMBackup extends VmcliData {

	private long id;

	private long runId;

	private String backupId = null;

	private String vmName = null;

	private String vmInstanceUuid = null;

	private String vmUuid = null;

	private String dataCenter = null;

	private String esxHost = null;

	private Date createDate = null;

	private List<VMDatastore> datastores = null;

	private List<VMDisks> disks = null;

	private VMState offloadState = null;

	private String deviceClass = null;

	private VmcliConstants.ATTACHED_STATES attachedState = null;

	private String attachedVMs = null;

	private String attachedTo = null;
	
	private long taskId;

	private String taskName = null;
	
	private String runStatus = null;
	
	private Date startDate = null;
	
	private Date endDate = null;
	
	private boolean isTemplate = false;

	public VMBackup(long id, long runId, String backupId, String vmName) {
		super();
		this.id = id;
		this.runId = runId;
		this.backupId = backupId;
		this.vmName = vmName;
	}
	

	public VMBackup() {}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the runId
	 */
	public long getRunId() {
		return runId;
	}

	/**
	 * @param runId the runId to set
	 */
	public void setRunId(long runId) {
		this.runId = runId;
	}

	/**
	 * @return the backupId
	 */
	public String getBackupId() {
		return backupId;
	}

	/**
	 * @param backupId the backupId to set
	 */
	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	/**
	 * @return the vmName
	 */
	public String getVmName() {
		return vmName;
	}

	/**
	 * @param vmName the vmName to set
	 */
	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	/**
	 * @return the vmInstanceUuid
	 */
	public String getVmInstanceUuid() {
		return vmInstanceUuid;
	}

	/**
	 * @param vmInstanceUuid the vmInstanceUuid to set
	 */
	public void setVmInstanceUuid(String vmInstanceUuid) {
		this.vmInstanceUuid = vmInstanceUuid;
	}

	/**
	 * @return the vmUuid
	 */
	public String getVmUuid() {
		return vmUuid;
	}

	/**
	 * @param vmUuid the vmUuid to set
	 */
	public void setVmUuid(String vmUuid) {
		this.vmUuid = vmUuid;
	}

	/**
	 * @return the dataCenter
	 */
	public String getDataCenter() {
		return dataCenter;
	}

	/**
	 * @param dataCenter the dataCenter to set
	 */
	public void setDataCenter(String dataCenter) {
		this.dataCenter = dataCenter;
	}

	/**
	 * @return the esxHost
	 */
	public String getEsxHost() {
		return esxHost;
	}

	/**
	 * @param esxHost the esxHost to set
	 */
	public void setEsxHost(String esxHost) {
		this.esxHost = esxHost;
	}

	/**
	 * @return the datastores
	 */
	public List<VMDatastore> getDatastores() {
		return datastores;
	}

	/**
	 * 
	 * @return the disks
	 */
	public List<VMDisks> getDisks() {

		return disks;
	}

	/**
	 * @param datastore
	 */
	public void addDatastore(VMDatastore datastore) {
		// The list is created on first add, so getDatastores returns null, not an empty list, for
		// a backup with no datastores.
		if (this.datastores == null) {
			this.datastores = new ArrayList<VMDatastore>();
		}
		this.datastores.add(datastore);
	}

	/**
	 * 
	 * @param disk
	 */
	public void addDisks(VMDisks disk) {
		// Same lazy creation as datastores. A non-null disk list always holds at least one entry.
		if (this.disks == null) {
			this.disks = new ArrayList<VMDisks>();
		}
		this.disks.add(disk);
	}

	/**
	 * @return the createDate
	 */
	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * @param createDate the createDate to set
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/**
	 * @return the offloadState
	 */
	public VMState getOffloadState() {
		return offloadState;
	}

	/**
	 * @param offloadState the offloadState to set
	 */
	public void setOffloadState(VMState offloadState) {
		this.offloadState = offloadState;
	}

	/**
	 * @return the deviceClass
	 */
	public String getDeviceClass() {
		return deviceClass;
	}

	/**
	 * @param deviceClass the deviceClass to set
	 */
	public void setDeviceClass(String deviceClass) {
		this.deviceClass = deviceClass;
	}

	/**
	 * @return the attachedState
	 */
	public VmcliConstants.ATTACHED_STATES getAttachedState() {
		return attachedState;
	}

	/**
	 * @param attachedState the attachedState to set
	 */
	public void setAttachedState(VmcliConstants.ATTACHED_STATES attachedState) {
		this.attachedState = attachedState;
	}

	/**
	 * @return the attachedVMs
	 */
	public String getAttachedVMs() {
		return attachedVMs;
	}

	/**
	 * @param attachedVMs the attachedVMs to set
	 */
	public void setAttachedVMs(String attachedVMs) {
		this.attachedVMs = attachedVMs;
	}

	/**
	 * @return the attachedTo
	 */
	public String getAttachedTo() {
		return attachedTo;
	}

	/**
	 * @param attachedTo the attachedTo to set
	 */
	public void setAttachedTo(String attachedTo) {
		this.attachedTo = attachedTo;
	}


	/**
	 * @return the taskId
	 */
	public long getTaskId() {
		return taskId;
	}


	/**
	 * @param taskId the taskId to set
	 */
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	/**
	 * @return the taskName
	 */
	public String getTaskName() {
		return taskName;
	}


	/**
	 * @param taskName the taskName to set
	 */
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}


	/**
	 * @return the runStatus
	 */
	public String getRunStatus() {
		return runStatus;
	}


	/**
	 * @param runStatus the runStatus to set
	 */
	public void setRunStatus(String runStatus) {
		this.runStatus = runStatus;
	}


	/**
	 * @return the startDate
	 */
	public Date getStartDate() {
		return startDate;
	}


	/**
	 * @param startDate the startDate to set
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}


	/**
	 * @return the endDate
	 */
	public Date getEndDate() {
		return endDate;
	}


	/**
	 * @param endDate the endDate to set
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}


	/**
	 * @return the isTemplate
	 */
	public boolean isTemplate() {
		return isTemplate;
	}


	/**
	 * @param isTemplate the isTemplate to set
	 */
	public void setTemplate(boolean isTemplate) {
		this.isTemplate = isTemplate;
	}


	/**
	 * 
	 * @return the VMSize
	 */
	public String getVMSize(){
		// Returns null when no disk was ever added. Otherwise it returns the summed disk sizes
		// scaled by 1024*1024, as a plain decimal string.
		double vmSize = 0;
		if(disks != null){
			Iterator<VMDisks> vmDisks = disks.iterator();
			while(vmDisks.hasNext()){
				VMDisks vmDisk = vmDisks.next();
				// Keeps the text before the first space, e.g. "20 GB" gives "20". A size with no
				// space makes indexOf return -1, and substring then throws
				// StringIndexOutOfBoundsException.
				String diskSize = vmDisk.getDiskSize().substring(0, vmDisk.getDiskSize().indexOf(" "));
				diskSize = diskSize.replace(",", ".");

				double size = 0.0;
				try {
					// A decimal comma is read as a point, whatever the JVM default locale. Parsing
					// stops at the first character it cannot use.
					size = NumberFormat.getInstance(Locale.US).parse(diskSize).doubleValue();
				} catch (ParseException e) {
					// ignore and use default of size = 0
				}
				// A size that cannot be parsed counts as 0, and the sum carries on with the other
				// disks.
				vmSize = vmSize + size;
			}
			// Sizes 1.5 and 2.5 sum to 4, and 4*1048576 gives "4194304". new BigDecimal(double)
			// keeps the exact binary value, so fractional sums can print many digits.
			// toPlainString avoids exponent notation.
			BigDecimal totalbytes = new BigDecimal(vmSize*1024*1024);
			
			return totalbytes.toPlainString();

		}else{
			return null;
		}
	}
	
	@Override
	public String toString() {

		// Lists only ids, names, createDate, taskId and isTemplate. Unset strings and dates print
		// as "null".
		return new StringBuilder("VMBackup: id:")
		.append(getId()).
		append(", runId:")
		.append(getRunId()).
		append(", backupid:")
		.append(getBackupId()).
		append(", vmName:")
		.append(getVmName()).
		append(", vmInstanceUuid:")
		.append(getVmInstanceUuid()).
		append(", vmUuid:")
		.append(getVmUuid()).
		append(", datacenter:")
		.append(getDataCenter()).
		append(", esxHost:")
		.append(getEsxHost()).
		append(", createDate:")
		.append(getCreateDate()).
		append(", taskId:")
		.append(getTaskId()).
		append(", isTemplate:")
		.append(Boolean.valueOf(isTemplate()).toString()).toString();


	}
}
