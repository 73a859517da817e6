// Stands in for the host platform's InputStreamTracker: counts the bytes read.
package net.sf.zalrabex.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamTracker extends FilterInputStream
{
  private long numRead;

  public InputStreamTracker(InputStream in)
  {
    super(in);
  }

  public long getNumRead()
  {
    return numRead;
  }

  @Override
  public int read() throws IOException
  {
    int b = super.read();
    if(b != -1) numRead++;
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    int n = super.read(b, off, len);
    if(n > 0) numRead += n;
    return n;
  }

  @Override
  public long skip(long n) throws IOException
  {
    long skipped = super.skip(n);
    numRead += skipped;
    return skipped;
  }
}
