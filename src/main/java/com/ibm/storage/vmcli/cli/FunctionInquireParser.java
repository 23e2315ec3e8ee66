/*
 * Parses and checks the inquire command and reads single "key:value" settings from its input file.
 */
package com.ibm.storage.vmcli.cli;

import com.ibm.storage.vmcli.constants.VmcliConstants;
import com.ibm.storage.vmcli.exceptions.VmcliException;

import org.apache.commons.cli.ParseException;

/**
 * Parser of 'vmcli -f inquire'.
 */
public class FunctionInquireParser extends CliChildParser {

	public FunctionInquireParser(String[] args) throws ParseException {
		// The flags used to select a report are all optional here.
		parse(args, Options.of("f", "t B T I q a type brief active_tasks backup_tasks backup_report fromdate todate by_end_date"));
	}

	@Override
	protected void validate() throws ParseException, VmcliException {
		validateBackupType(new String[] { "FCM", "TSM" });
		// --type values must be among the lower-case task type names.
		validateTaskType(VmcliConstants.validTaskTypeNames);
	}

	/**
	 * Reads a "key:value" line of the input file, e.g. "datacenter:DC1".
	 * 
	 * @param key
	 *            "datacenter" or "vmname" (any case)
	 * @return the text after the colon of the first line with that key, or null
	 * @throws VmcliException
	 *             if the input file cannot be read
	 */
	public String getInquireParamsFromInfile(String key) throws VmcliException {
		// Without input file content, the result is null for every key.
		if (getInfileContent() != null) {
			// Each line is trimmed, so a trailing carriage return or surrounding blanks do not
			// hide the key.
			for (String line : getInfileContent().split("\n")) {
				// Splits at the first colon only: "datacenter:DC1:x" gives key "datacenter" and
				// value "DC1:x". Text after the colon is not trimmed, so "vmname: web01" yields "
				// web01". A line without a colon has a null key and never matches.
				LineParser lp = new LineParser(line.trim(), ":");
				if (key.equalsIgnoreCase(lp.getKey())) {
					return lp.getValue();
				}
			}
		}
		return null;
	}
}
