/*
 * Immutable tag type of backend output lines, an id paired with its name.
 */
package com.ibm.storage.vmcli.data;

/**
 * A tag type of the backend output, e.g. CHILD, PARENT, INFO.
 */
public class TagType {

	private long id;

	private String name;

	public TagType(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
