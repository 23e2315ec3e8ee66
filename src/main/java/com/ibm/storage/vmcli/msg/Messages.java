/*
 * Gives access to vmcli's message texts and Const.* constants in one resource bundle. Texts are
 * returned as they stand or filled through MessageFormat. A missing key never throws; it comes
 * back as the key between exclamation marks, which shows it in the output.
 */
package com.ibm.storage.vmcli.msg;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages and constants of vmcli, read from the bundle com.ibm.storage.vmcli.msg.messages.
 */
public final class Messages {

	private static final String BUNDLE_NAME = "com.ibm.storage.vmcli.msg.messages";

	/**
	 * Loaded once when the class is first used; a missing bundle makes class initialization fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * @return the text of the key as it stands in the bundle, or !key! if there is none
	 */
	public static String getString(String key) {
		try {
			// No formatting is done here, so braces and apostrophes come back as they stand in the
			// bundle.
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * @return the text of the key with {0}, {1}, ... filled by MessageFormat
	 */
	public static String getString(String key, Object... inserts) {
		try {
			// Through MessageFormat, {n} are placeholders and single quotes quote text, so a
			// literal apostrophe must be written twice in the bundle.
			return MessageFormat.format(RESOURCE_BUNDLE.getString(key), inserts);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * Same as getString(key); used for the Const.* values.
	 */
	public static String get(String key) {
		// Const.* values go through the unformatted lookup, so their text is never changed.
		return getString(key);
	}
}
