package com.ibm.storage.vmcli.cli;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.data.Task;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.msg.Messages;
import com.ibm.storage.vmcli.utils.VmcliStringUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CliChildParser is the base Class for a subcommand.
 * 
 */
public abstract class CliChildParser extends CliParser implements ICliChildParser {

	/**
	 * Shared by all subclasses under the "PARSER" logger name.
	 */
	protected static Logger mLog = LogManager.getLogger("PARSER");

	// content of the input file of the command line
	// read lazily on first access.
	private String infileContent = null;
	/**
	 * Filled lazily by getBackupDescrInfileContent() or set directly by its setter.
	 */
	private String backupDescrInfileContent = null; // file content for backup description input file
	/**
	 * Null unless setScheduledTask() is called; getScheduledTask() returns it unchanged.
	 */
	private Task scheduledTask = null;

	/**
	 * validateOptions() validates that which are common to any command
	 * 
	 * @throws VmcliException
	 */
	public final void validateOptions() throws VmcliException {
		try {
			// Both failure kinds are rethrown as VmcliException carrying the function name, so
			// callers handle one type.
			this.validate();
		} catch (ParseException e) {
			throw new VmcliException(e, this.functionName);
		} catch (VmcliException ve) {
			throw new VmcliException(ve, this.functionName);
		}
	}

	protected abstract void validate() throws ParseException, VmcliException;

