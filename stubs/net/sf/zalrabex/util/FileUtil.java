// Stands in for the host platform's FileUtil: closing and deleting files.
package net.sf.zalrabex.util;

import java.io.File;

public class FileUtil
{
  /**
   * Close quietly; null is ignored.
   */
  public static void close(AutoCloseable c)
  {
    if(c == null) return;
    try
    {
      c.close();
    }
    catch(Exception ex)
    {}
  }

  /**
   * Delete a directory and everything in it.
   */
  public static void deleteTempDirectory(File dir)
  {
    File[] files = dir.listFiles();
    if(files != null)
    {
      for(File f : files)
      {
        deleteTempDirectory(f);
      }
    }
    dir.delete();
  }
}
