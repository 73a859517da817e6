/*
 * Wraps a VCF file path, opening raw byte streams and, when a .tbi file sits beside it, an htsjdk
 * tabix reader.
 */
package net.sf.zalrabex.varsearch.index;

import htsjdk.tribble.readers.TabixReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A VCF file on disk, plain or gzipped. A bgzipped file may have a
 * tabix index beside it, named as the file with <code>.tbi</code> added.
 */
public class VcfFile
{
  private final File file;
  
  public VcfFile(File file)
  {
    this.file = file;
  }
  
  /**
   * Get the name of the file.
   */
  public String getName()
  {
    return file.getName();
  }
  
  /**
   * Open a new stream to the file. The caller must close it.
   */
  public InputStream getStream() throws IOException
  {
    // The bytes come as stored, so a gzipped file is returned still compressed.
    return new FileInputStream(file);
  }
  
  /**
   * Get a tabix reader for the file if it has an index, null otherwise.
   */
  public TabixReader getTabixReader() throws IOException
  {
    // The index path is the file path with .tbi appended, for example a.vcf.gz.tbi.
    File tbi = new File(file.getPath() + ".tbi");
    return tbi.isFile() ? new TabixReader(file.getPath(), tbi.getPath()) : null;
  }
}
