/*
 * Two log channels over Log.d: prod is always enabled and devel only when the constructor flag is
 * true, so each message's channel decides whether release builds show it.
 */
package net.belvevo.sdk.rewardedad.internal.logger;

import android.util.Log;

/**
 * prod() always writes to the log; devel() writes only when made for development.
 */
public class ConsoleLogger {
  private final Channel devel;
  private final Channel prod = new Channel(true);

  public ConsoleLogger(boolean development) {
    devel = new Channel(development);
  }

  public Channel devel() {
    return devel;
  }

  public Channel prod() {
    return prod;
  }

  public static class Channel {
    private final boolean enabled;

    private Channel(boolean enabled) {
      this.enabled = enabled;
    }

    public void d(String tag, String message) {
      if (enabled) {
        Log.d(tag, message);
      }
    }
  }
}
