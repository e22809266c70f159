/*
 * Opens a RAR archive with junrar over an ArchiveInputAdapter, exposes its entries as
 * FileHeaderInfo objects and extracts them into a target folder or into cached temporary files.
 * Each instance adds itself to a static list when built and removes itself in close, so deleteAll
 * can close whatever is still open. openEx, or setPassword while headers are unreadable, must run
 * before any extraction, since extraction uses the junrar archive it creates. extractTo is the one
 * extraction path; it shares the volatile cancelled flag with CancellableStream, so cancelExtract
 * from another thread stops the next write.
 */
package com.dorverix;

import com.github.junrar.Archive;
import com.github.junrar.ArchiveOptions;
import com.github.junrar.exception.CrcErrorException;
import com.github.junrar.exception.InitDeciphererFailedException;
import com.github.junrar.exception.RarException;
import com.github.junrar.exception.WrongPasswordException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 由 junrar 打开的压缩包
 */
public class ArchiveEx
{
   /**
    * 尚未关闭的压缩包
    */
   private static final List<ArchiveEx> openArchives = new ArrayList<ArchiveEx>();

   /**
    * 输入适配器
    */
   private final ArchiveInputAdapter adapter;

   /**
    * 压缩包口令
    */
   private String password;

   /**
    * junrar 的压缩包
    */
   private Archive archive;

   /**
    * 文件头是否加密
    */
   private boolean encrypted;

   /**
    * 文件头信息列表，无法读取文件头时为null
    */
   private List<FileHeaderInfo> headers;

   /**
    * 正在进行的解压是否已取消
    */
   private volatile boolean cancelled;

   /**
    * 构造函数
    * 
    * @param adapter 输入适配器
    * @param password 压缩包口令
    */
   public ArchiveEx(ArchiveInputAdapter adapter, String password)
   {
      this.adapter = adapter;
      this.password = password;
      // Registered before openEx ever runs, so even an archive that never opens is closed by
      // deleteAll; every access to the list synchronizes on the list itself.
      synchronized (openArchives)
      {
         openArchives.add(this);
      }
   }

   /**
    * 用当前口令打开压缩包
    * 
    * @return 0 可读取文件头，1 文件头加密且口令缺失或错误
    * @throws IOException 读取失败时抛出
    * @throws RarException junrar 无法读取时抛出
    */
   public int openEx() throws IOException, RarException
   {
      // Cleared first so a wrong password or any failure below leaves headers null, which
      // setPassword and callers read as not yet readable.
      headers = null;
      try
      {
         // The adapter serves as the only volume, and a null password means none. Failures other
         // than a wrong password propagate with headers still null.
         archive = new Archive(adapter, ArchiveOptions.builder().password(junrarPassword()).build());
      }
      catch (WrongPasswordException e)
      {
         // A rejected password here is taken to mean the headers themselves are encrypted.
         encrypted = true;
         return 1;
      }
      encrypted = archive.isEncrypted();
      // An archive that reports encrypted headers but yielded none is treated like a missing or
      // wrong password.
      if (encrypted && archive.getFileHeaders().isEmpty())
      {
         return 1;
      }
      headers = new ArrayList<FileHeaderInfo>();
      // Each junrar header is wrapped in archive order, with this object as its context.
      for (FileHeader header : archive.getFileHeaders())
      {
         headers.add(new FileHeaderInfo(header, this));
      }
      return 0;
   }

   /**
    * 返回文件头是否加密
    * 
    * @return 是否加密
    */
   public boolean isEncrypted()
   {
      return encrypted;
   }

   /**
    * 压缩文件头信息列表
    * 
    * @return 文件头信息列表，无法读取文件头时为null
    */
   public List<FileHeaderInfo> getFileHeaders()
   {
      return headers;
   }

   /**
    * 设置压缩包口令，无法读取文件头时用该口令重新打开
    * 
    * @param password 密码
    */
   public void setPassword(String password)
   {
      this.password = password;
      // While headers are unreadable the archive is reopened with the new password; once readable,
      // only the data password on the existing archive changes.
      if (headers == null)
      {
         try
         {
            // Errors are swallowed; callers check getFileHeaders for null to see whether the
            // reopen worked.
            openEx();
         }
         catch (Exception e)
         {
            // 口令错误时 openEx 已把 headers 置为 null，文件头仍不可读
         }
      }
      else
      {
         archive.setPassword(junrarPassword());
      }
   }

   /**
    * junrar 把空字符串也当作口令，未设置口令时返回null
    */
   private String junrarPassword()
   {
      return password == null || password.length() == 0 ? null : password;
   }

   /**
    * 单文件解压到 path 下的同名文件，文件夹只创建，名称指向 path 之外时不解压
    * 
    * @param path 解压目录
    * @param header 压缩文件头信息
    * @return 0 成功，名称指向 path 之外时为 ERROR_BAD_DATA，否则为 ArchiveManager 的错误码
    */
   public int extractEx(String path, FileHeaderInfo header)
   {
      File file = new File(path, header.getName());
      // Rejects names that escape path: with path /out and name ../outside.txt the target
      // normalizes to /outside.txt, which does not start with /out. Path.startsWith compares whole
      // name elements, so /outdoor is not inside /out either.
      if (!file.toPath().toAbsolutePath().normalize().startsWith(new File(path).toPath().toAbsolutePath().normalize()))
      {
         return ArchiveManager.ERROR_BAD_DATA;
      }
      if (header.isDirectory())
      {
         // An existing folder counts as success; a failed mkdirs is reported as ERROR_NO_SPACE.
         return file.isDirectory() || file.mkdirs() ? 0 : ArchiveManager.ERROR_NO_SPACE;
      }
      // The result is ignored; a missing parent makes FileOutputStream fail in extractTo, reported
      // as ERROR_NO_SPACE.
      file.getParentFile().mkdirs();
      return extractTo(header, file);
   }

