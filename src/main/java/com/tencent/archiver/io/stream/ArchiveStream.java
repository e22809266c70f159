/*
 * Random-access read operations, named and typed like RandomAccessFile's so that a subclass of it
 * implements this without extra code.
 */
package com.tencent.archiver.io.stream;

import java.io.IOException;

public interface ArchiveStream {
	long getFilePointer() throws IOException;
	void seek(long pos) throws IOException;
	int read() throws IOException;
	int read(byte[] b, int off, int len) throws IOException;
	void readFully(byte[] b, int off, int len) throws IOException;
	long length() throws IOException;
	void close() throws IOException;
}
