// Stands in for the host platform's RawBioAssay: an id, a name and a removed flag.
package net.sf.zalrabex.core;

public class RawBioAssay
{
  private final int id;
  private final String name;
  private volatile boolean removed;

  public RawBioAssay(int id, String name)
  {
    this.id = id;
    this.name = name;
  }

  /**
   * A query that lists the raw bioassays in the database.
   */
  public static ItemQuery<RawBioAssay> getQuery()
  {
    return new ItemQuery<>();
  }

  public int getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  public boolean isRemoved()
  {
    return removed;
  }

  /**
   * Flag the item as removed (moved to the trashcan) or not.
   */
  public void setRemoved(boolean removed)
  {
    this.removed = removed;
  }
}
