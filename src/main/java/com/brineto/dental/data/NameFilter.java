package com.brineto.dental.data;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that start with the given name (a saved image's base name).
 */
public class NameFilter implements FilenameFilter {
	private String name;

	public NameFilter(String name) {
		this.name = name;
	}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.startsWith(name);
	}
}
