/*
 * Keeps one prototype Option for every name any vmcli command line knows. Each parser then gets a
 * fresh set from of(), naming which options are required and which are optional. getPrefixedOptStr
 * rebuilds the typed form that the usage text and stored task commands use.
 */
package com.ibm.storage.vmcli.cli;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Option;

/**
 * The options any vmcli command line may take. One-letter names are short options (-t), longer ones
 * are long options (--offload). Every option may be given more than once; -B and -m are the ones
 * whose repeated values are all read (getOptionValues).
 */
public class Options {

	/**
	 * Filled once by the static initializer and only read afterwards.
	 */
	private static final Map<String, Option> OPTIONS = new HashMap<String, Option>();

	static {
		for (String n : "f t I T B D H o d s n v p c q g w l j k u m".split(" ")) {
			// Options in these two groups each take one argument.
			add(n, true);
		}
		for (String n : "name description start end interval priority type vmbackupmode dcscan fromdate todate srcapp vmrestoretype"
				.split(" ")) {
			add(n, true);
		}
		for (String n : "a F runnow offload brief expirecache singlefile instant active_tasks backup_tasks backup_report by_end_date daemon stop version"
				.split(" ")) {
			// Flags without an argument.
			add(n, false);
		}
	}

	private Options() {
	}

	private static void add(String name, boolean hasArg) {
		// A one-letter name becomes a short option with no long form, and a longer name becomes a
		// long option with no short form, so in both cases the Option key is the name itself.
		Option.Builder b = name.length() == 1 ? Option.builder(name) : Option.builder().longOpt(name);
		OPTIONS.put(name, b.hasArg(hasArg).build());
	}

	/**
	 * Builds the commons-cli options of one command line.
	 * 
	 * @param required
	 *            space separated names of the options that must be given
	 * @param optional
	 *            space separated names of the other options
	 */
	public static org.apache.commons.cli.Options of(String required, String optional) {
		org.apache.commons.cli.Options options = new org.apache.commons.cli.Options();
		// An empty required string splits into a single empty name, which matches no option, so
		// nothing is marked as required.
		List<String> req = Arrays.asList(required.split(" "));
		// Required and optional names are joined, trimmed and split on runs of spaces, so an empty
		// group adds no option. Every name must be registered, because an unknown name gives null
		// and the clone call would fail.
		for (String n : (required + " " + optional).trim().split(" +")) {
			// A copy is cloned so that setting the required flag for one command line does not
			// change the shared prototype used by other parsers.
			Option o = (Option) OPTIONS.get(n).clone();
			o.setRequired(req.contains(n));
			options.addOption(o);
		}
		return options;
	}

	/**
	 * @return the option name as typed: "-t" for one-letter names, "--offload" for longer ones
	 */
	public static String getPrefixedOptStr(String name) {
		return (name.length() == 1 ? "-" : "--") + name;
	}
}
