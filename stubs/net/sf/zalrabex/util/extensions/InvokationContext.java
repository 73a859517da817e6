// Stands in for the host platform's InvokationContext: what the host hands an extension.
package net.sf.zalrabex.util.extensions;

/**
 * The context of an extension call. For a variant filter the current item is the
 * Lucene query text.
 */
public class InvokationContext<A>
{
  private final Object currentItem;

  public InvokationContext(Object currentItem)
  {
    this.currentItem = currentItem;
  }

  public Object getCurrentItem()
  {
    return currentItem;
  }
}
