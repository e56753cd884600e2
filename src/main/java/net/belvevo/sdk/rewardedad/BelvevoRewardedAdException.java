/*
 * Failure types for a rewarded-ad load, one subclass per kind, each fixing its own message so
 * callers tell kinds apart by class. Most wrap the underlying cause; Other takes a message from
 * its caller, and NoAds carries neither a cause nor custom text.
 */
package net.belvevo.sdk.rewardedad;

/**
 * The reason a rewarded ad could not be loaded. Each kind of failure is its own subclass.
 */
public class BelvevoRewardedAdException extends Exception {
  /**
   * Protected, so only the nested kinds build instances; a null cause is accepted and used by
   * Other and NoAds.
   */
  protected BelvevoRewardedAdException(String message, Throwable cause) {
    super(message, cause);
  }

  public static class Timedout extends BelvevoRewardedAdException {
    public Timedout(Throwable cause) {
      super("Timed out.", cause);
    }
  }

  public static class Offline extends BelvevoRewardedAdException {
    public Offline(Throwable cause) {
      super("Offline.", cause);
    }
  }

  public static class LoadFailed extends BelvevoRewardedAdException {
    public LoadFailed(Throwable cause) {
      super("Load failed.", cause);
    }
  }

  public static class Other extends BelvevoRewardedAdException {
    public Other(String message) {
      super(message, null);
    }
  }

  public static class Unknown extends BelvevoRewardedAdException {
    public Unknown(Throwable cause) {
      super("Unknown error.", cause);
    }
  }

  public static class NoAds extends BelvevoRewardedAdException {
    public NoAds() {
      super("No ads.", null);
    }
  }
}
