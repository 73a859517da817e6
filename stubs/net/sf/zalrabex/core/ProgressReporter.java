// Stands in for the host platform's ProgressReporter interface.
package net.sf.zalrabex.core;

public interface ProgressReporter
{
  /**
   * Report progress as a percentage and a message.
   */
  void display(int percent, String message);
}
