/*
 * Defines what a function reads from its parsed command line, so that a function depends on this
 * contract instead of on a concrete parser. The daemon uses the setters to feed a scheduled task's
 * stored values in place of command line files.
 */
package com.ibm.storage.vmcli.cli;

import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.exceptions.VmcliException;

import java.util.Date;
import java.util.List;

import org.apache.commons.cli.ParseException;

/**
 * The values a function reads from its parsed command line (see CliChildParser).
 */
public interface ICliChildParser {

	/**
	 * Null for an interactive call; the daemon sets it before running a scheduled backup.
	 */
	Task getScheduledTask();

	void setScheduledTask(Task scheduledTask);

	/**
	 * May throw VmcliException, since the content can come from a file.
	 */
	String getInfileContent() throws VmcliException;

	/**
	 * Lets stored content replace reading the -I file.
	 */
	void setInfileContent(String infileContent);

	/**
	 * The option name selects which date is read; a value that does not fit the date pattern
	 * surfaces as a ParseException.
	 */
	Date getDate(String optionType) throws ParseException;

	/**
	 * Declared to throw ParseException, so a non-numeric interval or priority is reported as a
	 * command line error.
	 */
	int getScheduleInterval() throws ParseException;

	int getSchedulePriority() throws ParseException;

	String getBackupType();

	String getBackupId();

	String getBackupName();

	String getDeviceClass();

	String getEsxHost();

	String getVmBackupMode();

	String getTaskId();

	String getTaskType();

	String getDcScan();

	String getPwType();

	boolean isRunNow();

	boolean isForce();

	boolean isExpireCache();

	boolean isBrief();

	boolean isActive();

	boolean isSingleFile();

	boolean isInstant();

	boolean isActiveTasks();

	String getTsmServer();

	String getTsmcliNode();

	String getDatacenterNode();

	String getSslFlag();

	String getSslRequiredFlag();

	String getSslAcceptCertFromServFlag();

	String getVirtualCenterNode();

	String getOffloadHostAdress();

	/**
	 * Declared to throw VmcliException, unlike the plain getters.
	 */
	String getVmBackupLocation() throws VmcliException;

	List<String> getBackupIds();
}
