/*
 * Immutable name/value pair of the settings table, set once in the constructor.
 */
package com.ibm.storage.vmcli.data;

/**
 * A name/value pair of the settings table.
 */
public class Setting {

	private String name;

	private String value;

	public Setting(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
