/*
 * ArchiveStream over the source's file opened read-only; every stream method comes from
 * RandomAccessFile, and a missing file fails construction.
 */
package com.tencent.archiver.rar.cache;

import com.tencent.archiver.core.archive.ArchiveSource;
import com.tencent.archiver.io.stream.ArchiveStream;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

final class SourceAdapter extends RandomAccessFile implements ArchiveStream {
	SourceAdapter(ArchiveSource source) throws FileNotFoundException {
		super(source.getFile(), "r");
	}
}
