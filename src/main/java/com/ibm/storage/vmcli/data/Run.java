/*
 * Represents one run of a task, holding the columns of a runs row plus the Task and the BackupId
 * list attached to it after loading. Most values are fixed by the constructor. Only id, end date,
 * status and delete date can change, and the last three set the modified flag. Callers can test
 * the flag to decide whether the run needs writing, and clear it afterwards.
 */
package com.ibm.storage.vmcli.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One run of a task (row of runs) with its task and the backup ids it produced. The setters of
 * status, end and delete date mark the run modified; updateRun clears the mark.
 */
public class Run {

	private long id;

	private long taskId;

	private Date startDate;

	private Date dueDate;

	private Date endDate;

	private String status;

	private int phaseCount;

	private long bid;

	private int chainNumber;

	private Date deleteDate;

	private String targetVendor;

	/**
	 * Null until setTask attaches the loaded task; getTaskId is always available.
	 */
	private Task task = null;

	private List<BackupId> backupIds = new ArrayList<BackupId>();

	/**
	 * Starts false even when the constructor is given values. Only setEndDate, setStatus and
	 * setDeleteDate raise it, and only setModified lowers it.
	 */
	private boolean modified = false;

	/**
	 * The constructor sets no task, an empty backup id list and an unmodified state.
	 */
	public Run(long id, long taskId, Date startDate, Date dueDate, Date endDate, String status, int phaseCount,
			long bid, int chainNumber, Date deleteDate, String targetVendor) {
		this.id = id;
		this.taskId = taskId;
		this.startDate = startDate;
		this.dueDate = dueDate;
		this.endDate = endDate;
		this.status = status;
		this.phaseCount = phaseCount;
		this.bid = bid;
		this.chainNumber = chainNumber;
		this.deleteDate = deleteDate;
		this.targetVendor = targetVendor;
	}

	public long getId() {
		return id;
	}

	/**
	 * setId does not raise modified, since it assigns a generated id rather than changing content.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public long getTaskId() {
		return taskId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
		this.modified = true;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
		this.modified = true;
	}

	public int getPhaseCount() {
		return phaseCount;
	}

	public long getBid() {
		return bid;
	}

	public int getChainNumber() {
		return chainNumber;
	}

	public Date getDeleteDate() {
		return deleteDate;
	}

	public void setDeleteDate(Date deleteDate) {
		this.deleteDate = deleteDate;
		this.modified = true;
	}

	public String getTargetVendor() {
		return targetVendor;
	}

	public Task getTask() {
		return task;
	}

	/**
	 * Attaching the task does not raise modified.
	 */
	public void setTask(Task task) {
		this.task = task;
	}

	/**
	 * @return the backup ids of the run, never null
	 */
	public List<BackupId> getBackupIds() {
		return backupIds;
	}

	public void setBackupIds(List<BackupId> backupIds) {
		// A null list is replaced by a new empty one, which keeps getBackupIds from returning
		// null. A non-null list is kept as the same reference, so later changes to it show in the
		// run.
		this.backupIds = backupIds == null ? new ArrayList<BackupId>() : backupIds;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Set to false after the run was stored so that later setter calls are seen as new changes.
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	@Override
	public String toString() {
		// Prints only id, task id, status, both dates and vendor; phase, bid, chain and backup ids
		// are left out.
		return "Run: id:" + id + ", taskId:" + taskId + ", status:" + status + ", start:" + startDate
				+ ", end:" + endDate + ", vendor:" + targetVendor;
	}
}
