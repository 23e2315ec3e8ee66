/*
 * Parses and checks the backup command against the widest option set of any function, then
 * validates it in a fixed order.
 */
package com.ibm.storage.vmcli.cli;

import com.ibm.storage.vmcli.exceptions.VmcliException;

import org.apache.commons.cli.ParseException;

/**
 * Parser of 'vmcli -f backup'.
 */
public class FunctionBackupParser extends CliChildParser {

	/**
	 * The backup types -t takes.
	 */
	public static final String[] BACKUP_TYPES = { "FCM", "TSM", "TSM_FULL", "TSM_INCR", "TSM_IFFULL", "TSM_IFINCR" };

	public FunctionBackupParser(String[] args) throws ParseException {
		// Only -f is required; whether -I, -T or -B is given is left to the checks in validate().
		parse(args, Options.of("f", "t I T B D H o d s n v p name description start end interval priority runnow offload vmbackupmode srcapp"));
	}

	@Override
	protected void validate() throws ParseException, VmcliException {
		// The checks run in this order, so the first failing check is the one reported.
		validateBackupType(BACKUP_TYPES);
		validateSchedule();
		validateBackupMode();
		validateFcmcliOnlyOption("vmbackupmode");
		validateFcmcliOnlyOption("D");
		validateTsmcliOnlyOption("d");
		validateOffload();
		validateInfileLength();
	}
}
