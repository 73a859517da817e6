// Stands in for the host platform's SimpleProgressReporter.
package net.sf.zalrabex.core;

/**
 * Remembers the last progress and passes it on to the parent, if any.
 */
public class SimpleProgressReporter implements ProgressReporter
{
  private final ProgressReporter parent;
  private volatile int percent;
  private volatile String message;

  public SimpleProgressReporter(ProgressReporter parent)
  {
    this.parent = parent;
  }

  @Override
  public void display(int percent, String message)
  {
    this.percent = percent;
    this.message = message;
    if(parent != null) parent.display(percent, message);
  }

  public int getPercent()
  {
    return percent;
  }

  public String getMessage()
  {
    return message;
  }
}
