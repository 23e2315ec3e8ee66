/*
 * Static text helpers: decoding a whole stream as UTF-8, capitalizing the first letter, and
 * splitting text into trimmed, non-blank lines.
 */
package com.ibm.storage.vmcli.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * String helpers of vmcli.
 */
public final class VmcliStringUtils {

	private VmcliStringUtils() {
	}

	/**
	 * @return the whole stream read as UTF-8 text
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		// Reads to the end of the stream but does not close it; the caller keeps that duty.
		return new String(is.readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * @return the string with its first letter in upper case, e.g. "detail" gives "Detail"
	 */
	public static String capitalizeFirstLetter(String s) {
		// Null and the empty string are returned as they are, so charAt(0) is never reached on
		// them.
		if (s == null || s.isEmpty()) {
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * @return the lines of the string, trimmed, without blank ones; empty for null
	 */
	public static List<String> readStringAsList(String s) {
		List<String> lines = new ArrayList<String>();
		if (s != null) {
			// Splits on CRLF, LF or a lone CR, so "a\r\n\r\nb" gives "a", "" and "b", and the
			// blank piece is then dropped, leaving [a, b].
			for (String line : s.split("\\r?\\n|\\r")) {
				if (!line.trim().isEmpty()) {
					lines.add(line.trim());
				}
			}
		}
		return lines;
	}
}
