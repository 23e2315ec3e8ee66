/*
 * Decides whether a command line runs a function or selects one of the daemon, stop or version
 * modes. A first, lenient parse looks only for -f. If -f is present, a child parser for that
 * function re-parses all arguments and validates them. Otherwise a strict second parse requires
 * exactly one top-level option, which becomes the mode. printUsage needs no parsed command line
 * and reads only the static syntax table.
 */
package com.ibm.storage.vmcli.cli;

import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.msg.Messages;
import com.ibm.storage.vmcli.utils.VmcliStringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.ParseException;

/**
 * Top-level command line: 'vmcli -f FUNCTION [options]', 'vmcli --daemon', 'vmcli --stop' or
 * 'vmcli --version'. For a function the child parser parses all arguments and validates them.
 */
public class CliFunctionParser {

	/**
	 * Only used to show the expected date pattern in the usage strings.
	 */
	private static final String DATE = "yyyyMMddHHmmss";

	/**
	 * Syntax of each function, printed by printUsage().
	 */
	private static final Map<String, String> USAGE = new LinkedHashMap<String, String>();

	static {
		USAGE.put("backup", "vmcli -f backup [-t FCM|TSM|TSM_FULL|TSM_INCR|TSM_IFFULL|TSM_IFINCR] (-I infile | -T taskid | --offload -B backupid)"
				+ " [--name name] [--description file] [--start " + DATE + " [--interval n] [--end " + DATE + "] [--priority 1-5]] [--runnow]"
				+ " [--vmbackupmode SNAPSHOT_INCL_MEM|SNAPSHOT_EXCL_MEM|SUSPEND|ASIS] [-D deviceclass] [-o datamover] [-d datacenternode]"
				+ " [-s server] [-n clinode] [-v vcenternode] [-p port] [--srcapp app]");
		USAGE.put("inquire", "vmcli -f inquire [-t FCM|TSM] [-B backupid | -T taskid | -I infile [-q vmsingle|attached|datastore] | --backup_report [-a]]"
				+ " [--type tasktypes] [--active_tasks | --backup_tasks] [--fromdate " + DATE + "] [--todate " + DATE + "] [--by_end_date] [--brief]");
		USAGE.put("inquire_detail", "vmcli -f inquire_detail [-t FCM|TSM] [-d datacenternode]");
		USAGE.put("delete", "vmcli -f delete [-t FCM|TSM] (-I infile | -T taskid | -B backupid) [-F]");
		USAGE.put("attach", "vmcli -f attach [-t FCM] [-I infile] [-B backupid] [--offload] [-H esxhost]");
		USAGE.put("detach", "vmcli -f detach [-t FCM] [-I infile] [-B backupid] [--offload]");
		USAGE.put("abort", "vmcli -f abort -T taskid [-t FCM|TSM]");
		USAGE.put("set_option", "vmcli -f set_option [-t TSM] [-s server] [-p port] [-n clinode] [-v vcenternode] [-m dcname::dcnode]..."
				+ " [-c VSPHERE|VCLOUD]");
	}

	private String function = null;
	private String mode = null;
	private CliChildParser childParser = null;

	/**
	 * A parser without a command line, used for printUsage().
	 */
	public CliFunctionParser() {
	}

	/**
	 * @throws VmcliException
	 *             carrying the function name (null if none) when the command line is wrong
	 */
	public CliFunctionParser(String[] args) throws VmcliException {
		// With stopAtNonOption, the first token that is not a top-level option ends the parse
		// instead of failing it; for "-f backup -t FCM", -f gets "backup" and parsing stops at -t.
		CommandLine cmd = parse(args, true);
		if (cmd.hasOption("f")) {
			this.function = cmd.getOptionValue("f");
			try {
				// The child parser receives the complete argument array, including -f, and parses
				// it against its own option set.
				this.childParser = CliChildParser.getFunctionParserInstance(this.function, args);
			} catch (VmcliException e) {
				// A class for the function that cannot be loaded means the function name is
				// unknown, reported as FMM16006E with the name attached; every other failure is
				// rethrown unchanged.
				if (e.getCause() instanceof ClassNotFoundException || e.getCause() instanceof NoClassDefFoundError) {
					throw new VmcliException(new Throwable(Messages.getString("FMM16006E.UNKNOWN_FUNCTION", this.function)), this.function);
				}
				throw e;
			}
			// When no child parser is returned, validation is skipped.
			if (this.childParser != null) {
				this.childParser.validateOptions();
			}
		} else {
			// Without -f the arguments are parsed strictly, so any unknown token fails here as a
			// parse error.
			cmd = parse(args, false);
			// "vmcli --daemon" passes; an empty command line, "--daemon --stop" or "--version
			// extra" fails with the missing -f message.
			if (args.length != 1 || cmd.getOptions().length != 1) {
				throw new VmcliException(new Throwable(Messages.getString("FMM16099E.MISSING_OPTION") + " " + Options.getPrefixedOptStr("f")), null);
			}
			// These options have only long names, so the key is "daemon", "stop" or "version"; -f
			// cannot reach here because it was handled above.
			this.mode = cmd.getOptions()[0].getKey();
		}
	}

	/**
	 * Parses the top-level options; with stopAtNonOption the function's own options end the parse.
	 * A parse error is thrown with the commons-cli exception as the cause of its cause, which lets
	 * Vmcli tell an unrecognized option.
	 */
	private static CommandLine parse(String[] args, boolean stopAtNonOption) throws VmcliException {
		try {
			return new DefaultParser().parse(Options.of("", "f daemon stop version"), args, stopAtNonOption);
		} catch (ParseException e) {
			// The commons-cli exception becomes the cause of the new Throwable, so callers can
			// inspect it two levels down.
			throw new VmcliException(new Throwable(e.getMessage(), e), null);
		}
	}

	/**
	 * Prints the syntax of the function, or of all when it is null or unknown.
	 */
	public void printUsage(String function) {
		System.out.println("Usage:");
		// An unknown name falls through to the full listing, the same as null.
		if (function != null && USAGE.containsKey(function)) {
			System.out.println("  " + USAGE.get(function));
		} else {
			for (String usage : USAGE.values()) {
				System.out.println("  " + usage);
			}
			System.out.println("  vmcli --daemon | --stop | --version");
		}
	}

	public boolean isDaemonMode() {
		return "daemon".equals(this.mode);
	}

	public boolean stopDaemon() {
		return "stop".equals(this.mode);
	}

	public boolean showVersion() {
		return "version".equals(this.mode);
	}

	/**
	 * @return the function given with -f, or null in daemon, stop and version mode
	 */
	public String getFunction() {
		return this.function;
	}

	/**
	 * @return true if a function is to be run
	 */
	public boolean runFunction() {
		return this.function != null;
	}

	/**
	 * @return the function class, e.g. com.ibm.storage.vmcli.functions.FunctionInquireDetail for inquire_detail
	 */
	public String getFunctionClassName() {
		String className = "com.ibm.storage.vmcli.functions.Function";
		// Each underscore-separated piece is capitalized and appended; "inquire_detail" gives
		// "Inquire" and "Detail". The function must not be null, so this is only valid when
		// runFunction() is true.
		for (String piece : this.function.split("_")) {
			className += VmcliStringUtils.capitalizeFirstLetter(piece);
		}
		return className;
	}

	public CliChildParser getChildParser() {
		return this.childParser;
	}
}
