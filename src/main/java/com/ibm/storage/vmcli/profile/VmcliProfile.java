/*
 * Reads a whitespace-separated key/value settings file into a map when constructed, checks that
 * each required numeric key parses as a long, and serves typed getters from that map. The map and
 * the list of datacenter entries are rebuilt together by load, which both the constructor and
 * write call, so the getters reflect the file as last read or written. write rewrites the file in
 * place around the given entries and then reloads it, so callers see new values without building a
 * new object. Relative directory settings resolve against the base path held by Vmcli.
 */
package com.ibm.storage.vmcli.profile;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.exceptions.VmcliException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The settings file scripts/vmcliprofile: "KEY value" lines, # starts a comment. Keys may repeat
 * only for VE_DATACENTER_NAME; otherwise the last line of a key wins. Every DERBY_* and VMCLI_*
 * key with a number must be present; the VE_* keys are optional until set_option writes them.
 */
public class VmcliProfile {

	private static Logger mLog = LogManager.getLogger("FUNCTIONS");

	/**
	 * The constructor checks these keys, and their getters parse them with no try of their own, so
	 * those getters rely on that check having passed.
	 */
	private static final String[] NUMERIC_KEYS = { "DERBY_HOME_REQUIRED_SPACE", "DERBY_HOME_WARNING_SPACE", "DERBY_NETWORK_PORT",
			"VMCLI_SCHEDULER_INTERVAL", "VMCLI_RECON_INTERVAL_FCM", "VMCLI_RECON_INTERVAL_TSM", "VMCLI_GRACE_PERIOD",
			"VMCLI_VSPHERE_WEBCLIENT_BACKUP_TASK_EXPIRATION" };

	/**
	 * This is the only key whose repeated lines are all kept, in dataCenterNames; the values map
	 * still holds only its last value.
	 */
	private static final String DATACENTER_KEY = "VE_DATACENTER_NAME";

	/** TSM server port used when the profile has none. */
	private static final int DEFAULT_TSM_PORT = 1500;

	private final File file;
	/**
	 * Holds the last non-empty value of each key; a line with a key but no value leaves any
	 * earlier value in place.
	 */
	private Map<String, String> values;
	private List<String> dataCenterNames;

	/**
	 * @param path
	 *            the profile file
	 * @param traceDate
	 *            start time stamp of this run (yyyyMMddHHmmssS); not needed to read the file
	 * @throws VmcliException
	 *             if the file cannot be read, or a numeric key is missing or not a number
	 */
	public VmcliProfile(String path, String traceDate) throws VmcliException {
		this.file = new File(path);
		load();
		// The keys are copied into an ArrayList because the list from Arrays.asList is fixed-size
		// and add would throw.
		List<String> keys = new ArrayList<String>(Arrays.asList(NUMERIC_KEYS));
		// VE_TSM_SERVER_PORT is checked only when present, since getVeTsmServerPort falls back to
		// 1500 without it.
		if (values.containsKey("VE_TSM_SERVER_PORT")) {
			keys.add("VE_TSM_SERVER_PORT");
		}
		for (String key : keys) {
			try {
				// A missing key gives null here, and Long.parseLong(null) throws
				// NumberFormatException, so a missing key and a bad number end in the same
				// message.
				Long.parseLong(values.get(key));
			} catch (NumberFormatException e) {
				throw new VmcliException("Profile " + file.getAbsolutePath() + ": " + key + " is missing or not a number: " + values.get(key));
			}
		}
	}

	private void load() throws VmcliException {
		List<String> lines = readLines();
		// New collections on every load, so entries replaced by write do not linger from the
		// previous read.
		values = new HashMap<String, String>();
		dataCenterNames = new ArrayList<String>();
		for (String line : lines) {
			String[] kv = split(line);
			// Blank, comment and key-only lines are skipped; for example, a line holding only
			// "DERBY_HOME" neither sets nor clears DERBY_HOME.
			if (kv == null || kv[1].isEmpty()) {
				continue;
			}
			if (kv[0].equals(DATACENTER_KEY)) {
				dataCenterNames.add(kv[1]);
			}
			values.put(kv[0], kv[1]);
		}
	}

