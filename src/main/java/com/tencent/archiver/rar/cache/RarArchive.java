/*
 * Wraps one archive stream around a shared archive library handle and caches the archive's file
 * headers in an insertion-ordered map keyed by entry name. open() must run first: it opens the
 * handle through the static ArchiveManager and records a status. listEntries() then calls
 * loadEntries(), which reads the headers and applies the password when the archive is encrypted.
 * The extract, stream and file accessors find entries through findEntry, push the password onto
 * the entry header, and set mode to 2 after successful access to an encrypted entry. close()
 * releases headers and handle and resets state, and getStatus reads back state or mode.
 */
package com.tencent.archiver.rar.cache;

import com.tencent.archiver.io.stream.ArchiveStream;
import com.dorverix.ArchiveHandle;
import com.dorverix.ArchiveManager;
import com.dorverix.FileHeaderInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class RarArchive{
	private final ArchiveStream source;
	private final LinkedHashMap<String, RarEntryInfo> entries;
	private boolean loading = false;
	ArchiveHandle archive = null;
	private String password = "";
	private boolean encrypted = false;		
	/**
	 * Status code returned by getStatus for any detail other than 1; open, loadEntries, close and
	 * outside callers through setState overwrite it.
	 */
	int state = 5;
	int mode = 1;
	boolean dirty = false;
	/**
	 * Shared by every instance and created lazily by the first constructor; shutdown acts on the
	 * library statically and does not reset this field.
	 */
	private static ArchiveManager rarLibrary = null;
	public RarArchive(ArchiveStream stream){
		entries = new EntryMap(this);
		source = stream;
		initLibrary();
	}
	public static void shutdown(){
		ArchiveManager.deleteAllArchives();
	}
	private void initLibrary(){
		if(rarLibrary==null) rarLibrary = new ArchiveManager();
	}
	/**
	 * Does nothing until open has set archive, or while loading is set; loading stays true after a
	 * successful read, so later calls return at once with the cached map until close clears it.
	 */
	private void loadEntries() throws IOException{
		if(archive != null && !loading){
			loading = true;
			entries.clear();
			encrypted = archive.isEncrypted();
			if(encrypted) {
				// Loading is cleared before throwing, so a retry after setPassword can read the
				// headers.
				if(password == null || password.length() <= 0) {
					loading = false;
					throw new IOException("rar:ERAR_EOPEN:to input password");
				}
				rarLibrary.setPassword(archive, password);
			}
			state = 8;
			List<FileHeaderInfo> list = null;
			// A closed handle yields no list, and loading is reset below so a later call can try
			// again.
			if(archive.isOpen())
				list = rarLibrary.getFileHeaders(archive);
			if(list != null) {
				for(int i=0; i<list.size(); i++){
					RarEntryInfo entry = new RarEntryInfo(list.get(i));
					entries.put(entry.getName(),entry);
				}
				if(encrypted) mode = 2;
				state = 0;
			} else
				loading = false;
		}
	}
	/**
	 * The first call opens the handle. A result of 1 on an encrypted archive becomes status 14 and
	 * keeps the handle so a password can be supplied later. Any other nonzero result is returned
	 * as-is and the handle is dropped. A later call on an encrypted archive tries to load the
	 * entries and reports 7 if none were read, for example when no password is set.
	 */
	public int open(){
		int status = 8;
		if(archive != null){
			if(archive.isEncrypted()){
				try{
					loadEntries(); // if no password, it will throw exception!
				}catch(IOException e){
				}
			    if(entries.isEmpty())
			    	status = 7;
			}
		}else {
			ArchiveHandle handle = rarLibrary.open(source,password);
			int s = handle.getResult();
			boolean encryptedFlag = handle.isEncrypted();
			if(s == 1 && encryptedFlag){
				status = 14;
				state = 7;
				archive = handle;
			}else if(s != 0){
				status = s;
				state = 7;
				archive = null;
			}else{
				state = 8;
				archive = handle;
			}
			encrypted = encryptedFlag;
		}
		return status;
	}

	public int getStatus(int detail){
		// Detail 1 selects the encryption mode (1, or 2 once an encrypted entry was read); any
		// other value returns state.
		return 1 == detail ? mode : state;
	}
	
	public void setState(int s){
		state = s;
	}
	/**
	 * The archive-level flag wins; otherwise the per-entry flag decides, and an unknown name reads
	 * as not encrypted.
	 */
	public boolean isEncrypted(String name){
		boolean ret = encrypted;
		if(!ret){
			try{
				RarEntryInfo entry = findEntry(name);
				if(entry != null)
					ret = entry.isEncrypted();
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
		return ret;
	}
	/**
	 * Library errors are folded into this class's codes: bad data and bad password both become 2,
	 * no memory becomes 1 and no space becomes 10. Other values pass through, and -1 means the
	 * name was not found.
	 */
	public int extractEntry(String name, String destPath) throws IOException
	{
		RarEntryInfo entry = findEntry(name);
		int status = -1;
		if(entry != null){
			// Clears the dirty mark that detach sets, since the archive is in use again.
			dirty = false;
			rarLibrary.setEntryPassword(entry.getHeader(), password);
			status = rarLibrary.extract(entry.getHeader(), destPath);
			if(status == ArchiveManager.ERROR_BAD_DATA)
				status = 2;
			else if(status == ArchiveManager.ERROR_NO_MEMORY)
				status = 1;
			else if(status == ArchiveManager.ERROR_BAD_PASSWORD)
				status = 2;
			else if(status == ArchiveManager.ERROR_NO_SPACE)
				status = 10;
			if(status == 0 && entry.isEncrypted())
				mode = 2;
		}
		return status;
	}
	/**
	 * Null or empty input is ignored, so an existing password cannot be cleared through this
	 * method.
	 */
	public void setPassword(String s) {
		if(s != null && s.length()>0)
			password = s;
	}
	/**
	 * Load failures such as a missing password are swallowed, and the current, possibly empty, map
	 * is returned.
	 */
	public Collection listEntries() {
		try {
			loadEntries();
		} catch (IOException ioe) {
		}
		return entries.values();
	}
	/**
	 * Extraction is cancelled before the headers are closed. A failure on one header skips the
	 * rest, but the handle is still closed and all fields are reset.
	 */
	public void close() {
		Collection<RarEntryInfo> entlist = entries.values();
		try{
			if(archive != null)
				rarLibrary.cancelExtract(archive);
			for(Iterator<RarEntryInfo> it = entlist.iterator(); it.hasNext();){
				RarEntryInfo entry = it.next();
				rarLibrary.closeHeader(entry.getHeader());
			}
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
		if(archive != null)
			try{
				rarLibrary.close(archive);
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
		loading = false;
		entries.clear();
		archive = null;
		state = 9;
		dirty = false;
	}
	public boolean exists(String name){
		boolean ret = false;
		try {
			RarEntryInfo entry = findEntry(name);
			ret = entry != null;
		} catch (IOException ioe) {
		}
		return ret;
	}
	public long getSize(String name) throws IOException{
		RarEntryInfo entry = findEntry(name);
		return entry == null ? 0 : entry.getSize();
	}
	/**
	 * Unlike close, keeps the headers and handle and only cancels running extraction, marking the
	 * instance dirty.
	 */
	public void detach(){
		if(archive != null){
			dirty = true;
			rarLibrary.cancelExtract(archive);
		}
	}
	public boolean isDirectory(String name) throws IOException{
		RarEntryInfo entry = findEntry(name);
		return entry == null ? false : entry.isDirectory();
	}

	public InputStream openStream(String name) throws IOException{
		InputStream stream = null;
		RarEntryInfo entry = findEntry(name);
		try{
			if(entry != null){
				dirty = false;
				rarLibrary.setEntryPassword(entry.getHeader(), password);
				stream = rarLibrary.getInputStream(entry.getHeader());
				if(stream != null && entry.isEncrypted())
					mode = 2;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return stream;
	}
	public File getFile(String name) throws IOException{
		File file = null;
		RarEntryInfo entry = findEntry(name);
		try{
			if(entry != null){
				dirty = false;
				rarLibrary.setEntryPassword(entry.getHeader(), password);
				file = rarLibrary.getInputFile(entry.getHeader());
				if(file != null && entry.isEncrypted())
					mode = 2;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return file;
	}
	
	/**
	 * Returns null when the map is empty, or when the name is missing and loading is not set; once
	 * loading is set, a missing name throws instead.
	 */
	public RarEntryInfo findEntry(String name) throws IOException{
		if(!entries.isEmpty()){
			RarEntryInfo entry = entries.get(name);
			if(entry != null)
				return entry;
			else if(loading)
				throw new IOException("Entry " + name + " is not found") ;
		}
		return null;
	}
}
