// Stands in for the host platform's SessionControl: a plain in-memory session.
package net.sf.zalrabex.core;

/**
 * A session with the host platform. It only remembers when it was last used.
 */
public class SessionControl
{
  private volatile long lastAccess;

  public SessionControl()
  {
    updateLastAccess();
  }

  /**
   * Create a new database session for this session.
   */
  public DbControl newDbControl(String description)
  {
    updateLastAccess();
    return new DbControl(this, description);
  }

  /**
   * Keep the session from timing out.
   */
  public void updateLastAccess()
  {
    lastAccess = System.currentTimeMillis();
  }
}
