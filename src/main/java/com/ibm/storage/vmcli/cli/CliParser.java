/*
 * Holds one parsed commons-cli command line for a child parser and exposes its option values.
 * parse() must be called before any accessor, since they all read the stored command line.
 * getCmdLineString turns the parsed options back into the text stored as a scheduled task's
 * command.
 */
package com.ibm.storage.vmcli.cli;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;

/**
 * Holds a command line parsed against the options a function parser declares.
 */
public class CliParser {

	/**
	 * The function as given with -f.
	 */
	protected String functionName = null;

	/**
	 * Stays null until parse() runs.
	 */
	private CommandLine commandLine = null;

	/**
	 * Parses the arguments; the commons-cli exceptions (missing option, unrecognized option, missing
	 * argument) pass to the caller.
	 */
	protected void parse(String[] args, org.apache.commons.cli.Options options) throws ParseException {
		// Parsed strictly: unknown options, missing required options and missing arguments all
		// fail here.
		this.commandLine = new DefaultParser().parse(options, args);
		this.functionName = this.commandLine.getOptionValue("f");
	}

	public boolean hasOption(String opt) {
		return this.commandLine.hasOption(opt);
	}

	/**
	 * @return the (first) value of the option, or null
	 */
	public String getOptionValue(String opt) {
		return this.commandLine.getOptionValue(opt);
	}

	/**
	 * @return every value of a repeated option, or null
	 */
	public String[] getOptionValues(String opt) {
		return this.commandLine.getOptionValues(opt);
	}

	/**
	 * @return the file at the given path, relative paths taken from the working directory
	 */
	public File getFile(String path) {
		return new File(path);
	}

	public CommandLine getCommandLine() {
		return this.commandLine;
	}

	/**
	 * The parsed options as one line, "-f function" first, each value after its option, separated by
	 * single spaces. It is stored as a task's command and split on spaces again later.
	 * 
	 * @param withInfile
	 *            whether -I and its path are kept; the content of the input file is stored with the
	 *            task instead and handed to the backend in a file of its own
	 */
	public String getCmdLineString(boolean withInfile) {
		// -f and the function are always written first, whatever position -f had on the command
		// line.
		StringBuilder line = new StringBuilder(Options.getPrefixedOptStr("f")).append(' ').append(this.functionName);
		// The options appear in the order the command line gave them, which is the order the
		// daemon will later re-parse them in.
		for (Option o : this.commandLine.getOptions()) {
			// For example, "-t FCM -f backup -I in.txt --runnow" with withInfile false gives "-f
			// backup -t FCM --runnow".
			if (o.getKey().equals("f") || (!withInfile && o.getKey().equals("I"))) {
				continue;
			}
			line.append(' ').append(Options.getPrefixedOptStr(o.getKey()));
			// An option without an argument has no values, so only its name is written.
			for (String value : o.getValuesList()) {
				line.append(' ').append(value);
			}
		}
		return line.toString();
	}
}