   /**
    * 把文件解压到指定文件
    * 
    * @return 0 成功，取消时为-1，否则为 ArchiveManager 的错误码
    */
   private int extractTo(FileHeaderInfo header, File file)
   {
      // Reset for each extraction so a cancel from an earlier run does not stop this one.
      cancelled = false;
      try (OutputStream out = new CancellableStream(new FileOutputStream(file)))
      {
         archive.extractFile(header.header, out);
         return 0;
      }
      catch (CrcErrorException e)
      {
         return ArchiveManager.ERROR_BAD_DATA;
      }
      catch (InitDeciphererFailedException | WrongPasswordException e)
      {
         return ArchiveManager.ERROR_BAD_PASSWORD;
      }
      catch (RarException e)
      {
         // A write failure inside junrar arrives as the cause. InterruptedIOException is an
         // IOException, so the cancel check has to come before the generic IOException check.
         if (e.getCause() instanceof InterruptedIOException)
         {
            return -1;
         }
         return e.getCause() instanceof IOException ? ArchiveManager.ERROR_NO_SPACE : ArchiveManager.ERROR_BAD_DATA;
      }
      catch (IOException e)
      {
         // Includes FileOutputStream failing to create the target file.
         return ArchiveManager.ERROR_NO_SPACE;
      }
      catch (OutOfMemoryError e)
      {
         return ArchiveManager.ERROR_NO_MEMORY;
      }
   }

   /**
    * 返回解压到临时文件的文件，只解压一次
    * 
    * @param header 压缩文件头信息
    * @return 临时文件，解压失败时为null
    */
   public File getInputFile(FileHeaderInfo header)
   {
      // The temp file is cached on the header, so repeated calls extract once until closeHeader
      // clears it.
      if (header.tempFile == null)
      {
         try
         {
            // Created in the default temporary folder; a null suffix gives .tmp.
            File file = File.createTempFile("rar", null);
            // On failure the partial temp file is removed and tempFile stays null, so a later call
            // tries again.
            if (extractTo(header, file) != 0)
            {
               file.delete();
               return null;
            }
            header.tempFile = file;
         }
         catch (IOException e)
         {
            return null;
         }
      }
      return header.tempFile;
   }

   /**
    * 返回临时文件的输入流
    * 
    * @param header 压缩文件头信息
    * @return 输入流，无法获取时为null
    * @throws FileNotFoundException 临时文件不存在时抛出
    */
   public InputStream getInputStream(FileHeaderInfo header) throws FileNotFoundException
   {
      File file = getInputFile(header);
      // The caller owns the returned stream and must close it.
      return file == null ? null : new FileInputStream(file);
   }

   /**
    * 关闭文件头信息，删除其临时文件
    * 
    * @param header 压缩文件头信息
    * @throws IOException 删除失败时抛出
    */
   public void closeHeader(FileHeaderInfo header) throws IOException
   {
      if (header.tempFile != null)
      {
         // If deleting throws, tempFile keeps its value; otherwise the next getInputFile extracts
         // afresh.
         Files.deleteIfExists(header.tempFile.toPath());
         header.tempFile = null;
      }
   }

   /**
    * 取消正在进行的解压
    */
   public void cancelExtract()
   {
      // Only sets the flag; the running extraction stops at its next write through
      // CancellableStream.
      cancelled = true;
   }

   /**
    * 关闭 junrar 的压缩包和输入流
    * 
    * @throws IOException 关闭失败时抛出
    */
   public void close() throws IOException
   {
      synchronized (openArchives)
      {
         openArchives.remove(this);
      }
      // archive is null when openEx never got past the Archive constructor.
      if (archive != null)
      {
         archive.close();
      }
      // The adapter's own close does nothing, so the input stream is closed only here.
      adapter.stream.close();
   }

   /**
    * 关闭所有尚未关闭的压缩包
    */
   public static void deleteAll()
   {
      List<ArchiveEx> archives;
      synchronized (openArchives)
      {
         // Copied under the lock and closed outside it, because close removes each instance from
         // openArchives and would break iteration over the live list.
         archives = new ArrayList<ArchiveEx>(openArchives);
      }
      for (ArchiveEx archive : archives)
      {
         try
         {
            archive.close();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
   }

   /**
    * 解压时检查是否已取消的输出流
    */
   private class CancellableStream extends FilterOutputStream
   {
      CancellableStream(OutputStream out)
      {
         super(out);
      }

      /**
       * Overridden to pass whole buffers straight to the file; FilterOutputStream's default would
       * send them one byte at a time through write(int).
       */
      @Override
      public void write(byte[] b, int off, int len) throws IOException
      {
         // Reads the outer instance's volatile flag, so a cancel from another thread is seen at
         // the next write.
         if (cancelled)
         {
            throw new InterruptedIOException("extraction cancelled");
         }
         out.write(b, off, len);
      }

      @Override
      public void write(int b) throws IOException
      {
         // Routed through the array form so single-byte writes check the flag too.
         write(new byte[] { (byte)b }, 0, 1);
      }
   }
}
