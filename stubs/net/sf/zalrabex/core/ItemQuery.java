// Stands in for the host platform's ItemQuery: filters the in-memory raw bioassay table.
package net.sf.zalrabex.core;

import java.util.ArrayList;
import java.util.List;

import net.sf.zalrabex.core.query.IdListRestriction;

/**
 * A query for items in the database. Items flagged as removed are only
 * returned when {@link Include#REMOVED} is included. All restrictions must match.
 */
public class ItemQuery<I>
{
  private final List<IdListRestriction> restrictions = new ArrayList<>();
  private boolean includeRemoved;

  ItemQuery()
  {}

  public void setIncludes(Include include)
  {
    includeRemoved = include == Include.ALL || include == Include.REMOVED;
  }

  public void exclude(Include include)
  {
    if(include == Include.ALL || include == Include.REMOVED) includeRemoved = false;
  }

  public void restrict(IdListRestriction restriction)
  {
    restrictions.add(restriction);
  }

  @SuppressWarnings("unchecked")
  public List<I> list(DbControl dc)
  {
    List<I> result = new ArrayList<>();
    for(RawBioAssay rba : dc.items())
    {
      if(rba.isRemoved() && !includeRemoved) continue;
      boolean match = true;
      for(IdListRestriction r : restrictions)
      {
        match &= r.matches(rba.getId());
      }
      if(match) result.add((I) rba);
    }
    return result;
  }

  public List<Integer> idList(DbControl dc)
  {
    List<Integer> ids = new ArrayList<>();
    for(I item : list(dc))
    {
      ids.add(((RawBioAssay) item).getId());
    }
    return ids;
  }
}
