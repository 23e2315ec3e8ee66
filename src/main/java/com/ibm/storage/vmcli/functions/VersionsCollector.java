/*
 * Learns the installed FCM and TSM backend versions by running each backend's version function,
 * and keeps each answer for the life of the instance. It then compares them with the minimum
 * versions from the message bundle and reports any backend that is older as a setting.
 */
package com.ibm.storage.vmcli.functions;

import com.ibm.storage.vmcli.Vmcli;
import com.ibm.storage.vmcli.data.Setting;
import com.ibm.storage.vmcli.exceptions.VmcliException;
import com.ibm.storage.vmcli.io.Call;
import com.ibm.storage.vmcli.msg.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks the installed backends for their versions (each once) and tells which is below the
 * version vmcli needs.
 */
public class VersionsCollector {

    /**
     * Same log category as Function and Call.
     */
    private static Logger mLog = LogManager.getLogger("FUNCTIONS");

    /** Version per backend name; null for a backend not installed or not telling. */
    private final Map<String, String> mVersions = new HashMap<String, String>();

    public String getFcmVersion() throws VmcliException {
        return getVersion(Messages.get("Const.FCM"));
    }

    public String getTsm4VeVersion() throws VmcliException {
        return getVersion(Messages.get("Const.TSM"));
    }

    /**
     * @return the backend's version if it is below Const.FCMVERSION or Const.TSM4VEVERSION, else
     *         null
     */
    public String getDownLevelProductVersion(String backend) throws VmcliException {
        String version = getVersion(backend);
        // Any backend that does not equal the FCM constant, ignoring case, is checked against the
        // TSM minimum.
        String minimum = Messages.get(backend.equalsIgnoreCase(Messages.get("Const.FCM")) ? "Const.FCMVERSION" : "Const.TSM4VEVERSION");
        // An unknown version is never reported as down-level.
        return version != null && compare(version, minimum) < 0 ? version : null;
    }

    /**
     * @return a Setting DOWNLEVEL_PRODUCT_FCM / DOWNLEVEL_PRODUCT_TSM (value: the version) per
     *         down-level backend
     */
    public ArrayList<Setting> checkForDownLevelProduct() throws VmcliException {
        ArrayList<Setting> downLevel = new ArrayList<Setting>();
        for (String backend : new String[] { Messages.get("Const.FCM"), Messages.get("Const.TSM") }) {
            String version = getDownLevelProductVersion(backend);
            if (version != null) {
                // The setting name takes the backend string as it is passed in.
                downLevel.add(new Setting("DOWNLEVEL_PRODUCT_" + backend, version));
            }
        }
        return downLevel;
    }

    /**
     * Runs "bex -f version" and reads its "#PARAM VERSION=a.b.c.d" line.
     */
    private String getVersion(String backend) throws VmcliException {
        // containsKey, not a null check, so a backend that reported nothing is cached as null and
        // not asked again.
        if (!mVersions.containsKey(backend)) {
            // A one-slot array, because the lambda below cannot assign a local variable.
            final String[] version = new String[1];
            if (Vmcli.bexExists(backend)) {
                String prefix = Messages.get("Const._PARAM") + " VERSION=";
                new Call().executeProcessBuilder(Function.backendProcess(backend, Arrays.asList("-f", "version")), line -> {
                    // Lines are trimmed before matching; if several lines match, the last one
                    // wins.
                    if (line.trim().startsWith(prefix)) {
                        version[0] = line.trim().substring(prefix.length()).trim();
                    }
                    return true;
                }, line -> true);
            }
            mLog.debug(backend + " version: " + version[0]);
            mVersions.put(backend, version[0]);
        }
        return mVersions.get(backend);
    }

    /**
     * Compares dotted versions part by part as numbers; missing parts count 0.
     */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        // Example: "8.1.10" against "8.1.9" ties on 8 and 1, then 10 > 9 gives a positive result.
        // "8.1" against "8.1.0" gives 0, because the missing part counts as 0.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        // Non-digits are stripped from each part, so "10a" reads as 10 and a part with no digits
        // reads as 0.
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
