/*
 * Parses and checks inquire_detail, which accepts only a backend and a datacenter node.
 */
package com.ibm.storage.vmcli.cli;

import com.ibm.storage.vmcli.exceptions.VmcliException;

import org.apache.commons.cli.ParseException;

/**
 * Parser of 'vmcli -f inquire_detail', as the reconciler builds it: -t backend, -d datacenter node.
 */
public class FunctionInquireDetailParser extends CliChildParser {

	public FunctionInquireDetailParser(String[] args) throws ParseException {
		// Any other option, such as -I, is rejected as unrecognized while parsing.
		parse(args, Options.of("f", "t d"));
	}

	@Override
	protected void validate() throws ParseException, VmcliException {
		// There is no input-file check, since this command takes no -I.
		validateBackupType(new String[] { "FCM", "TSM" });
	}
}