	private List<String> readLines() throws VmcliException {
		try {
			// readAllLines throws an IOException for bytes that are not valid UTF-8 as well as for
			// a file that cannot be opened, so both become the same VmcliException.
			return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new VmcliException("Unable to read profile " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * @return key and value of an entry line, null for blank and comment lines
	 */
	private static String[] split(String line) {
		// Trimming first lets indented entries and indented "#" comments count like unindented
		// ones.
		String l = line.trim();
		if (l.isEmpty() || l.startsWith("#")) {
			return null;
		}
		// A limit of 2 keeps the whole rest of the line, inner spaces included, as the value:
		// "VE_DATACENTER_NAME My DC::N1" gives the key VE_DATACENTER_NAME and the value "My
		// DC::N1".
		String[] kv = l.split("\\s+", 2);
		return new String[] { kv[0], kv.length > 1 ? kv[1].trim() : "" };
	}

	/**
	 * Replaces or adds the given entries ("KEY\tvalue", written as given) and keeps every other
	 * line of the file. All old lines of a key given here are replaced by its new entries, at
	 * the place of its first old line; keys not yet in the file are appended.
	 */
	public void write(Vector<String> entries) throws VmcliException {
		// A LinkedHashMap keeps keys in the order they first appear, so keys that are appended
		// follow the order of the entries.
		Map<String, List<String>> newEntries = new LinkedHashMap<String, List<String>>();
		for (String entry : entries) {
			// Entries are parsed with the same split as file lines, so a tab or any other
			// whitespace separates the key.
			String key = split(entry)[0];
			newEntries.computeIfAbsent(key, k -> new ArrayList<String>()).add(entry);
		}
		List<String> out = new ArrayList<String>();
		for (String line : readLines()) {
			String[] kv = split(line);
			// Comments, blank lines and lines of keys not given here are copied unchanged.
			if (kv == null || !newEntries.containsKey(kv[0])) {
				out.add(line);
			} else if (newEntries.get(kv[0]) != null) {
				out.addAll(newEntries.get(kv[0]));
				// later lines of this key are dropped
				newEntries.put(kv[0], null);
			}
		}
		// Keys never met in the file still hold their list and go to the end; keys already written
		// hold null and are skipped.
		for (List<String> rest : newEntries.values()) {
			if (rest != null) {
				out.addAll(rest);
			}
		}
		try {
			// Files.write with no options creates or truncates the file and ends each line with
			// the system line separator.
			Files.write(file.toPath(), out, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new VmcliException("Unable to write profile " + file.getAbsolutePath(), e);
		}
		mLog.debug("profile written: " + entries);
		// Reloading makes the getters and dataCenterNames match what was just written.
		load();
	}

	/**
	 * Relies on the constructor having proved the key numeric; a key outside NUMERIC_KEYS may be
	 * absent, and then parseLong throws NumberFormatException.
	 */
	private long num(String key) {
		return Long.parseLong(values.get(key));
	}

	/**
	 * @return the path, resolved against the base path if relative
	 */
	private static File resolve(String path) {
		File f = new File(path);
		// With no base path set, a relative path stays relative to the working directory.
		if (!f.isAbsolute() && Vmcli.getBasePath() != null) {
			f = new File(Vmcli.getBasePath(), path);
		}
		return f;
	}

	/**
	 * @return absolute path of DERBY_HOME (default "derby"); the directory is created if missing,
	 *         so its free space can be measured before the first connection
	 */
	public String getDerbyHome() {
		File home = resolve(values.getOrDefault("DERBY_HOME", "derby"));
		// A failed mkdirs is only logged; the path is returned either way.
		if (!home.exists() && !home.mkdirs()) {
			mLog.warn("Unable to create DERBY_HOME " + home.getAbsolutePath());
		}
		return home.getAbsolutePath();
	}

	/** @return absolute path of DERBY_BACKUP_DIR (default "derby_backup") */
	public String getDerbyBackupDir() {
		return resolve(values.getOrDefault("DERBY_BACKUP_DIR", "derby_backup")).getAbsolutePath();
	}

	/** @return free space (KB) DERBY_HOME needs; below it functions fail */
	public long getDerbyHomeRequiredSpace() {
		return num("DERBY_HOME_REQUIRED_SPACE");
	}

	/** @return free space (KB) of DERBY_HOME below which a warning is given */
	public long getDerbyHomeWarningSpace() {
		return num("DERBY_HOME_WARNING_SPACE");
	}

	public int getDerbyNetworkPort() {
		return (int) num("DERBY_NETWORK_PORT");
	}

	/** @return seconds between two daemon cycles */
	public int getVmcliSchedulerInterval() {
		return (int) num("VMCLI_SCHEDULER_INTERVAL");
	}

	/** @return seconds between two reconciles of the backend (FCM or TSM); negative disables */
	public int getVmcliReconInterval(String backend) {
		// The backend is upper-cased, so "fcm" and "FCM" both read VMCLI_RECON_INTERVAL_FCM; any
		// name other than FCM or TSM has no checked key, and parseLong throws.
		return (int) num("VMCLI_RECON_INTERVAL_" + backend.toUpperCase());
	}

	/** @return seconds a run marked for deletion is kept */
	public int getVmcliGracePeriod() {
		return (int) num("VMCLI_GRACE_PERIOD");
	}

	/** @return true if VMCLI_INQUIRE_LIMITED is YES (inquire then shows the last 24 hours by default) */
	public boolean isInquireLimited() {
		// Any other value, or no value at all, gives false.
		return "YES".equalsIgnoreCase(values.get("VMCLI_INQUIRE_LIMITED"));
	}

	/** @return seconds until a backup task created from the vSphere web client expires */
	public long getVmcliVsphereWebClientBackupTaskExpiration() {
		return num("VMCLI_VSPHERE_WEBCLIENT_BACKUP_TASK_EXPIRATION");
	}

	public String getVeTsmServerName() {
		return values.get("VE_TSM_SERVER_NAME");
	}

	/** @return VE_TSM_SERVER_PORT, 1500 if not set */
	public int getVeTsmServerPort() {
		String port = values.get("VE_TSM_SERVER_PORT");
		// An absent key gives 1500; a present one was checked as numeric by the constructor.
		return port == null ? DEFAULT_TSM_PORT : Integer.parseInt(port);
	}

	public String getVeTsmcliNodeName() {
		return values.get("VE_TSMCLI_NODE_NAME");
	}

	public String getVeVcenterNodeName() {
		return values.get("VE_VCENTER_NODE_NAME");
	}

	/** @return VSPHERE or VCLOUD, null if not set */
	public String getVeTsmMode() {
		return values.get("VE_TSM_MODE");
	}

	/**
	 * @return the VE_DATACENTER_NAME entries ("DCNAME::DCNODE") keyed by their DCNODE, null if
	 *         there are none
	 */
	public Map<String, String> getVeDataCenterNames() {
		// Returns null rather than an empty map, so callers must test for null.
		if (dataCenterNames.isEmpty()) {
			return null;
		}
		Map<String, String> names = new LinkedHashMap<String, String>();
		for (String tuple : dataCenterNames) {
			int sep = tuple.indexOf("::");
			// The key is the text after the first "::", or the whole entry when there is none, so
			// "DC1::N1" maps N1 to "DC1::N1"; a later entry with the same node replaces the value
			// but keeps the earlier position.
			names.put(sep < 0 ? tuple : tuple.substring(sep + 2), tuple);
		}
		return names;
	}
}
