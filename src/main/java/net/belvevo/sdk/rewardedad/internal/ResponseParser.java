package net.belvevo.sdk.rewardedad.internal;

import java.util.Locale;

import net.belvevo.sdk.rewardedad.BelvevoRewardedAdException;
import net.belvevo.sdk.rewardedad.internal.entity.RewardedAd;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the ad server's answer: {"ad": "<creative markup>"} gives InStock and
 * {"noad": "<report URL>"} gives NoAd. Anything else fails with LoadFailed.
 */
public class ResponseParser {
  private static final String TAG = "ResponseParser";

  public interface Callback {
    void onCompleted(RewardedAd ad, BelvevoRewardedAdException e);
  }

  private final JSONObject json;
  private final ConsoleLogger logger;
  private final Callback callback;

  public ResponseParser(JSONObject json, ConsoleLogger logger, Callback callback) {
    this.json = json;
    this.logger = logger;
    this.callback = callback;
  }

  /**
   * Calls the callback exactly once on the calling thread, with either an ad or an exception,
   * never both.
   */
  public void parse() {
    RewardedAd ad;
    try {
      // "ad" wins when both keys are present; with neither, reading "noad" throws and the answer
      // is LoadFailed.
      if (json.has("ad")) {
        ad = new RewardedAd.InStock(getString("ad"));
      } else {
        ad = new RewardedAd.NoAd(getString("noad"));
      }
    } catch (JSONException e) {
      logger.prod().d(TAG, String.format(Locale.ROOT, "Unexpected response: %s", e.getMessage()));
      callback.onCompleted(null, new BelvevoRewardedAdException.LoadFailed(e));
      // Needed: ad is unassigned on this path, and the callback must run only once.
      return;
    }
    callback.onCompleted(ad, null);
  }

  // JSONObject#getString would turn a number or an object into its text, so the type is checked.
  private String getString(String name) throws JSONException {
    // Throws JSONException for a missing key; a JSON null arrives as JSONObject.NULL, not a
    // String, and is rejected below.
    Object value = json.get(name);
    if (!(value instanceof String)) {
      throw new JSONException(String.format(Locale.ROOT, "`%s` is not a string.", name));
    }
    return (String) value;
  }
}
