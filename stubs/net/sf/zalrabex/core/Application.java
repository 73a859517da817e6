// Stands in for the host platform's Application: only the session pinger.
package net.sf.zalrabex.core;

import java.util.Timer;
import java.util.TimerTask;

public class Application
{
  private static final long PING_INTERVAL = 60 * 1000;

  /**
   * Keep the session alive until {@link Pinger#stop()} is called.
   */
  public static Pinger newPinger(SessionControl sc)
  {
    return new Pinger(sc);
  }

  public static class Pinger
  {
    private final Timer timer;

    Pinger(final SessionControl sc)
    {
      timer = new Timer("Pinger", true);
      timer.schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          sc.updateLastAccess();
        }
      }, 0, PING_INTERVAL);
    }

    public void stop()
    {
      timer.cancel();
    }
  }
}