	/**
	 * checks if a backup type is valid
	 * 
	 * @param backupTypeNames
	 * @throws ParseException
	 */
	protected void validateBackupType(String[] backupTypeNames) throws ParseException {
		if (this.hasOption("t")) {
			List<String> listBackupTypeNames = Arrays.asList(backupTypeNames);
			// getBackupType() already uppercases, so backupTypeNames must be in upper case to
			// match. The value is split at commas, e.g. "tsm,fcm" is checked as TSM and FCM;
			// pieces are not trimmed, so a space after a comma makes the type invalid.
			String[] types = this.getBackupType().toUpperCase().split(",");
			for (String type : types) {
				if (!listBackupTypeNames.contains(type)) {
					// Unknown names fail first; a known name whose backend is not installed fails
					// with the other backend named as the one available.
					throw new ParseException(Messages.getString("FMM16038E.BACKUP_TYPE_INVALID", //$NON-NLS-1$
							"'" + this.getBackupType() + "'", Arrays.toString(backupTypeNames))); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (type.startsWith(Messages.get("Const.FCM"))) { //$NON-NLS-1$
					if (!Vmcli.bexExists(Messages.get("Const.FCM"))) { //$NON-NLS-1$
						throw new ParseException(Messages.getString("FMM16038E.BACKUP_TYPE_INVALID", //$NON-NLS-1$
								"'" + this.getBackupType() + "'", Messages.get("Const.TSM"))); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else if (type.startsWith(Messages.get("Const.TSM"))) {
					if (!Vmcli.bexExists(Messages.get("Const.TSM"))) { //$NON-NLS-1$
						throw new ParseException(Messages.getString("FMM16038E.BACKUP_TYPE_INVALID", //$NON-NLS-1$
								"'" + this.getBackupType() + "'", Messages.get("Const.FCM"))); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
	}

	/**
	 * checks if a task type is valid
	 * 
	 * @param taskTypeNames
	 * @throws ParseException
	 */
	protected void validateTaskType(String[] taskTypeNames) throws ParseException {
		if (this.hasOption("type")) { //$NON-NLS-1$
			List<String> listTaskTypeNames = Arrays.asList(taskTypeNames);
			// The value is lowercased, so taskTypeNames must be in lower case; pieces are not
			// trimmed.
			String[] types = this.getTaskType().toLowerCase().split(",");
			for (String type : types) {
				if (!listTaskTypeNames.contains(type)) {
					throw new ParseException(Messages.getString("FMM16039E.TASK_TYPE_INVALID", "'" + this.getTaskType() //$NON-NLS-1$ //$NON-NLS-2$
							+ "'", Arrays.toString(taskTypeNames))); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * checks if offload is specified with infile
	 * 
	 * @throws ParseException
	 */
	protected void validateOffload() throws ParseException {
		// At least one of --offload, -T or -I is required; --offload excludes -I and needs a
		// backup ID given with -B.
		if (!this.hasOption("offload") && !this.hasOption("T") && !this.hasOption("I")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			throw new ParseException(Messages.getString("FMM16028E.INFILE_MANDATORY")); //$NON-NLS-1$
		}
		if (this.hasOption("offload") && this.hasOption("I")) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new ParseException(Messages.getString("FMM16064E.OFFLOAD_INFILE")); //$NON-NLS-1$
		}
		if (this.hasOption("offload") && !this.hasOption("B")) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new ParseException(Messages.getString("FMM16063E.OFFLOAD_NO_BACKUPID")); //$NON-NLS-1$
		}
	}

	/**
	 * validateSchedule() checks the valid combinations for the scheduling options 1) interval and start 2) end and interval 3)
	 * priority and start 4) start and end date
	 * 
	 * @throws ParseException
	 */
	protected void validateSchedule() throws ParseException {

		// Errors are collected and joined with newlines so the user sees every broken rule in one
		// ParseException.
		String schedulerErrorMessage = ""; //$NON-NLS-1$

		// test, if the interval option has been used without start option
		if (this.hasOption("interval") && !this.hasOption("start")) { //$NON-NLS-1$ //$NON-NLS-2$
			schedulerErrorMessage += schedulerErrorMessage.length() > 0 ? "\n" : ""; //$NON-NLS-1$ //$NON-NLS-2$
			schedulerErrorMessage += Messages.getString("FMM16033E.INTERVAL_START_MISSING"); //$NON-NLS-1$
		}

		// test, if the end option has been used without interval option
		if (this.hasOption("end") && !this.hasOption("interval")) { //$NON-NLS-1$ //$NON-NLS-2$
			schedulerErrorMessage += schedulerErrorMessage.length() > 0 ? "\n" : ""; //$NON-NLS-1$ //$NON-NLS-2$
			schedulerErrorMessage += Messages.getString("FMM16034E.END_INTERVAL_MISSING"); //$NON-NLS-1$
		}

		// test, if the priority option has been used without start option
		if (this.hasOption("priority") && !this.hasOption("start")) { //$NON-NLS-1$ //$NON-NLS-2$
			schedulerErrorMessage += schedulerErrorMessage.length() > 0 ? "\n" : ""; //$NON-NLS-1$ //$NON-NLS-2$
			schedulerErrorMessage += Messages.getString("FMM16035E.PRIORITY_START_MISSING"); //$NON-NLS-1$
		}

		// if these options have been used: test, if the start date is later than the end date
		if (this.getDate("start") != null && this.getDate("end") != null) { //$NON-NLS-1$ //$NON-NLS-2$
			// Equal start and end also fail, so end must be strictly later; getDate throws first
			// if either value is malformed.
			if (this.getDate("end").compareTo(this.getDate("start")) <= 0) { //$NON-NLS-1$ //$NON-NLS-2$
				schedulerErrorMessage += schedulerErrorMessage.length() > 0 ? "\n" : ""; //$NON-NLS-1$ //$NON-NLS-2$
				schedulerErrorMessage += Messages.getString("FMM16036E.START_END_MISSING"); //$NON-NLS-1$
			}
		}

		if (schedulerErrorMessage.length() > 0) {
			throw new ParseException(schedulerErrorMessage);
		}
	}

	/**
	 * validateBackupMode() checks if the vmbackupmode value is valid
	 * 
	 * @throws ParseException
	 */
	protected void validateBackupMode() throws ParseException {
		if (this.hasOption("vmbackupmode")) { //$NON-NLS-1$
			String[] validVmBackupMode = { "SNAPSHOT_INCL_MEM", "SNAPSHOT_EXCL_MEM", "SUSPEND", "ASIS" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			List<String> listValidVmBackupMode = Arrays.asList(validVmBackupMode);
			// The getter already uppercases, so the mode is accepted in any case.
			if (!listValidVmBackupMode.contains(this.getVmBackupMode().toUpperCase())) {
				throw new ParseException(Messages.getString("FMM16037E.VMBACKUP_MODE_INVALID", //$NON-NLS-1$
						this.getVmBackupMode(), Arrays.toString(validVmBackupMode)));
			}
		}
	}

	/**
	 * validateInfileLength() checks if infile contains a trimmed line longer than 511 characters
	 * 
	 * @throws ParseException, VmcliException
	 */
	protected void validateInfileLength() throws ParseException, VmcliException {
		// Nothing is checked without -I.
		if (this.hasOption("I")) {
			// Lines are split on \n only; trim removes a trailing \r, so CRLF files are measured
			// the same. The limit of 511 applies after leading and trailing whitespace is removed.
			String objects[] = this.getInfileContent().split("\n");
			for (int i = 0; i < objects.length; i++) {
				if (objects[i].trim().length() > 511) {
					throw new ParseException(Messages.getString("FMM16117E.MAXIMUM_LINE_LENGTH_EXCEEDED"));
				}
			}
		}
	}

	/**
	 * validateFcmcliOnlyOption() checks if an option can only be used for the FCM Backend and if this backend is available.
	 * 
	 * @throws ParseException
	 */
	protected void validateFcmcliOnlyOption(String option) throws ParseException {
		// Rejects the option when -t names a TSM type, then when no FCM backend is installed;
		// there is no check for a missing -t, so with both backends present the option is
		// accepted.
		if (this.hasOption(option) && this.hasOption("t") && this.getOptionValue("t").startsWith(Messages.get("Const.TSM"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			throw new ParseException(Messages.getString("FMM16088E.INVALID_OPTION_FOR_BACKEND", //$NON-NLS-1$
					Options.getPrefixedOptStr(option), Messages.get("Const.TSM"))); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (this.hasOption(option) && !Vmcli.bexExists(Messages.get("Const.FCM"))) { //$NON-NLS-1$
			throw new ParseException(Messages.getString("FMM16089E.VALID_OPTION_FOR_BACKEND_ONLY", //$NON-NLS-1$
					Options.getPrefixedOptStr(option), Messages.get("Const.FCM"))); //$NON-NLS-1$
		}

	}

	/**
	 * validateTsmcliOnlyOption() checks if an option can only be used for the TSM Backend and if this backend is available.
	 * 
	 * @throws ParseException
	 */
	protected void validateTsmcliOnlyOption(String option) throws ParseException {
		// Rejects the option when -t names an FCM type, then when no TSM backend is installed.
		if (this.hasOption(option) && this.hasOption("t") && this.getOptionValue("t").startsWith(Messages.get("Const.FCM"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			throw new ParseException(Messages.getString("FMM16088E.INVALID_OPTION_FOR_BACKEND", //$NON-NLS-1$
					Options.getPrefixedOptStr(option), Messages.get("Const.FCM"))); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (this.hasOption(option) && !Vmcli.bexExists(Messages.get("Const.TSM"))) { //$NON-NLS-1$
			throw new ParseException(Messages.getString("FMM16089E.VALID_OPTION_FOR_BACKEND_ONLY", //$NON-NLS-1$
					Options.getPrefixedOptStr(option), Messages.get("Const.TSM"))); //$NON-NLS-1$
		}

		// Without -t the type defaults to every installed backend, so when both TSM and FCM exist
		// a TSM-only option is rejected until -t selects TSM.
		if (this.hasOption(option) && !this.hasOption("t") && Vmcli.bexExists(Messages.get("Const.TSM")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				&& Vmcli.bexExists(Messages.get("Const.FCM"))) { //$NON-NLS-1$
			throw new ParseException(Messages.getString("FMM16091E.INVALID_OPTION_FOR_BACKEND", //$NON-NLS-1$
					Options.getPrefixedOptStr(option), Messages.get("Const.TSM"))); //$NON-NLS-1$
		}
	}
	
	public void validateOptionCombination(String optionToCheck, String currentOption) throws ParseException {
		if (this.hasOption(optionToCheck)) {
			// currentOption is not tested here and only names the option in the message.
			throw new ParseException(Messages.getString("FMM16129E.INVALID_OPTION_COMBINATION", Options.getPrefixedOptStr(currentOption), Options.getPrefixedOptStr(optionToCheck)));
		}
	}
	
	/**
	 * @return Task returns a task that is created for scheduling vmcli functions or null otherwise.
	 */
	@Override
	public Task getScheduledTask() {
		return this.scheduledTask;
	}

	/**
	 * setScheduledTask() sets a task that is created for scheduling vmcli functions.
	 * 
	 * @param scheduledTask
	 */
	@Override
	public void setScheduledTask(Task scheduledTask) {
		this.scheduledTask = scheduledTask;
	}

	/**
	 * getBackupDescrInfileContent() reads the content of the file defined with the --description command line parameter and looks for
	 * the backup description.
	 * 
	 * @return String contains the content of the backup description input file.
	 * @throws VmcliException
	 */
	public String getBackupDescrInfileContent() throws VmcliException {

		// Cached after the first read; a non-null value from the setter is returned without
		// reading the file, and setting null makes the next call read again. Returns null when
		// --description is absent.
		if (this.backupDescrInfileContent != null) {
			return this.backupDescrInfileContent;
		}

		if (this.getBackupDescInfile() != null) {
			this.backupDescrInfileContent = Vmcli.readFile(this.getBackupDescInfile());
			return this.backupDescrInfileContent;
		}

		return null;
	}

	/**
	 * getInfileContent() reads the content of the file defined with the --infile command line parameter and looks for the backup
	 * extension.
	 * 
	 * @return String contains the content of the input file.
	 * @throws VmcliException
	 */
	@Override
	public String getInfileContent() throws VmcliException {
		// Cached after the first read; a non-null value from setInfileContent() is returned
		// without reading the file, and setting null makes the next call read again. Returns null
		// when -I is absent.
		if (this.infileContent != null) {
			return this.infileContent;
		}

		if (this.getInfile() != null) {
			this.infileContent = Vmcli.readFile(getInfile());
			return this.infileContent;
		}

		return null;
	}

	/**
	 * The function sets the backup description content (input file)
	 * 
	 * @param backupDescrInfileContent
	 *            set the backup input file content as string
	 */
	public void setBackupDescrInfileContent(String backupDescrInfileContent) {
		this.backupDescrInfileContent = backupDescrInfileContent;
	}

	/**
	 * setInfileContent() sets the content of the input file.
	 * 
	 * @param infileContent
	 *            infileContent content of the input file.
	 */
	@Override
	public void setInfileContent(String infileContent) {
		this.infileContent = infileContent;
	}

	/**
	 * getInfile() returns the File defined with option value --infile
	 * 
	 * @return File, if option is set, null if no option set
	 */
	public File getInfile() {
		if (this.hasOption("I")) { //$NON-NLS-1$
			return this.getFile(this.getOptionValue("I")); //$NON-NLS-1$
		}
		return null;

	}

	/**
	 * getDate() returns the date set for the given option on the command line
	 * 
	 * @return java.util.Date object that corresponds to the given option, or null if not set
	 * @throws ParseException
	 */
	@Override
	public Date getDate(String optionType) throws ParseException {
		Date date = null;
		if (this.hasOption(optionType)) {
			// A new formatter is built on each call because SimpleDateFormat keeps parse state
			// between calls; with the round-trip check below, only exactly 14 digits (year, month,
			// day, hour, minute, second) are accepted.
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String dateOption = this.getOptionValue(optionType);
			try {
				date = dateFormat.parse(dateOption);
			} catch (java.text.ParseException e) {
				String errorMessage = Messages.getString("FMM16029E.DATE_INVALID", "--" + optionType,
						"'" + dateOption + "'", "'yyyyMMddHHmmss'");
				mLog.error(errorMessage);
				throw new ParseException(errorMessage);

			}
			// SimpleDateFormat is lenient and ignores trailing text, so a month of 13 rolls into
			// the next year and characters after the seconds are dropped; formatting the result
			// back and comparing it with the input rejects both cases.
			if (!dateFormat.format(date).equals(dateOption)) {
				String errorMessage = Messages.getString("FMM16029E.DATE_INVALID", "--" + optionType,
						"'" + dateOption + "'", "'yyyyMMddHHmmss'");
				mLog.error(errorMessage);
				throw new ParseException(errorMessage);

			}

		}

		return date;
	}

	/**
	 * getScheduleInterval() returns the integer value of the scheduling interval that is defined with the interval option
	 * 
	 * @return the interval of the schedule, 0 if not defined
	 * @throws ParseException
	 */
	@Override
	public int getScheduleInterval() throws ParseException {
		int scheduleInterval = 0; // set default value
		if (this.hasOption("interval")) { //$NON-NLS-1$
			// A non-numeric value throws NumberFormatException, which is unchecked and passes
			// through. 0 is returned only when the option is absent, since a given value must be
			// at least 1.
			scheduleInterval = Integer.parseInt(this.getOptionValue("interval")); //$NON-NLS-1$
			if (scheduleInterval < 1) {
				throw new ParseException(Messages.getString("FMM16031E.INTERVAL_INVALID")); //$NON-NLS-1$
			}

		}

		return scheduleInterval;

	}

	/**
	 * getSchedulePriority() returns the integer value of the schedule Priority that is defined with the priority option
	 * 
	 * @return the priority of the schedule, 0 if not defined
	 * @throws ParseException
	 */
	@Override
	public int getSchedulePriority() throws ParseException {
		int schedulePriority = 0; // set default value
		if (this.hasOption("priority")) { //$NON-NLS-1$
			// The valid range is 1 to 5; 0 means the option was not given.
			schedulePriority = Integer.parseInt(this.getOptionValue("priority")); //$NON-NLS-1$
			if (schedulePriority < 1 || schedulePriority > 5) {
				throw new ParseException(Messages.getString("FMM16032E.PRIORITY_INVALID")); //$NON-NLS-1$
			}
		}

		return schedulePriority;
	}

	/**
	 * getBackupType() returns the backup type defined with "-t" option
	 * 
	 * @return String contains a value of the backup "type" option or the available backends
	 */
	@Override
	public String getBackupType() {
		// Without -t this falls back to all installed backends, so validators that must know
		// whether the user chose a type test hasOption("t") instead.
		return this.hasOption("t") ? this.getOptionValue("t").toUpperCase() : Vmcli.getBackends(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getBackupId() returns the backup Id that was set with option "B" on command line
	 * 
	 * @return value of the option "B" on the command line or null
	 */
	@Override
	public String getBackupId() {
		return this.hasOption("B") ? this.getOptionValue("B") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getBackupName() returns the backup name set with "--name" option on command line
	 * 
	 * @return backup name provided from command line or null
	 */
	@Override
	public String getBackupName() {
		return this.hasOption("name") ? this.getOptionValue("name") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getBackupDescInfile() returns the backup description input file set with "--description" option on command line
	 * 
	 * @return File, the backup description input file or null
	 */
	protected File getBackupDescInfile() {
		if (this.hasOption("description")) { //$NON-NLS-1$
			return this.getFile(this.getOptionValue("description")); //$NON-NLS-1$
		}

		return null;
	}

	/**
	 * getDeviceClass() returns the Device class set with -D option on command line
	 * 
	 * @return String, device class provided from command line or null
	 */
	@Override
	public String getDeviceClass() {
		return this.hasOption("D") ? this.getOptionValue("D").toUpperCase() : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getEsxHost() returns the esxhost to be used for the OLVM backup set with parameter "-H" on command line
	 * 
	 * @return ESX host IP Address or Name
	 */
	@Override
	public String getEsxHost() {
		return this.hasOption("H") ? this.getOptionValue("H") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getVmBackupMode() returns the VM Backup mode as set in vmbackupmode parameter on command line
	 * 
	 * @return null|SNAPSHOT_INCL_MEM|SNAPSHOT_EXCL_MEM|SUSPEND|ASIS
	 */
	@Override
	public String getVmBackupMode() {
		return this.hasOption("vmbackupmode") ? this.getOptionValue("vmbackupmode").toUpperCase() : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getTaskId() returns the task Id that was set with option "T" on command line
	 * 
	 * @return value of the option "T" on the command line or null
	 */
	@Override
	public String getTaskId() {
		return this.hasOption("T") ? this.getOptionValue("T") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getTaskType() returns the task type defined with "type" option
	 * 
	 * @return String contains a value of the task "type" option or a list of default values
	 */
	@Override
	public String getTaskType() {
		// The default lists every task type in lower case, matching the lowercasing applied to a
		// given value.
		return this.hasOption("type") ? this.getOptionValue("type").toLowerCase() //$NON-NLS-1$ //$NON-NLS-2$
				: "backup,restore,delete,attach,detach,instant_restore"; //$NON-NLS-1$
	}

	/**
	 * getDcScan() returns the Datacenter scan Mode that was set with option "dcscan" on command line
	 * 
	 * @return String value of the option "dcscan" on the command line, converted to type String
	 */
	@Override
	public String getDcScan() {
		return this.hasOption("dcscan") ? this.getOptionValue("dcscan") : Messages.get("Const.ALL_DC"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * getPwType() returns the PowerShell Node Information Type 
	 * 
	 * @return String contains a value of the PowerShell Node "type" option or the CLI node default
	 */
	@Override
	public String getPwType() {
		// Reads the same "type" option as getTaskType(), but uppercases it.
		return this.hasOption("type") ? this.getOptionValue("type").toUpperCase() //$NON-NLS-1$ //$NON-NLS-2$
				: Messages.get("Const.CLINODE"); //$NON-NLS-1$
	}

	/**
 	 * getPwInfoType() returns the PowerShell Node Information Type 
	 * 
	 * @return String contains a value of the PowerShell Node "type" option or the VM guest default
	 */
	public String getPwInfoType() {
		return this.hasOption("type") ? this.getOptionValue("type").toUpperCase() //$NON-NLS-1$ //$NON-NLS-2$
				: Messages.get("Const.VMGUEST"); //$NON-NLS-1$
	}

	/**
	 * isRunNow() returns true if parameter "runnow" has been set
	 * 
	 * @return true if runnow flag has been set
	 */
	@Override
	public boolean isRunNow() {
		return this.hasOption("runnow"); //$NON-NLS-1$
	}

	/**
	 * isForce() returns true if parameter "F" has been set on command line
	 * 
	 * @return Boolean that indicates if a restored data has to be overwritten, is only valid for restore jobs.
	 */
	@Override
	public boolean isForce() {
		return this.hasOption("F"); //$NON-NLS-1$
	}

	/**
	 * isExpireCache() returns true if parameter "expirecache" has been set on command line
	 * 
	 * @return Boolean that indicates if a FCM backed cache has to be expired, is only valid for function 'query vms'.
	 */
	@Override
	public boolean isExpireCache() {
		return this.hasOption("expirecache"); //$NON-NLS-1$
	}

	/**
	 * isBrief() returns true if parameter "brief" has been set on command line
	 * 
	 * @return Boolean that indicates is set
	 */
	@Override
	public boolean isBrief() {
		return this.hasOption("brief"); //$NON-NLS-1$
	}

	/**
	 * isActive() returns true if parameter "a" has been set on command line
	 * 
	 * @return Boolean that indicates is set
	 */
	@Override
	public boolean isActive() {
		return this.hasOption("a"); //$NON-NLS-1$
	}

	/**
	 * isSingleFile() returns true if parameter "singlefile" has been set on command line
	 * 
	 * @return Boolean that indicates is set
	 */
	@Override
	public boolean isSingleFile() {
		return this.hasOption("singlefile"); //$NON-NLS-1$
	}

	/**
	 * isAbortable() indicates whether the function can be aborted
	 * 
	 * @return always true
	 */
	public boolean isAbortable() {
		// Not final, so a subclass can return false for a function that must not be aborted.
		return true;
	}

	/**
	 * isInstant returns true if the option "instant" has been set.
	 * 
	 * @return true, if option instant is set, else false.
	 */
	@Override
	public boolean isInstant() {
		return this.hasOption("instant");
	}

	/**
	 * isOffload returns true if the option "offload" has been set.
	 * 
	 * @return true, if option offload is set, else false.
	 */
	public boolean isOffload() {
		return this.hasOption("offload");
	}

	/**
	 * isActiveTasks() returns true if parameter "active_tasks" has been set on command line
	 * 
	 * @return Boolean that indicates is set
	 */
	@Override
	public boolean isActiveTasks() {
		return this.hasOption("active_tasks");
	}

	/**
	 * isBackupTasks() returns true if parameter "backup_tasks" has been set on command line
	 * 
	 * @return Boolean that indicates is set
	 */
	public boolean isBackupTasks() {
		return this.hasOption("backup_tasks");
	}

	/**
	 * isBackupReport() returns true if parameter "backup_report" has been set on command line
	 * 
	 * @return Boolean that indicates is set
	 */
	public boolean isBackupReport() {
		return this.hasOption("backup_report");
	}

	/**
	 * getTsmServer() returns the tsm server name set with option "-s" on command line
	 * 
	 * @return tsm server name provided from command line or null
	 */
	@Override
	public String getTsmServer() {
		return this.hasOption("s") ? this.getOptionValue("s") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getTsmPortNumber() returns the tsm server port number set with option "-p" on command line
	 * 
	 * @return tsm server port number provided from command line or null
	 * @throws VmcliException
	 */
	public String getTsmPortNumber() throws VmcliException {
		if (this.hasOption("p")) {
			Integer port = null;
			try {
				// Parsing and printing again normalizes the value, e.g. "0080" or "+80" returns
				// "80"; the range is not checked, so negative numbers pass.
				port = new Integer(this.getOptionValue("p"));
			} catch (NumberFormatException e) {
				throw new VmcliException(Messages.getString("FMM16076E.TSM_PORT_INVALID"));
			}
			return port.toString();
		} else {
			return null;
		}
	}

	/**
	 * getTsmMode() returns the tsm mode set with option "-c" on command line
	 * 
	 * @return tsm mode provided from command line or null
	 * @throws VmcliException
	 */
	public String getTsmMode() throws VmcliException {
		if (this.hasOption("c")) {
			// Case is ignored on input; the returned value is always the upper-case constant.
			if ("VSPHERE".equalsIgnoreCase(this.getOptionValue("c"))) {
				return ("VSPHERE");
			}
			if ("VCLOUD".equalsIgnoreCase(this.getOptionValue("c"))) {
				return ("VCLOUD");
			}
			throw new VmcliException(Messages.getString("FMM16131E.INVALID_TSM_MODE_OPTON", "VSPHERE, VCLOUD"));
		} else {
			return null;
		}
	}

	/**
	 * getQuery() returns the query to use set with the option "q" on command line
	 * 
	 * @return tsmcli query provided from command line or null
	 */
	public String getQuery() {
		return this.hasOption("q") ? this.getOptionValue("q") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * getTsmcliNode() returns the clinode to connect to set with option "n" on command line
	 * 
	 * @return clinode to connect to specified on command line or null
	 */
	@Override
	public String getTsmcliNode() {
		return this.hasOption("n") ? this.getOptionValue("n") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getDatacenterNode() returns the default Data Center for the TSM Connection with option "d" on command line
	 * 
	 * @return data center node name specified on command line or null
	 */
	@Override
	public String getDatacenterNode() {
		return this.hasOption("d") ? this.getOptionValue("d") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getIscsiFlag() returns the option to indicate what to connect to
	 * 
	 * @return ISCSI option specified on command line or null
	 */
	public String getIscsiFlag() {
		return this.hasOption("l") ? this.getOptionValue("l") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getSslFlag() returns the option for SSL authentication
	 * @return get SSL flag
	 */
	@Override
	public String getSslFlag() {
		return this.hasOption("j") ? this.getOptionValue("j") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * getSslRequiredFlag() returns the option for SSL required 
	 * @return get SSL Required flag
	 */
	@Override
	public String getSslRequiredFlag() {
		return this.hasOption("k") ? this.getOptionValue("k") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * getSslAcceptCertFromServFlag() returns the option for SSL Accept Certificate from Server
	 * @return get SSL accept certificate from server flag, null if option not specified
	 */
	@Override
	public String getSslAcceptCertFromServFlag() {
		return this.hasOption("u") ? this.getOptionValue("u") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return datacenter list that has been specified for datacenter mapping.
	 */
	public List<String> getAllDatacenterMappings() {
		// A new list on each call, empty rather than null when -m is absent.
		LinkedList<String> dataCenterList = new LinkedList<String>();
		if (hasOption("m")) {
			dataCenterList.addAll(Arrays.asList(getOptionValues("m")));
		}
		return dataCenterList;
	}

	/**
	 * @return the name of a planned Virtualcenter node
	 */
	@Override
	public String getVirtualCenterNode() {
		return this.hasOption("v") ? this.getOptionValue("v") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the name of a guest machine who's guest data has to be filtered.
	 */
	public String getGuestMachine() {
		return this.hasOption("g") ? this.getOptionValue("g") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return Offload Host Address as set with option "o"
	 */
	@Override
	public String getOffloadHostAdress() {
		return this.hasOption("o") ? this.getOptionValue("o") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return VM Backup Location
	 */
	@Override
	public String getVmBackupLocation() throws VmcliException {
		String backupLocation = this.hasOption("w") ? this.getOptionValue("w") : null; //$NON-NLS-1$ //$NON-NLS-2$
		// Requires -f to be set. The restore function allows SERVER or LOCAL, every other function
		// also BOTH; the value is returned in the case the user typed.
		if (this.getOptionValue("f").equals("restore")) {
			if (backupLocation != null) {
				if (!(backupLocation.compareToIgnoreCase("SERVER") == 0)
						&& !(backupLocation.compareToIgnoreCase("LOCAL") == 0)) {
					throw new VmcliException(Messages.getString("FMM16863E.INVALID_VM_BACKUP_LOCATION_OPTION",
							"SERVER, LOCAL"));
				}
			}
		}
		else {
			if (backupLocation != null) {
				if (!(backupLocation.compareToIgnoreCase("SERVER") == 0)
						&& !(backupLocation.compareToIgnoreCase("LOCAL") == 0)
						&& !(backupLocation.compareToIgnoreCase("BOTH") == 0)) {
					throw new VmcliException(Messages.getString("FMM16863E.INVALID_VM_BACKUP_LOCATION_OPTION",
							"SERVER, LOCAL, BOTH"));
				}
			}
		}
		return backupLocation;
	}

	/**
	 * @return VM Restore Type
	 */
	public int getVMRestoreType() {
		String restType = this.hasOption("vmrestoretype") ? this.getOptionValue("vmrestoretype") : null; //$NON-NLS-1$ //$NON-NLS-2$

		// An absent option means a normal restore (1); an unrecognized value returns 0 so callers
		// can tell it apart from the valid codes 1 to 8.
		if (restType != null) {
			if (restType.compareToIgnoreCase("noninstant") == 0) {
				return 1; // normal (non-instant) restore
			} else if (restType.compareToIgnoreCase("instantrestore") == 0) {
				return 2; // Instant restore
			} else if (restType.compareToIgnoreCase("instantaccess") == 0) {
				return 3; // Instant ACCESS
			} else if (restType.compareToIgnoreCase("diskinstant") == 0) {
				return 4; // Disk instant access
			} else if (restType.compareToIgnoreCase("vmcleanup") == 0) {
				return 5; // VM cleanup
			} else if (restType.compareToIgnoreCase("vmfullcleanup") == 0) {
				return 6; // VM full cleanup
			} else if (restType.compareToIgnoreCase("mount") == 0) {
				return 7; // VM mount
			} else if (restType.compareToIgnoreCase("mountcleanup") == 0) {
				return 8; // VM mount clean up
			} else {
				return 0;
			}
		} else {
			return 1; // normal (non-instant) restore
		}
	}

	/**
	 * Builds the class name from the function name split at underscores, each piece with its first
	 * letter capitalized: "query_vms" gives com.ibm.storage.vmcli.cli.FunctionQueryVmsParser.
	 * StringTokenizer skips empty pieces, so doubled underscores add nothing.
	 */
	private static String getParserClassName(String parserName) {
		String parserClassName = "com.ibm.storage.vmcli.cli.Function"; //$NON-NLS-1$
		// Tokenize the function name
		StringTokenizer parserSplit = new StringTokenizer(parserName, "_"); //$NON-NLS-1$
		while (parserSplit.hasMoreElements()) {
			parserClassName += VmcliStringUtils.capitalizeFirstLetter(parserSplit.nextElement().toString());
		}
		parserClassName += "Parser"; //$NON-NLS-1$
		return parserClassName;
	}

	/**
	 * getFunctionParserInstance() creates the Parser for a function by reflection.
	 * 
	 * @param function
	 *            String containing the function name as 'function query daemon'
	 * @return the Parser instance, or null if its constructor could not be accessed
	 * @throws VmcliException
	 *             when parser cannot be instantiated
	 */
	public static CliChildParser getFunctionParserInstance(String function, String[] args) throws VmcliException {
		CliChildParser parser = null;
		// determine Parser class
		try {
			// This cast is unchecked; a class of that name that is not a CliChildParser passes it
			// and fails with ClassCastException when the new instance is assigned.
			Class<CliChildParser> c = (Class<CliChildParser>) Class.forName(getParserClassName(function));
			Constructor<CliChildParser> ctor = c.getConstructor(String[].class);
			// The array is wrapped in an Object[] so it reaches the constructor as its one
			// String[] parameter; passing args directly would spread its elements over the varargs
			// of newInstance.
			parser = ctor.newInstance(new Object[] { args });
			mLog.debug("reflecting child parser ... done");
		} catch (ClassNotFoundException e) {
			mLog.error("Unknown Function " + function, e);
			throw new VmcliException(e);
		} catch (NoClassDefFoundError e) {
			mLog.error("Unknown Function " + function, e);
			throw new VmcliException(e);
		} catch (SecurityException e) {
			// Reflection failures other than a missing class are only reported, and the method
			// then returns null, so callers must check the result.
			Vmcli.writeError(Messages.getString("FMM16007E.ACCESS_CONSTRUCTOR", function), e); //$NON-NLS-1$
		} catch (NoSuchMethodException e) {
			Vmcli.writeError(Messages.getString("FMM16008E.CONSTRUCTOR_NOT_FOUND", function), e); //$NON-NLS-1$
		} catch (IllegalArgumentException e) {
			Vmcli.writeError(Messages.getString("FMM16009E.WRONG_ARGUMENTS_FOR_CONSTRUCTOR", function), e); //$NON-NLS-1$
		} catch (InstantiationException e) {
			Vmcli.writeError(Messages.getString("FMM16010E.UNABLE_TO_INSTANTIATE_CONSTRUCTOR", function), e); //$NON-NLS-1$
		} catch (IllegalAccessException e) {
			Vmcli.writeError(Messages.getString("FMM16007E.ACCESS_CONSTRUCTOR", function), e); //$NON-NLS-1$
		} catch (InvocationTargetException e) {
			mLog.error("Exception while invoking ctor of function " + function, e);
			// Exceptions thrown by the parser constructor arrive wrapped here; for the three
			// Commons CLI types the English prefix is replaced by the localized message, and only
			// the message text is kept in the new Throwable.
			if (e.getTargetException() instanceof MissingOptionException) {
				// a required option is missing
				throw new VmcliException(new Throwable(e.getTargetException().getMessage().replace(
						"Missing required option:", Messages.getString("FMM16099E.MISSING_OPTION"))), function);
			} else if (e.getTargetException() instanceof UnrecognizedOptionException) {
				// unrecognized option is provided
				throw new VmcliException(new Throwable(e.getTargetException().getMessage().replace(
						"Unrecognized option:", Messages.getString("FMM16103E.UNRECOGNIZED_OPTION"))), function);
			} else if (e.getTargetException() instanceof MissingArgumentException) {
				// on option is provided without an argument
				throw new VmcliException(new Throwable(e.getTargetException().getMessage().replace(
						"Missing argument for option:", Messages.getString("FMM16104E.MISSING_ARGUMENT"))), function);
			} else {
				// unknown target exception
				throw new VmcliException(e.getCause(), function);
			}
		}

		return parser;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		// Requires an exact class match, so parsers of different functions are never equal even
		// with identical options.
		if (o.getClass() != this.getClass()) {
			return false;
		}

		final CliChildParser p = (CliChildParser) o;
		// Equality is by the parsed option values, not the raw arguments; any exception while
		// reading them, such as a malformed date, makes the objects unequal.
		try {
			if (!nullOrEqual(this.getInfile(), p.getInfile()) || !nullOrEqual(this.getDate("start"), p.getDate("start"))
					|| !nullOrEqual(this.getDate("end"), p.getDate("end"))
					|| !nullOrEqual(this.getScheduleInterval(), p.getScheduleInterval())
					|| !nullOrEqual(this.getSchedulePriority(), p.getSchedulePriority())
					|| !nullOrEqual(this.getBackupType(), p.getBackupType())
					|| !nullOrEqual(this.getBackupId(), p.getBackupId())
					|| !nullOrEqual(this.getBackupName(), p.getBackupName())
					|| !nullOrEqual(this.getBackupDescInfile(), p.getBackupDescInfile())
					|| !nullOrEqual(this.getDeviceClass(), p.getDeviceClass())
					|| !nullOrEqual(this.getEsxHost(), p.getEsxHost())
					|| !nullOrEqual(this.getVmBackupMode(), p.getVmBackupMode())
					|| !nullOrEqual(this.getTaskId(), p.getTaskId())
					|| !nullOrEqual(this.getTaskType(), p.getTaskType())) {
				return false;
			}

			if (!nullOrEqual(this.isRunNow(), p.isRunNow()) || !nullOrEqual(this.isForce(), p.isForce())
					|| !nullOrEqual(this.isExpireCache(), p.isExpireCache())) {
				return false;
			}

			return true;
		} catch (Exception e) {
			mLog.error(e);
			return false;
		}
	}

	/**
	 * True when both are null, or both are non-null and equal; int and boolean values arrive
	 * autoboxed.
	 */
	private boolean nullOrEqual(Object first, Object second) {
		if (first == null && second == null) {
			return true;
		}

		if (first != null & second != null) {
			return first.equals(second);
		}

		return false;
	}

	/**
	 * @return the backup ID's as set with the --backupId option
	 */
	@Override
	public List<String> getBackupIds() {
		// A new list on each call, empty rather than null when -B is absent; every -B value is
		// kept in order.
		LinkedList<String> backupIds = new LinkedList<String>();
		if (this.hasOption("B")) { //$NON-NLS-1$
			backupIds.addAll(Arrays.asList(this.getOptionValues("B")));
		}
		return backupIds;
	}

	/**
	 * @return the function as set with option "f"
	 */
	public String getFunction() {
		return this.getOptionValue("f"); //$NON-NLS-1$
	}

	/**
	 * @return if restore from server backup has to be restricted by end date.
	 */
	public boolean isByEndDate() {
		return this.hasOption("by_end_date"); //$NON-NLS-1$
	}

}
