/*
 * Wraps opening, listing, extracting and closing of an archive read from a stream, handing out a
 * handle for the whole archive and header objects for its entries. open builds an adapter over the
 * stream, creates an ArchiveEx and stores it in the handle together with its encryption flag and
 * open result. Handle-based methods read handle.archive, while header-based methods read the
 * ArchiveEx kept as the header's context object. When that archive is null, these methods do
 * nothing or return null or -1.
 */
package com.dorverix;

import com.tencent.archiver.io.stream.ArchiveStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Logger;

public class ArchiveManager
{
   /**
    * 日志记录类
    */
   private static Logger logger;
   /**
    * These codes get their values in the static block below, not here.
    */
   public static int ERROR_BAD_PASSWORD;
   public static int ERROR_BAD_DATA;
   public static int ERROR_NO_SPACE;
   public static int ERROR_NO_MEMORY;
   
   /**
    * 构造函数
    */
   public ArchiveManager()
   {

   }

   /**
    * 静态构造函数，在首次实例化或引用该类型的任何静态成员之前执行
    */
   static
   {
      logger = Logger.getLogger(ArchiveManager.class.getName());
      ERROR_BAD_DATA = 12;
      ERROR_NO_MEMORY = 14;
      ERROR_BAD_PASSWORD = 22;
      ERROR_NO_SPACE = 19;
   }

   /**
    * 打开压缩包
    * 
    * @param stream 输入流，解压的压缩包
    * @param password 压缩包口令
    * @return 压缩包句柄
    */
   public ArchiveHandle open(ArchiveStream stream, String password)
   {
      // Stays -1 if any step below throws before openEx returns.
      int openResult = -1;
      ArchiveEx archive = null;

      try
      {
         // If the adapter or ArchiveEx constructor throws, archive stays null; if only openEx
         // throws, archive is set but openResult remains -1.
         ArchiveInputAdapter adapter = new ArchiveInputAdapter(stream);
         archive = new ArchiveEx(adapter, password);
         openResult = archive.openEx();
      }
      catch (Exception e)
      {
    	  // The exception is printed and swallowed, so the caller sees failure only through the
    	  // handle's result code and null archive.
    	  e.printStackTrace();
      }

      // 创建失败时 archive 为 null，句柄的其他操作都会检查该情况
      return new ArchiveHandle(this, archive, archive != null && archive.isEncrypted(), openResult);
   }

   /**
    * 压缩文件头信息列表
    * 
    * @param handle 压缩包句柄
    * @return 压缩文件头信息列表
    */
   public List getFileHeaders(ArchiveHandle handle)
   {
      // The handle itself must be non-null; only its archive may be null.
      ArchiveEx archive = (ArchiveEx)handle.archive;
      return archive == null ? null : archive.getFileHeaders();
   }

   /**
    * 关闭压缩文件头信息
    * 
    * @param header 压缩文件头信息
    */
   public void closeHeader(FileHeaderInfo header) throws IOException
   {
      if (header != null)
      {
         // The context object links a header to the archive that produced it.
         ArchiveEx archive = (ArchiveEx)header.getContextObject();
         if (archive != null)
         {
            archive.closeHeader(header);
            // Detaching the header makes later header-based calls on it return null or -1 or do
            // nothing.
            header.setContextObject(null);
         }
      }

   }

   /**
    * 设置压缩包口令
    * 
    * @param handle 解压句柄
    * @param password 密码
    */
   public void setPassword(ArchiveHandle handle, String password)
   {
      ArchiveEx archive = (ArchiveEx)handle.archive;
      if (archive != null)
      {
         archive.setPassword(password);
      }

   }

   /**
    * 关闭压缩包
    * 
    * @param handle 解压句柄
    */
   public void close(ArchiveHandle handle) throws IOException
   {
      ArchiveEx archive = (ArchiveEx)handle.archive;
      if (archive != null)
      {
         archive.close();
      }
   }

   /**
    * 取消解压
    * 
    * @param handle 解压句柄
    */
   public void cancelExtract(ArchiveHandle handle)
   {
      ArchiveEx archive = (ArchiveEx)handle.archive;
      if (archive != null)
      {
         archive.cancelExtract();
      }
   }

   /**
    * 返回某个压缩文件头信息的输入流
    * 
    * @param header 压缩文件头信息
    * @return 输入流，无法获取时为null
    * @throws FileNotFoundException 文件不存在时抛出
    */
   public InputStream getInputStream(FileHeaderInfo header) throws FileNotFoundException
   {
      if (header == null)
      {
         return null;
      }
      ArchiveEx archive = (ArchiveEx)header.getContextObject();
      return archive == null ? null : archive.getInputStream(header);
   }

   /**
    * 设置某个压缩文件头信息的口令
    * 
    * @param header 压缩文件头信息
    * @param password 密码
    */
   public void setEntryPassword(FileHeaderInfo header, String password)
   {
      if (header != null)
      {
         ArchiveEx archive = (ArchiveEx)header.getContextObject();
         if (archive != null)
         {
            // This sets the password on the whole archive the header belongs to, the same call
            // setPassword makes.
            archive.setPassword(password);
         }
      }

   }

   /**
    * 返回某个压缩文件头信息的输入文件
    * 
    * @param header 压缩文件头信息
    * @return 输入文件，无法获取时为null
    */
   public File getInputFile(FileHeaderInfo header)
   {
      if (header == null)
      {
         return null;
      }
      ArchiveEx archive = (ArchiveEx)header.getContextObject();
      return archive == null ? null : archive.getInputFile(header);
   }

   /**
    * 单文件解压
    * 
    * @param header 压缩文件头信息
    * @param path 解压参数
    * @return 解压结果，失败时为-1
    */
   public int extract(FileHeaderInfo header, String path)
   {
      // Returned for a null header or one with no archive; otherwise the value comes from
      // extractEx.
      int result = -1;
      if (header == null)
      {
         return result;
      }
      else
      {
         ArchiveEx archive = (ArchiveEx)header.getContextObject();
         return archive == null ? result : archive.extractEx(path, header);
      }
   }

   public static void deleteAllArchives()
   {  
      // A static call on ArchiveEx, needing no handle or header.
      ArchiveEx.deleteAll();
   }
}
