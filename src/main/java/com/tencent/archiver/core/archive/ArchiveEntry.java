/*
 * Abstract base for one archive entry, identified by its source and its path inside it; subclasses
 * supply listing, extraction, file and stream access and passwords. It keeps an extracted path, a
 * reserved byte count and a released flag, which closeFile and dispose only set here.
 */
package com.tencent.archiver.core.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class ArchiveEntry {
	protected final ArchiveSource source;
	protected final String entryPath;
	protected String extractedPath = "";
	protected long reservedSpace = 0;
	protected boolean released = false;
	public ArchiveEntry(ArchiveSource source, String fullPath) {
		this.source = source;
		this.entryPath = fullPath;
	}
	public ArchiveSource getSource() {
		return source;
	}
	public String getLongName() {
		return entryPath;
	}
	protected long getFreeSpace() {
		// Usable bytes on the volume holding the archive, found through the file's absolute parent
		// folder.
		return source.getFile().getAbsoluteFile().getParentFile().getUsableSpace();
	}
	public void closeFile() {
		released = true;
	}
	public void dispose(boolean exit) {
		released = true;
	}
	public abstract List listFiles();
	protected abstract List listAllFiles();
	public abstract int getError(int index);
	public abstract int extract(String targetFolder) throws IOException;
	public abstract File getFile();
	public abstract InputStream getInputStream();
	public abstract boolean exists();
	public abstract boolean isDirectory();
	public abstract boolean isEncrypted();
	public abstract void setPassword(String pwd);
}
