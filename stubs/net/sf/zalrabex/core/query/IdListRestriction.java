// Stands in for the host platform's IdListRestriction: only items with the given ids.
package net.sf.zalrabex.core.query;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class IdListRestriction
{
  private final Set<Integer> ids;

  public IdListRestriction(Collection<Integer> ids)
  {
    this.ids = new HashSet<>(ids);
  }

  public boolean matches(int id)
  {
    return ids.contains(id);
  }
}
