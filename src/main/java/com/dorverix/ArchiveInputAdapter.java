/*
 * Lets junrar read a RAR archive from an ArchiveStream by acting as the volume manager, the single
 * volume and that volume's read channel at once. nextVolume hands out this object only on the
 * first request, so junrar sees exactly one volume, and records the archive for getArchive.
 * Position, reads and seeks all go straight to the stream; the length is read once at
 * construction.
 */
package com.dorverix;

import com.github.junrar.Archive;
import com.github.junrar.io.SeekableReadOnlyByteChannel;
import com.github.junrar.volume.Volume;
import com.github.junrar.volume.VolumeManager;
import com.tencent.archiver.io.stream.ArchiveStream;

import java.io.IOException;

/**
 * 把输入流交给 junrar：单卷压缩包的卷管理、卷和读取通道
 */
public class ArchiveInputAdapter implements VolumeManager, Volume, SeekableReadOnlyByteChannel
{
   /**
    * 输入流，由 ArchiveEx.close 关闭
    */
   final ArchiveStream stream;

   /**
    * 输入流的长度
    */
   private final long length;

   /**
    * 读取该卷的压缩包
    */
   private Archive archive;

   /**
    * 构造函数
    * 
    * @param stream 输入流
    * @throws IOException 无法读取长度时抛出
    */
   public ArchiveInputAdapter(ArchiveStream stream) throws IOException
   {
      this.stream = stream;
      this.length = stream.length();
   }

   @Override
   public Volume nextVolume(Archive archive, Volume lastVolume)
   {
      // Any request after the first volume ends the volume chain with null.
      if (lastVolume != null)
      {
         return null;
      }
      this.archive = archive;
      return this;
   }

   @Override
   public SeekableReadOnlyByteChannel getChannel()
   {
      return this;
   }

   @Override
   public long getLength()
   {
      return length;
   }

   @Override
   public Archive getArchive()
   {
      return archive;
   }

   @Override
   public long getPosition() throws IOException
   {
      return stream.getFilePointer();
   }

   @Override
   public void setPosition(long pos) throws IOException
   {
      stream.seek(pos);
   }

   @Override
   public int read() throws IOException
   {
      return stream.read();
   }

   @Override
   public int read(byte[] buffer, int off, int count) throws IOException
   {
      return stream.read(buffer, off, count);
   }

   @Override
   public int readFully(byte[] buffer, int count) throws IOException
   {
      // Returns count unchecked, relying on readFully to fill the whole range or throw, as
      // RandomAccessFile's does.
      stream.readFully(buffer, 0, count);
      return count;
   }

   /**
    * junrar 打开失败时也会关闭通道，输入流须保持打开以便用口令重新打开
    */
   @Override
   public void close()
   {
   }
}
