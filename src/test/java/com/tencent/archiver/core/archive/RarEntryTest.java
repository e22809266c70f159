/*
 * Exercises RarEntry's static per-source calls and its instance methods, under Robolectric,
 * against archives copied from test resources into a temporary folder. Tests cover listing, header
 * and data passwords, extraction into folders including refusals for space and for names escaping
 * the folder, reading through temp files, and releasing sources. releaseAll drops every source a
 * test created so nothing stays open between tests, and openHandles counts this process's open
 * descriptors for a file to check that release really closes it.
 */
package com.tencent.archiver.core.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorverix.ArchiveHandle;
import com.dorverix.ArchiveManager;
import com.dorverix.FileHeaderInfo;
import com.tencent.archiver.io.stream.ArchiveStream;
import com.tencent.archiver.rar.cache.RarEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RarEntryTest {
	/**
	 * Built with File.separator because entry names use the platform separator, as
	 * FileHeaderInfo.getName converts them.
	 */
	private static final String NOTES = "docs" + File.separator + "notes.txt";
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final List<ArchiveSource> sources = new ArrayList<>();

	@After
	public void releaseAll() {
		for(ArchiveSource source : sources)
			RarEntry.release(source);
	}

	private ArchiveSource source(String name) throws IOException {
		File file = temp.newFile(name);
		// Without a resource of that name the temp file stays empty, which the not.rar cases rely
		// on.
		if(getClass().getResource("/" + name) != null)
			Files.copy(getClass().getResourceAsStream("/" + name), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ArchiveSource source = new ArchiveSource(file);
		sources.add(source);
		return source;
	}

	/**
	 * Entries come back as a raw List, so each is cast to RarEntry for its path.
	 */
	private static List<String> names(List entries) {
		List<String> names = new ArrayList<>();
		for(Object entry : entries)
			names.add(((RarEntry) entry).getLongName());
		return names;
	}

	private static String text(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void opensAndListsAnArchive() throws IOException {
		ArchiveSource source = source("plain.rar");
		assertEquals(8, RarEntry.loadStatus(source));
		assertEquals(5, RarEntry.listEntries(source).size());
		assertEquals(0, RarEntry.getStatus(source, 0));
		assertEquals(List.of("docs", "readme.txt"), names(RarEntry.listRootEntries(source)));
		RarEntry docs = new RarEntry(source, "docs");
		assertEquals(List.of(NOTES, "docs" + File.separator + "deep"), names(docs.listFiles()));
		assertTrue(docs.isDirectory());
		RarEntry notes = new RarEntry(source, NOTES);
		assertTrue(notes.exists());
		assertFalse(notes.isDirectory());
		assertFalse(notes.isEncrypted());
		assertEquals("Meeting at noon.".length(), notes.size());
		assertFalse(new RarEntry(source, "missing.txt").exists());
	}

	@Test
	public void unreadableFilesFailToOpen() throws IOException {
		ArchiveSource notRar = source("not.rar");
		Files.write(notRar.getFile().toPath(), "not an archive".getBytes(StandardCharsets.UTF_8));
		// Never created and not added to sources, so releaseAll skips it.
		ArchiveSource missing = new ArchiveSource(new File(temp.getRoot(), "missing.rar"));
		// A file that is not an archive and a missing file are expected to fail the same way, with
		// nothing listed.
		for(ArchiveSource source : List.of(notRar, missing)) {
			assertEquals(-1, RarEntry.loadStatus(source));
			assertTrue(RarEntry.listEntries(source).isEmpty());
		}
	}

	@Test
	public void encryptedHeadersNeedThePassword() throws IOException {
		// Each row holds an archive with encrypted headers, its password and its only entry name.
		String[][] cases = {{"header-encrypted.rar", "s3cret", "notes.txt"}, {"header-encrypted-rar5.rar", "junrar", "file1.txt"}};
		for(String[] c : cases) {
			ArchiveSource source = source(c[0]);
			// The status codes differ for no password, a wrong password and the right one; the
			// last matches what plain.rar gives.
			assertEquals(c[0], 14, RarEntry.loadStatus(source));
			assertTrue(RarEntry.listEntries(source).isEmpty());
			// setPassword2 acts on the source as a whole, before any RarEntry for it exists.
			RarEntry.setPassword2(source, "wrong");
			assertEquals(c[0], 7, RarEntry.loadStatus(source));
			RarEntry.setPassword2(source, c[1]);
			assertEquals(c[0], 8, RarEntry.loadStatus(source));
			assertEquals(List.of(c[2]), names(RarEntry.listEntries(source)));
			// Entries of a header-encrypted archive also report isEncrypted.
			assertTrue(new RarEntry(source, c[2]).isEncrypted());
		}
	}

	@Test
	public void encryptedDataNeedsThePassword() throws IOException {
		ArchiveSource source = source("content-encrypted.rar");
		assertEquals(8, RarEntry.loadStatus(source));
		assertEquals(List.of("notes.txt"), names(RarEntry.listEntries(source)));
		RarEntry notes = new RarEntry(source, "notes.txt");
		assertTrue(notes.isEncrypted());
		File folder = temp.newFolder();
		// Without a password extract fails; after setPassword on the same entry it writes the
		// file.
		assertEquals(2, notes.extract(folder.getPath()));
		notes.setPassword("s3cret");
		assertEquals(0, notes.extract(folder.getPath()));
		assertEquals("Meeting at noon.", text(new File(folder, "notes.txt")));
		assertEquals(2, notes.getError(1));
	}

	@Test
	public void extractsAnEntryIntoAFolder() throws IOException {
		ArchiveSource source = source("plain.rar");
		RarEntry.loadStatus(source);
		RarEntry.listEntries(source);
		File folder = temp.newFolder();
		RarEntry notes = new RarEntry(source, NOTES);
		assertEquals(0, notes.extract(folder.getPath()));
		File out = new File(folder, NOTES);
		assertEquals("Meeting at noon.", text(out));
		// Zeroing the modification time shows whether the second extract rewrites the file; it is
		// expected not to.
		assertTrue(out.setLastModified(0));
		assertEquals(0, notes.extract(folder.getPath()));
		assertEquals("not extracted again", 0, out.lastModified());
		// A folder entry extracts by creating the folder.
		assertEquals(0, new RarEntry(source, "docs" + File.separator + "deep").extract(folder.getPath()));
		assertTrue(new File(folder, "docs" + File.separator + "deep").isDirectory());
		RarEntry readme = new RarEntry(source, "readme.txt");
		// Reserving all usable space is expected to make extract fail without creating readme.txt.
		readme.reservedSpace = readme.getFreeSpace();
		assertEquals(10, readme.extract(folder.getPath()));
		assertFalse(new File(folder, "readme.txt").exists());

		ArchiveSource traversal = source("traversal.rar");
		RarEntry.loadStatus(traversal);
		RarEntry.listEntries(traversal);
		// The entry is listed, so exists is true, yet extracting it must write nothing above
		// folder.
		String name = ".." + File.separator + "outside.txt";
		assertTrue(new RarEntry(traversal, name).exists());
		assertEquals(11, new RarEntry(traversal, name).extract(folder.getPath()));
		assertFalse(new File(folder.getParentFile(), "outside.txt").exists());
		// SourceAdapter is package-private in another package, so the test declares its own
		// RandomAccessFile-based ArchiveStream.
		class Input extends RandomAccessFile implements ArchiveStream {
			Input(File file) throws IOException {
				super(file, "r");
			}
		}
		// Repeats the escape check directly through ArchiveManager with the archive's first
		// header, then closes the handle.
		ArchiveManager manager = new ArchiveManager();
		ArchiveHandle handle = manager.open(new Input(traversal.getFile()), null);
		FileHeaderInfo header = (FileHeaderInfo) manager.getFileHeaders(handle).get(0);
		assertEquals(ArchiveManager.ERROR_BAD_DATA, manager.extract(header, folder.getPath()));
		assertFalse(new File(folder.getParentFile(), "outside.txt").exists());
		manager.close(handle);
	}

	@Test
	public void readsAnEntryAndLetsGo() throws IOException {
		ArchiveSource source = source("plain.rar");
		RarEntry.loadStatus(source);
		RarEntry.listEntries(source);
		RarEntry readme = new RarEntry(source, "readme.txt");
		// Reads the entry as a stream and then as a file; both must give the same bytes.
		try(InputStream in = readme.getInputStream()) {
			assertArrayEquals("hello rar".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
		}
		File file = readme.getFile();
		assertEquals("hello rar", text(file));
		// Neither closeFile nor dispose(false) is expected to stop a later extract of that entry.
		readme.closeFile();
		RarEntry notes = new RarEntry(source, NOTES);
		notes.dispose(false);
		assertEquals(0, notes.extract(temp.newFolder().getPath()));

		// An empty not.rar is loaded only to keep a second source held while source is released.
		ArchiveSource notRar = source("not.rar");
		RarEntry.loadStatus(notRar);
		// Releasing source deletes the temp file getFile returned, while the descriptor count
		// shows not.rar stays open until its own release.
		RarEntry.release(source);
		assertFalse(file.exists());
		assertEquals("engine still up while a source is held", 1, openHandles(notRar.getFile()));
		RarEntry.release(notRar);
		assertEquals(0, openHandles(notRar.getFile()));
		// A released source can be loaded again.
		assertEquals(8, RarEntry.loadStatus(source));
	}

	/**
	 * Linux only: lists /proc/self/fd and counts links whose target equals the file's real path;
	 * descriptors that cannot be read count as no match.
	 */
	private static long openHandles(File file) throws IOException {
		Path target = file.toPath().toRealPath();
		try(Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(target);
				} catch(IOException e) {
					return false;
				}
			}).count();
		}
	}
}
