package com.brineto.dental.items;

/**
 * A named data-version stamp sent back to the server so it sends only what changed.
 */
public class VersionItem {
	private String name;
	private String value;

	public VersionItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }
	public String getValue() { return value; }
}
