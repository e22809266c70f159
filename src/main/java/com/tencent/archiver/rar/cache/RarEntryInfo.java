/*
 * Read-only view of a FileHeaderInfo plus a package-visible extracted flag that starts false;
 * getSize and getUnpackedSize both return the unpacked size.
 */
package com.tencent.archiver.rar.cache;

import com.dorverix.FileHeaderInfo;

public final class RarEntryInfo {
	private final FileHeaderInfo header;
	boolean extracted = false;
	public RarEntryInfo(FileHeaderInfo header) {
		this.header = header;
	}
	public String getName() {
		return header.getName();
	}
	public boolean isEncrypted() {
		return header.isEncrypted();
	}
	public boolean isDirectory() {
		return header.isDirectory();
	}
	public long getSize() {
		return header.getUnpackedSize();
	}
	public long getUnpackedSize() {
		return header.getUnpackedSize();
	}
	public FileHeaderInfo getHeader() {
		return header;
	}
}
