/*
 * Parses and checks the attach command; only -f is required and the backend must be FCM.
 */
package com.ibm.storage.vmcli.cli;

import com.ibm.storage.vmcli.exceptions.VmcliException;

import org.apache.commons.cli.ParseException;

/**
 * Parser of 'vmcli -f attach' (FCM only): the VMs of -I, or all of the backup, or with --offload those
 * of the backup -B that wait for offload.
 */
public class FunctionAttachParser extends CliChildParser {

	public FunctionAttachParser(String[] args) throws ParseException {
		// -I, -B, -H and --offload are all optional here, so any combination of them passes
		// parsing.
		parse(args, Options.of("f", "t I B H offload"));
	}

	@Override
	protected void validate() throws ParseException, VmcliException {
		// The backend is checked first, so a wrong -t is reported before any input-file problem.
		validateBackupType(new String[] { "FCM" });
		validateInfileLength();
	}
}
