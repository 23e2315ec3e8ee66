/*
 * Parses and checks the abort command, which needs a task id and accepts only FCM or TSM as
 * backend.
 */
package com.ibm.storage.vmcli.cli;

import com.ibm.storage.vmcli.exceptions.VmcliException;

import org.apache.commons.cli.ParseException;

/**
 * Parser of 'vmcli -f abort -T taskid'.
 */
public class FunctionAbortParser extends CliChildParser {

	public FunctionAbortParser(String[] args) throws ParseException {
		// A missing -T makes this constructor throw commons-cli's missing-option exception.
		parse(args, Options.of("f T", "t"));
	}

	@Override
	protected void validate() throws ParseException, VmcliException {
		validateBackupType(new String[] { "FCM", "TSM" });
	}
}
