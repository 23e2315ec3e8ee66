/*
 * Parses and checks the detach command; only -f is required and the backend must be FCM.
 */
package com.ibm.storage.vmcli.cli;

import com.ibm.storage.vmcli.exceptions.VmcliException;

import org.apache.commons.cli.ParseException;

/**
 * Parser of 'vmcli -f detach' (FCM only); without -I every attached VM of the backup is detached.
 */
public class FunctionDetachParser extends CliChildParser {

	public FunctionDetachParser(String[] args) throws ParseException {
		// The same as attach's options except -H, which detach does not accept.
		parse(args, Options.of("f", "t I B offload"));
	}

	@Override
	protected void validate() throws ParseException, VmcliException {
		// The backend is checked before the input file.
		validateBackupType(new String[] { "FCM" });
		validateInfileLength();
	}
}
