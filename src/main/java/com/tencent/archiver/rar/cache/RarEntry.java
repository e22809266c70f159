/*
 * Exposes a RAR archive's entries as ArchiveEntry objects, with static helpers that work per
 * ArchiveSource. Each call gets its RarArchive through getArchive, which reuses one per cacheable
 * source from a synchronized static map; release closes and evicts it. The usual order is
 * loadStatus to open the archive, optionally a password, then removeEntries, which copies entry
 * names into the source and sets entriesLoaded. The listing methods call removeEntries on demand
 * and return null if nothing loaded. Instance methods delegate to the archive by entryPath and
 * mostly swallow IOExceptions, returning null, false or 0.
 */
package com.tencent.archiver.rar.cache;

import android.text.TextUtils;

import com.tencent.archiver.core.archive.ArchiveEntry;
import com.tencent.archiver.core.archive.ArchiveSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class RarEntry extends ArchiveEntry {
	/**
	 * Keyed by the source object itself, so reuse depends on ArchiveSource equality; only
	 * cacheable sources are stored.
	 */
	private static HashMap<ArchiveSource, RarArchive> sessionCache = new HashMap<ArchiveSource, RarArchive>();
	public RarEntry(ArchiveSource source, String fullPath) {
		super(source, fullPath);
	}
	/**
	 * Falls back to 0 if getArchive throws.
	 */
	public static int getStatus(ArchiveSource source, int detail){
		try {
			RarArchive archive = getArchive(source);
			return archive.getStatus(detail);
		} catch (IOException ioe) {
		    ioe.printStackTrace();
		}
		return 0;
	}
	/**
	 * Entries with empty names are skipped; an empty or failed load yields an immutable empty
	 * list.
	 */
	public static List listEntries(ArchiveSource s) {
		try{
			RarArchive archive = getArchive(s);
	    	Collection<RarEntryInfo> entries = archive.listEntries();
	    	if(!entries.isEmpty()) {
		    	List list = new ArrayList(entries.size());
		    	for(Iterator<RarEntryInfo> it = entries.iterator(); it.hasNext();) {
		    		RarEntryInfo entry = it.next();
		    		if(!TextUtils.isEmpty(entry.getName())) 
		    			list.add(new RarEntry(s,entry.getName()));
		    	}
		    	return list;
	    	}
		}catch(IOException e){
		}
	    return Collections.emptyList();
	}
	public static void setPassword2(ArchiveSource s, String pwd){
		try {
			RarArchive archive = getArchive(s);
			archive.setPassword(pwd);
		} catch (IOException ioe) {
		    ioe.printStackTrace();
		}
	}
	/**
	 * Sets entriesLoaded only when at least one entry was read, so an archive still locked by a
	 * password stays unloaded and can be retried.
	 */
	public static void removeEntries(ArchiveSource source){
		try {
			RarArchive archive = getArchive(source);
			Collection<RarEntryInfo> entries = archive.listEntries();
			if(!entries.isEmpty()){
				for(Iterator<RarEntryInfo> it = entries.iterator(); it.hasNext();){
					RarEntryInfo entry = it.next();
					if(!TextUtils.isEmpty(entry.getName()))
						source.addEntry(entry.getName());
				}
				source.entriesLoaded = true;
			}
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
	}

	/**
	 * Returns the archive's open status, or -1 if the archive could not be obtained.
	 */
	public static int loadStatus(ArchiveSource source) {
		int status = -1;
		try {
			RarArchive archive = getArchive(source);
			status = archive.open();
		} catch (IOException ioe) {
		    ioe.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Null means the entries could not be loaded, which is distinct from an empty root.
	 */
	public static List listRootEntries(ArchiveSource source){
    	if(!source.entriesLoaded)
    		removeEntries(source);
    	if(!source.entriesLoaded)
    		return null;
    	List<String> entries = source.listRoot(false);
    	List list = new ArrayList();
    	for(Iterator<String> it = entries.iterator(); it.hasNext();){
    		String name = it.next();
    		if(!TextUtils.isEmpty(name))
    			list.add(new RarEntry(source, name));
    	}
		return list;
	}
	/**
	 * Non-cacheable sources get a new RarArchive on every call, so a password or open handle does
	 * not carry over between calls for them.
	 */
	private static RarArchive getArchive(ArchiveSource source) throws IOException{
		RarArchive archive = null ;
		synchronized(sessionCache){
			if(source.isCacheable())
				archive = sessionCache.get(source);
			if(archive == null){
				source.setActive(true);
				archive = new RarArchive(new SourceAdapter(source));
				if(source.isCacheable())
					sessionCache.put(source, archive);
			}
		}
		return archive;
	}

	/**
	 * Removes the source even when no archive was cached; the last removal calls
	 * RarArchive.shutdown, which acts on all library archives.
	 */
	public static void release(ArchiveSource source){
		synchronized(sessionCache) {
			RarArchive archive = sessionCache.get(source);
			if(archive != null)
				archive.close();
			sessionCache.remove(source);
			if(sessionCache.size() == 0)
				RarArchive.shutdown();
		}
	}
	
	///under here is the Archive entity API!
	@Override
	public List listFiles() {
		ArchiveSource source = getSource();
		if(!source.entriesLoaded)
			removeEntries(source);
		
    	if(!source.entriesLoaded)
    		return null;
		// Children are matched by the entry's long name plus the platform separator, so folder a/b
		// lists names under "a/b/" on a '/' system.
		List<String> entries = source.listChildren(getLongName() + File.separator, false);
		List list = new ArrayList();
    	for(Iterator<String> it = entries.iterator(); it.hasNext();){
    		String name = it.next();
    		if(!TextUtils.isEmpty(name))
    			list.add(new RarEntry(getSource(), name));
    	}
    	return list;
	}

	/**
	 * Walks the archive's header map directly rather than the source index, but still requires the
	 * index to be loaded first.
	 */
	@Override
   	protected List listAllFiles() {
		ArchiveSource source = getSource();
		if(!source.entriesLoaded)
			removeEntries(source);
    	if(!source.entriesLoaded)
    		return null;
    	List list = new ArrayList();
		try{
			RarArchive archive = getArchive(source);
	    	Collection<RarEntryInfo> entries = archive.listEntries();
	    	if(!entries.isEmpty()) {
		    	for(Iterator<RarEntryInfo> it = entries.iterator(); it.hasNext();) {
		    		RarEntryInfo entry = it.next();
		    		if(!TextUtils.isEmpty(entry.getName())) 
		    			list.add(new RarEntry(source,entry.getName()));
		    	}
	    	}
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
		return list;
	}
	/**
	 * A non-exit dispose only cancels extraction through detach and keeps the cached archive open.
	 */
	@Override
   	public void dispose(boolean exit){
   		if(!exit)
   			try{
   				RarArchive archive = getArchive(source);
   				archive.detach();
   			}	catch (IOException ioe) {
   				ioe.printStackTrace();
   			}
   		super.dispose(exit);
	}
	@Override
	public int getError(int index) {
		try {
			RarArchive archive = getArchive(source);
			return archive.getStatus(index);
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
		return 0;
	}
	@Override
	public int extract(String targetFolder) throws IOException{
		int status = 11;
		extractedPath = "";	
		RarArchive archive = getArchive(source);
		RarEntryInfo entry = archive == null ? null : archive.findEntry(entryPath);
		if(entry == null || !isInsideFolder(targetFolder, entryPath)){
			archive.setState(11);
			return 11;
		}
		String fileName = targetFolder + File.separator + entryPath;
		File file = new File(fileName);
		// Skips the work only if this entry object records an earlier success and the lengths
		// match, for example 4096 unpacked bytes against a 4096-byte file.
		if(file.exists() && entry.extracted && entry.getUnpackedSize() == file.length()){ // just ignore it!
			status = 0;
			extractedPath = file.getAbsolutePath();
			archive.setState(0);
		}else if(entry.getUnpackedSize() > getFreeSpace() - reservedSpace){
			status = 10;
			archive.setState(10);
		}else {
			File parent = file.getParentFile();
			if(!parent.exists())
			    parent.mkdirs();
			try {
				// If extractEntry throws, status stays 11 and the entry is marked as not
				// extracted.
				status = archive.extractEntry(entryPath,targetFolder);
			}catch(Exception ex){
				ex.printStackTrace();
				archive.setState(11);
			}
			if(status == 0){
				extractedPath = file.getAbsolutePath();
				entry.extracted = true;
			}else
				entry.extracted = false;
		}
	    return status;
	}
	/**
	 * Both paths are canonicalized so '..' segments and links are resolved before the prefix test,
	 * and backslashes become the platform separator. Appending a separator to the base stops a
	 * sibling such as /out2 from matching /out, and a name that resolves to the base itself fails.
	 */
	private static boolean isInsideFolder(String folder, String name) throws IOException {
		File base = new File(folder).getCanonicalFile();
		File target = new File(base, name.replace('\\', File.separatorChar)).getCanonicalFile();
		String basePath = base.getPath();
		if(!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return target.getPath().startsWith(basePath);
	}
	@Override
    public File getFile() {
    	File file = null;
		try {
			RarArchive archive = getArchive(source);
			file = archive.getFile(entryPath);
		} catch (IOException ioe) {
		}
		return file;
	}
    
	/**
	 * Detaches only while the entry is not released, then lets the superclass finish closing.
	 */
	@Override
    public void closeFile(){
    	try{
    		if(!released){
    			RarArchive archive = getArchive(source);
    			archive.detach();
    		}
    	}catch(IOException ex){
    		ex.printStackTrace();
    	}
    	super.closeFile();
    }
	@Override
    public InputStream getInputStream(){
    	InputStream is = null;
    	try {
    		RarArchive archive = getArchive(source);
			is = archive.openStream(entryPath);
		} catch (IOException ioe) {
		}
		return is;
    }
	/**
	 * The source must exist and the name must be in the loaded header map; before the headers
	 * load, findEntry returns null, so this reads false.
	 */
	@Override
	public boolean exists() {
    	boolean ret = false;
    	try {
			RarArchive archive = getArchive(source);
			if(source.exists() && archive.exists(entryPath))
				ret = true;
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
		return ret;
    }
	@Override
	public boolean isDirectory(){
    	boolean ret = false;
    	try {
    		RarArchive archive = getArchive(source);
			ret = archive.isDirectory(entryPath);
		} catch (IOException ioe) {
		}
		return ret;
    }
	@Override
	public boolean isEncrypted(){
    	boolean ret = false;
    	try {
    		RarArchive archive = getArchive(source);
			ret = archive.isEncrypted(entryPath);
		} catch (IOException ioe) {
		    ioe.printStackTrace();
		}
		return ret;
    }
	@Override
	public void setPassword(String pwd) {
		try {
			RarArchive archive = getArchive(source);
			archive.setPassword(pwd);
		} catch (IOException ioe) {
		    ioe.printStackTrace();
		}
	}
	/**
	 * Returns 0 for unknown names or on failure, the same as an empty entry.
	 */
	public long size(){
    	long size = 0;
    	try {
    		RarArchive archive = getArchive(source);
			size = archive.getSize(entryPath);
		} catch (IOException ioe) {
		}
		return size;
    }
}
