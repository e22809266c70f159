package com.dorverix;

import com.github.junrar.rarfile.FileHeader;

import java.io.File;

/**
 * 压缩文件头信息
 */
public class FileHeaderInfo
{
   /**
    * junrar 的文件头
    */
   final FileHeader header;

   /**
    * 解压出的临时文件，未解压时为null
    */
   File tempFile;

   /**
    * 所属的压缩包
    */
   private Object context;

   /**
    * 构造函数
    * 
    * @param header junrar 的文件头
    * @param context 所属的压缩包
    */
   FileHeaderInfo(FileHeader header, Object context)
   {
      this.header = header;
      // context is the owning ArchiveEx when created by openEx.
      this.context = context;
   }

   /**
    * 返回文件名，以 File.separatorChar 分隔
    * 
    * @return 文件名
    */
   public String getName()
   {
      // Backslashes become the platform separator. On Unix, docs\notes.txt becomes docs/notes.txt,
      // so a name such as ..\x is caught by the path check in extractEx.
      return header.getFileName().replace('\\', File.separatorChar);
   }

   /**
    * 返回解压后的大小
    * 
    * @return 字节数
    */
   public long getUnpackedSize()
   {
      return header.getFullUnpackSize();
   }

   /**
    * 返回是否为文件夹
    * 
    * @return 是否为文件夹
    */
   public boolean isDirectory()
   {
      return header.isDirectory();
   }

   /**
    * 返回文件数据是否加密
    * 
    * @return 是否加密
    */
   public boolean isEncrypted()
   {
      return header.isEncrypted();
   }

   /**
    * 返回所属的压缩包
    * 
    * @return 压缩包，关闭后为null
    */
   public Object getContextObject()
   {
      return context;
   }

   /**
    * 设置所属的压缩包
    * 
    * @param context 压缩包
    */
   public void setContextObject(Object context)
   {
      this.context = context;
   }
}
