/*
 * Parses and checks set_option; all settings are optional and each one is subject to the TSM-only
 * option check.
 */
package com.ibm.storage.vmcli.cli;

import com.ibm.storage.vmcli.exceptions.VmcliException;

import org.apache.commons.cli.ParseException;

/**
 * Parser of 'vmcli -f set_option': the TSM settings written to the profile.
 */
public class FunctionSetOptionParser extends CliChildParser {

	public FunctionSetOptionParser(String[] args) throws ParseException {
		// -m may be repeated, once per datacenter mapping.
		parse(args, Options.of("f", "t s p n v m c"));
	}

	@Override
	protected void validate() throws ParseException, VmcliException {
		validateBackupType(new String[] { "FCM", "TSM" });
		// Every setting goes through the same TSM-only check that backup applies to -d, so the
		// given -t decides whether these options are accepted.
		for (String option : new String[] { "s", "p", "n", "v", "m", "c" }) {
			validateTsmcliOnlyOption(option);
		}
	}
}
