// Stands in for the host platform's ComparableComparator: orders by natural order.
package net.sf.zalrabex.util;

import java.util.Comparator;

public class ComparableComparator<T extends Comparable<? super T>>
  implements Comparator<T>
{
  @Override
  public int compare(T o1, T o2)
  {
    return o1.compareTo(o2);
  }
}
