package net.belvevo.sdk.rewardedad.internal;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import net.belvevo.exception.HttpStatusException;
import net.belvevo.internal.network.HttpClient;
import net.belvevo.sdk.rewardedad.internal.entity.RewardedAd;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;

/**
 * Sends the no-ads report to the URL the ad server gave, with the session id added as `sid`.
 * send() makes the request on the calling thread and logs a failure instead of throwing it.
 */
public class NoAdsTracker {
  private static final String TAG = "NoAdsTracker";

  private final UUID sessionId;
  private final RewardedAd.NoAd noAd;
  private final ConsoleLogger logger;

  public NoAdsTracker(Context context, UUID sessionId, RewardedAd.NoAd noAd, ConsoleLogger logger) {
    this.sessionId = sessionId;
    this.noAd = noAd;
    this.logger = logger;
  }

  public void send() {
    // appendQueryParameter encodes the value and keeps the URL's own query: ?frameid=f becomes
    // ?frameid=f&sid=<uuid>.
    String report = Uri.parse(noAd.reportUrl).buildUpon()
        .appendQueryParameter("sid", sessionId.toString())
        .build()
        .toString();
    logger.prod().d(TAG, String.format(Locale.ROOT, "Send: `%s`.", report));
    try {
      // Blocks until a response or a timeout; the body is dropped, and only a 2xx status counts as
      // sent.
      HttpClient.get(new URL(report), HttpClient.ThroughType.ALL_2XX);
    } catch (IOException | HttpStatusException e) {
      logger.prod().d(TAG, String.format(Locale.ROOT, "Send failed: %s", e));
    }
  }
}
