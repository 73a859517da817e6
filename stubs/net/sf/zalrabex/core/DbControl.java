// Stands in for the host platform's DbControl: the "database" is one in-memory table of raw
// bioassays shared by all sessions.
package net.sf.zalrabex.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A database session. Saved items reach the shared table on {@link #commit()}.
 */
public class DbControl
{
  private static final Map<Integer, RawBioAssay> TABLE = new ConcurrentSkipListMap<>();

  private final SessionControl sc;
  private final List<RawBioAssay> toSave = new ArrayList<>();
  private boolean closed;

  DbControl(SessionControl sc, String description)
  {
    this.sc = sc;
  }

  public SessionControl getSessionControl()
  {
    return sc;
  }

  public void saveItem(RawBioAssay item)
  {
    checkOpen();
    toSave.add(item);
  }

  public void commit()
  {
    checkOpen();
    for(RawBioAssay rba : toSave)
    {
      TABLE.put(rba.getId(), rba);
    }
    toSave.clear();
  }

  public void close()
  {
    toSave.clear();
    closed = true;
  }

  Collection<RawBioAssay> items()
  {
    checkOpen();
    return TABLE.values();
  }

  private void checkOpen()
  {
    if(closed) throw new IllegalStateException("DbControl is closed");
  }
}
