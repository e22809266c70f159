package com.dorverix;

/**
 * 压缩包句柄，由 ArchiveManager.open 返回
 */
public class ArchiveHandle
{
   /**
    * 打开该压缩包的管理类
    */
   private final ArchiveManager manager;

   /**
    * 压缩包，创建失败时为null
    */
   final Object archive;

   /**
    * 打开时压缩包的文件头是否加密
    */
   private final boolean encrypted;

   /**
    * 打开结果
    */
   private final int result;

   /**
    * 构造函数
    * 
    * @param manager 管理类
    * @param archive 压缩包
    * @param encrypted 文件头是否加密
    * @param result 打开结果
    */
   public ArchiveHandle(ArchiveManager manager, Object archive, boolean encrypted, int result)
   {
      this.manager = manager;
      this.archive = archive;
      this.encrypted = encrypted;
      // All values are fixed at open time; a later setPassword does not change them.
      this.result = result;
   }

   /**
    * 返回打开结果
    * 
    * @return 0 可读取文件头，1 文件头加密且口令缺失或错误，-1 打开失败
    */
   public int getResult()
   {
      return result;
   }

   /**
    * 返回打开时压缩包的文件头是否加密
    * 
    * @return 是否加密
    */
   public boolean isEncrypted()
   {
      return encrypted;
   }

   /**
    * 返回压缩包的文件头现在是否可读取
    * 
    * @return 是否可读取
    */
   public boolean isOpen()
   {
      // Unlike getResult, this reflects a successful reopen after setPassword.
      return manager.getFileHeaders(this) != null;
   }
}
