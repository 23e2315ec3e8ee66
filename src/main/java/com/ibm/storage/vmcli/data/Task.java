/*
 * Carries every column of a tasks row, plus the TaskType object attached after reading. Creation
 * date, expire date and type id have no setter except setTaskTypeId; the remaining schedule,
 * command and text fields can be changed before an update. The id is replaced once the generated
 * key of an insert is known.
 */
package com.ibm.storage.vmcli.data;

import java.util.Date;

/**
 * A task (row of tasks): the stored command of a function with its object list and schedule.
 * The TaskType is set by the DAOs that read it.
 */
public class Task {

	private long id;

	/**
	 * The stored key; taskType is a separate object that may be null or refer to another id.
	 */
	private long taskTypeId;

	/**
	 * Null after construction; only setTaskType fills it.
	 */
	private TaskType taskType = null;

	private Date date;

	private String cmd;

	private String name;

	private String description;

	private String objectListFile;

	private Date expireDate;

	private Date startDate;

	/**
	 * Used with startDate, endDate and nextDueDate as the task's schedule.
	 */
	private int interval;

	private Date endDate;

	private int priority;

	private Date nextDueDate;

	private Date deleteDate;

	public Task(long id, long taskTypeId, Date date, String cmd, String name, String description,
			String objectListFile, Date expireDate, Date startDate, int interval, Date endDate, int priority,
			Date nextDueDate, Date deleteDate) {
		this.id = id;
		this.taskTypeId = taskTypeId;
		this.date = date;
		this.cmd = cmd;
		this.name = name;
		this.description = description;
		this.objectListFile = objectListFile;
		this.expireDate = expireDate;
		this.startDate = startDate;
		this.interval = interval;
		this.endDate = endDate;
		this.priority = priority;
		this.nextDueDate = nextDueDate;
		this.deleteDate = deleteDate;
	}

	public long getId() {
		return id;
	}

	/**
	 * Stores the generated id after insertion.
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the task type id, same as getTaskTypeId()
	 */
	public long getTypeId() {
		return taskTypeId;
	}

	public long getTaskTypeId() {
		return taskTypeId;
	}

	/**
	 * Does not touch taskType, so a caller changing the type id must also set the matching
	 * TaskType to keep the two consistent.
	 */
	public void setTaskTypeId(long taskTypeId) {
		this.taskTypeId = taskTypeId;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}

	public Date getDate() {
		return date;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the content of the task's object list (infile), not a file name
	 */
	public String getObjectListFile() {
		return objectListFile;
	}

	public void setObjectListFile(String objectListFile) {
		this.objectListFile = objectListFile;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Date getNextDueDate() {
		return nextDueDate;
	}

	public void setNextDueDate(Date nextDueDate) {
		this.nextDueDate = nextDueDate;
	}

	public Date getDeleteDate() {
		return deleteDate;
	}

	public void setDeleteDate(Date deleteDate) {
		this.deleteDate = deleteDate;
	}

	@Override
	public String toString() {
		// Leaves out schedule, dates and object list content.
		return "Task: id:" + id + ", typeId:" + taskTypeId + ", name:" + name + ", cmd:" + cmd;
	}
}
