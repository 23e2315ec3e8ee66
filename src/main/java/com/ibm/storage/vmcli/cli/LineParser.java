/*
 * Splits a line into a key and a value at the first occurrence of a separator, which defaults to a
 * space.
 */
package com.ibm.storage.vmcli.cli;

/**
 * Splits a line at the first separator into a key and a value. Without the separator (or without a
 * line) both stay null.
 */
public class LineParser {

	private String key = null;
	private String value = null;

	/**
	 * Splits at the first space.
	 */
	public LineParser(String line) {
		this(line, " ");
	}

	public LineParser(String line, String separator) {
		// A null line is treated as one without the separator.
		int i = line == null ? -1 : line.indexOf(separator);
		if (i >= 0) {
			this.key = line.substring(0, i);
			// The value starts after the whole separator: ("a::b", "::") gives key "a" and value
			// "b". A line starting with the separator gives an empty key.
			this.value = line.substring(i + separator.length());
		}
	}

	/**
	 * @return the text before the first separator, or null
	 */
	public String getKey() {
		return this.key;
	}

	/**
	 * @return the text after the first separator, or null
	 */
	public String getValue() {
		return this.value;
	}
}
