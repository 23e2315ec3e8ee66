package com.ibm.storage.vmcli.constants;

/**
 * @brief Static class containing release relevant constants
 */
public final class Release {

	/**
	 *  The VMCLI version
	 */
	
	final public static String VERSION = "8.1.26.0";
	/**
	 * Compared as a plain integer by ReleaseCheck; update together with VERSION.
	 */
	final public static int VERSION_CHECK = 80126;
	final public static String DISPLAY_VERSION = VERSION;
	
}
