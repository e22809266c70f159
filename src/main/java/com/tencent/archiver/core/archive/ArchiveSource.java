/*
 * Holds an archive file with the flat list of entry names added to it, and answers prefix queries
 * over those names.
 */
package com.tencent.archiver.core.archive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArchiveSource {
	public boolean entriesLoaded = false;
	private final File file;
	private final List<String> names = new ArrayList<String>();
	private boolean active = false;
	public ArchiveSource(File file) {
		this.file = file;
	}
	public File getFile() {
		return file;
	}
	public boolean exists() {
		return file.isFile();
	}
	public boolean isCacheable() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public void addEntry(String name) {
		names.add(name);
	}
	public List<String> listRoot(boolean deep) {
		return listChildren("", deep);
	}
	/**
	 * Keeps names strictly longer than prefix that start with it; unless deep, only those with no
	 * separator after the prefix. With names docs, docs/a and docs/b/c, prefix docs/ and deep
	 * false gives docs/a.
	 */
	public List<String> listChildren(String prefix, boolean deep) {
		List<String> list = new ArrayList<String>();
		for(String name : names) {
			if(name.length() > prefix.length() && name.startsWith(prefix)
					&& (deep || name.indexOf(File.separatorChar, prefix.length()) < 0))
				list.add(name);
		}
		return list;
	}
}
