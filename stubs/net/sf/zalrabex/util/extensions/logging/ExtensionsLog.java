// Stands in for the host platform's ExtensionsLog: loggers that write to slf4j.
package net.sf.zalrabex.util.extensions.logging;

import org.slf4j.LoggerFactory;

public class ExtensionsLog
{
  /**
   * Get a logger for the named extension point.
   */
  public static ExtensionsLogger getLogger(String name, boolean create)
  {
    return new ExtensionsLogger(LoggerFactory.getLogger(name));
  }
}
