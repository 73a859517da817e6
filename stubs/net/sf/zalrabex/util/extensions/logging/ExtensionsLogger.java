// Stands in for the host platform's ExtensionsLogger: forwards to an slf4j logger.
package net.sf.zalrabex.util.extensions.logging;

import org.slf4j.Logger;

public class ExtensionsLogger
{
  private final Logger logger;

  ExtensionsLogger(Logger logger)
  {
    this.logger = logger;
  }

  /**
   * A logger that writes to the given slf4j logger.
   */
  public ExtensionsLogger wrap(Logger logger)
  {
    return new ExtensionsLogger(logger);
  }

  public boolean isTraceEnabled()
  {
    return logger.isTraceEnabled();
  }

  public void trace(String message)
  {
    logger.trace(message);
  }

  public void debug(String message)
  {
    logger.debug(message);
  }

  public void info(String message)
  {
    logger.info(message);
  }

  public void warn(String message)
  {
    logger.warn(message);
  }

  public void warn(String message, Throwable t)
  {
    logger.warn(message, t);
  }

  public void error(String message, Throwable t)
  {
    logger.error(message, t);
  }
}
