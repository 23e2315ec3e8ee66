/*
 * Parses and checks the delete command; the backend must be FCM or TSM.
 */
package com.ibm.storage.vmcli.cli;

import com.ibm.storage.vmcli.exceptions.VmcliException;

import org.apache.commons.cli.ParseException;

/**
 * Parser of 'vmcli -f delete': what to delete comes from -I, -T or -B.
 */
public class FunctionDeleteParser extends CliChildParser {

	public FunctionDeleteParser(String[] args) throws ParseException {
		// -I, -T and -B are all optional here; -F takes no argument.
		parse(args, Options.of("f", "t I T B F"));
	}

	@Override
	protected void validate() throws ParseException, VmcliException {
		// The backend is checked before the input file.
		validateBackupType(new String[] { "FCM", "TSM" });
		validateInfileLength();
	}
}
