// Stands in for the host platform's QueryFilterAction: what the host calls on a list page's
// filter action.
package net.sf.zalrabex.core.query;

import net.sf.zalrabex.core.ItemQuery;

public interface QueryFilterAction
{
  /**
   * Add restrictions to the query for the list page.
   */
  void filter(ItemQuery<?> query);
}
