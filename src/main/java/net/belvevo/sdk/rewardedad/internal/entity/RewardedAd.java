package net.belvevo.sdk.rewardedad.internal.entity;

/**
 * What the ad server answered for a frame: an ad in stock or no ad.
 */
public abstract class RewardedAd {
  public static class InStock extends RewardedAd {
    public final String creative;

    public InStock(String creative) {
      this.creative = creative;
    }
  }

  /**
   * reportUrl is the server's "noad" value; NoAdsTracker appends sid before sending it.
   */
  public static class NoAd extends RewardedAd {
    /** Where the no-ads report is sent. */
    public final String reportUrl;

    public NoAd(String reportUrl) {
      this.reportUrl = reportUrl;
    }
  }
}
