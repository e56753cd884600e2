/*
 * Builds an ad request URL from resolved app and device values and fetches it with an HTTP GET on
 * a private HandlerThread. It then parses the JSON reply and reports the outcome to a Callback on
 * the UI looper. Params checks that each value comes through the setter matching its key's type,
 * URL-encodes values, and refuses to build a query while any required key is absent. The io thread
 * is quit once the request finishes, whatever the outcome, so each instance carries out one load;
 * later posts to ioHandler do not run. Every success or failure reaches the callback through
 * uiHandler.
 */
package net.belvevo.sdk.rewardedad.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.belvevo.exception.HttpStatusException;
import net.belvevo.internal.network.HttpClient;
import net.belvevo.sdk.rewardedad.BelvevoRewardedAdException;
import net.belvevo.sdk.rewardedad.internal.entity.RewardedAd;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameLoader {
  private static final String TAG = "FrameLoader";

  /**
   * Both methods are invoked only through uiHandler, so they run on the thread of the looper given
   * to the constructor.
   */
  public interface Callback {
    void onLoadSucceeded(Context c, RewardedAd.InStock ad);

    void onLoadFailed(BelvevoRewardedAdException e);
  }

  /**
   * Collects query values per key; each key can be set only through the one setter chosen by which
   * typed key set below contains it.
   */
  public static class Params {
    public enum Key {
      FRAME_ID("frameid", true),
      SDK_VERSION("sver", true),
      APP_VERSION("aver", true),
      APP_ID("aid", true),
      HORIZONTAL_SIZE_IN_PORTRAIT_PX("wr", true),
      VERTICAL_SIZE_IN_PORTRAIT_PX("hr", true),
      PLAYER_WIDTH_IN_CURRENT_ORIENTATION_DP("wdp", true),
      PLAYER_HEIGHT_IN_CURRENT_ORIENTATION_DP("hdp", true),
      OPENRTB_FRAMEWORKS("afws%5B%5D", true),
      MIMES("mimes%5B%5D", true),
      RTB_PROTOCOLS("ps%5B%5D", true),
      USER_AGENT("ua", true),
      MODEL("model", false),
      LANG("lang", true),
      ADID("ida", false),
      LAT("lat", false),
      NETWORK_TYPE("nt", false),
      PLATFORM("pt", false),
      PLATFORM_VERSION("pver", false),
      BRIDGE_VERSION("bver", false),
      OS_VERSION("over", false),
      BELVEVO_MRAIDJS_VERSION("zmver", false);

      public final String keyName;
      /**
       * When true, buildQueryParams throws unless the key holds a value; a null passed to a setter
       * removes the key and so counts as absent.
       */
      public final boolean required;

      Key(String keyName, boolean required) {
        this.keyName = keyName;
        this.required = required;
      }
    }

    /**
     * Keys accepted by put(Key, String); the four sets after it play the same role for the
     * Integer, Float, string-set and integer-set setters, and each key sits in exactly one of the
     * five sets.
     */
    private static final Set<Key> SINGLE_STRING_KEYS = new HashSet<>();
    static {
      Collections.addAll(SINGLE_STRING_KEYS,
          Key.FRAME_ID,
          Key.SDK_VERSION,
          Key.APP_VERSION,
          Key.APP_ID,
          Key.USER_AGENT,
          Key.MODEL,
          Key.LANG,
          Key.NETWORK_TYPE,
          Key.ADID,
          Key.PLATFORM,
          Key.PLATFORM_VERSION,
          Key.BRIDGE_VERSION,
          Key.OS_VERSION);
    }

    private static final Set<Key> SINGLE_INTEGER_KEYS = new HashSet<>();
    static {
      Collections.addAll(SINGLE_INTEGER_KEYS,
          Key.HORIZONTAL_SIZE_IN_PORTRAIT_PX,
          Key.VERTICAL_SIZE_IN_PORTRAIT_PX,
          Key.LAT,
          Key.BELVEVO_MRAIDJS_VERSION);
    }

    private static final Set<Key> SINGLE_FLOAT_KEYS = new HashSet<>();
    static {
      Collections.addAll(SINGLE_FLOAT_KEYS,
          Key.PLAYER_WIDTH_IN_CURRENT_ORIENTATION_DP,
          Key.PLAYER_HEIGHT_IN_CURRENT_ORIENTATION_DP);
    }

    private static final Set<Key> SET_STRING_KEYS = new HashSet<>();
    static {
      Collections.addAll(SET_STRING_KEYS,
          Key.MIMES);
    }

    private static final Set<Key> SET_INTEGER_KEYS = new HashSet<>();
    static {
      Collections.addAll(SET_INTEGER_KEYS,
          Key.OPENRTB_FRAMEWORKS,
          Key.RTB_PROTOCOLS);
    }

    /**
     * Holds already encoded single values, one per key; HashMap iteration means pairs appear in
     * the query in no fixed order.
     */
    private final Map<Key, String> pairStore = new HashMap<>();
    /**
     * Holds encoded multi-values; LinkedHashSet keeps the order in which each set's elements were
     * encoded.
     */
    private final Map<Key, Set<String>> setStore = new HashMap<>();

    /**
     * Throws IllegalArgumentException when the key belongs to another type, e.g. put(Key.LAT, "1")
     * fails because LAT is only in SINGLE_INTEGER_KEYS.
     */
    private void assertValidKey(Set<Key> allowedKeys, Key key) {
      if (!allowedKeys.contains(key)) {
        throw new IllegalArgumentException(
            String.format(Locale.ROOT, "Type mismatch: %s.", key.keyName));
      }
    }

    /**
     * Uses URLEncoder form encoding in the platform default charset, so a space becomes "+", e.g.
     * "ja JP" becomes "ja+JP". The checked exception is converted because the charset name comes
     * from an existing Charset.
     */
    private static String encode(String value) {
      try {
        return URLEncoder.encode(value, Charset.defaultCharset().name());
      } catch (UnsupportedEncodingException e) {
        // Never happens.
        throw new IllegalStateException(e);
      }
    }

    public Params() {
    }

    /**
     * First throws IllegalStateException naming the first required key, in enum order, that holds
     * no value. It then emits one key=value per pair and one per element of each set, joined with
     * "&". Key names are written unencoded, so they must already be in query form. An empty set
     * still passes the required check but adds no parameter, e.g. MIMES set to an empty set
     * contributes nothing.
     */
    public String buildQueryParams() {
      for (Key key: Key.values()) {
        if (!key.required) {
          continue;
        }
        if (pairStore.containsKey(key) || setStore.containsKey(key)) {
          continue;
        }
        throw new IllegalStateException(
            String.format(Locale.ROOT, "Required key `%s` is not defined.", key.keyName));
      }
      // assertion passed, build query params
      List<String> params = new LinkedList<>();

      // pairs
      for (Key key: pairStore.keySet()) {
        // Values were encoded by the setters, so they go in unchanged.
        String param = String.format(Locale.ROOT, "%s=%s", key.keyName, pairStore.get(key));
        params.add(param);
      }

      //sets
      for (Key key: setStore.keySet()) {
        Set<String> valueSet = setStore.get(key);
        for (String value: valueSet) {
          String param = String.format(Locale.ROOT, "%s=%s", key.keyName, value);
          params.add(param);
        }
      }

      return join("&", params);
    }

    // put pair type
    public Params put(Key key, String rawValue) {
      assertValidKey(SINGLE_STRING_KEYS, key);
      // A null value removes any earlier entry for the key instead of storing it, so the chained
      // calls in load leave absent values out of the query.
      if (rawValue != null) {
        pairStore.put(key, encode(rawValue));
      } else {
        pairStore.remove(key);
      }
      return this;
    }

    public Params put(Key key, Integer rawValue) {
      assertValidKey(SINGLE_INTEGER_KEYS, key);
      if (rawValue != null) {
        // The integer is stored as decimal text, e.g. 1080 becomes "1080".
        pairStore.put(key, encode(String.valueOf(rawValue)));
      } else {
        pairStore.remove(key);
      }
      return this;
    }

    public Params put(Key key, Float rawValue) {
      assertValidKey(SINGLE_FLOAT_KEYS, key);
      if (rawValue != null) {
        // Float text follows String.valueOf, e.g. 360.0f becomes "360.0" and 411.5f becomes
        // "411.5".
        pairStore.put(key, encode(String.valueOf(rawValue)));
      } else {
        pairStore.remove(key);
      }
      return this;
    }

    // put set type
    public Params putStringSet(Key key, Set<String> rawValue) {
      assertValidKey(SET_STRING_KEYS, key);
      if (rawValue != null) {
        // Elements are encoded into a new set, so later changes to the caller's set do not reach
        // the query.
        Set<String> encodedSet = new LinkedHashSet<>();
        for (String rawString : rawValue) {
          encodedSet.add(encode(rawString));
        }
        setStore.put(key, encodedSet);
      } else {
        setStore.remove(key);
      }
      return this;
    }

    public Params putIntegerSet(Key key, Set<Integer> rawValue) {
      assertValidKey(SET_INTEGER_KEYS, key);
      if (rawValue != null) {
        Set<String> encodedSet = new LinkedHashSet<>();
        for (Integer rawInteger : rawValue) {
          // Each integer becomes its decimal text, e.g. {3, 5} gives two parameters with the same
          // key name.
          encodedSet.add(encode(String.valueOf(rawInteger)));
        }
        setStore.put(key, encodedSet);
      } else {
        setStore.remove(key);
      }
      return this;
    }
  }

  /**
   * Puts the delimiter only between elements: ["a=1", "b=2"] gives "a=1&b=2", a single element
   * gives itself, and an empty input gives "".
   */
  private static String join(String delimiter, Iterable<String> array) {
    StringBuilder builder = new StringBuilder();
    int count = 0;
    for (String e : array) {
      if (count > 0) {
        builder.append(delimiter);
      }
      builder.append(e);
      ++count;
    }
    return builder.toString();
  }

  private final String frameId;
  private final UUID sessionId;
  private final Context context;
  private final ConsoleLogger logger;
  private final Callback callback;
  private final ParamsResolver.Resolved resolved;
  private final String ioThreadTag;
  private final HandlerThread ioThread;
  private final Handler ioHandler;
  private final Handler uiHandler;

  /**
   * Starts the io thread at once; HandlerThread.getLooper blocks until that thread's looper
   * exists, so ioHandler is bound before the constructor returns.
   */
  public FrameLoader(
      Context context,
      String frameId,
      UUID sessionId,
      ParamsResolver.Resolved resolved,
      Looper uiThreadLooper,
      ConsoleLogger logger,
      Callback callback) {
    this.frameId = frameId;
    this.sessionId = sessionId;
    this.context = context;
    this.logger = logger;
    this.callback = callback;
    this.resolved = resolved;

    // The thread name includes the session ID, so loaders of different sessions get distinct
    // thread names.
    ioThreadTag = String.format(Locale.ROOT, "BelvevoRewardedAd_FrameLoader_%s", sessionId);
    logger.devel().d(TAG, String.format(Locale.ROOT, "ioThreadTag: %s", ioThreadTag));
    ioThread = new HandlerThread(ioThreadTag);
    ioThread.start();
    ioHandler = new Handler(ioThread.getLooper());
    uiHandler = new Handler(uiThreadLooper);
  }

  /**
   * Fills Params from the resolved values. Any required value that resolves to null makes
   * buildQueryParams throw IllegalStateException on the caller's thread, before anything is posted
   * to the io thread. A base URL that URL cannot parse is rethrown as IllegalArgumentException,
   * also synchronously.
   */
  private void load(String baseUrl) {
    Params params = new Params()
        .put(Params.Key.FRAME_ID, frameId)
        .put(Params.Key.SDK_VERSION, resolved.getSdkVersion())
        .put(Params.Key.APP_VERSION, resolved.getAppVersion())
        .put(Params.Key.APP_ID, resolved.getAppId())
        .put(Params.Key.HORIZONTAL_SIZE_IN_PORTRAIT_PX, resolved.getDisplayPortraitWidthInPx())
        .put(Params.Key.VERTICAL_SIZE_IN_PORTRAIT_PX, resolved.getDisplayPortraitHeightInPx())
        .put(Params.Key.PLAYER_WIDTH_IN_CURRENT_ORIENTATION_DP, resolved.getAppAreaWidthInDp())
        .put(Params.Key.PLAYER_HEIGHT_IN_CURRENT_ORIENTATION_DP, resolved.getAppAreaHeightInDp())
        .putIntegerSet(Params.Key.OPENRTB_FRAMEWORKS, resolved.getRtbFrameworks())
        .putStringSet(Params.Key.MIMES, resolved.getSupportedMimes())
        .putIntegerSet(Params.Key.RTB_PROTOCOLS, resolved.getSupportedRtbProtocols())
        .put(Params.Key.USER_AGENT, resolved.getUserAgent())
        .put(Params.Key.MODEL, resolved.getModel())
        .put(Params.Key.LANG, resolved.getLangTag())
        .put(Params.Key.ADID, resolved.getAdId())
        .put(Params.Key.LAT, resolved.getLmt())
        .put(Params.Key.NETWORK_TYPE, resolved.getNetworkType())
        .put(Params.Key.OS_VERSION, resolved.getOsVersion())
        .put(Params.Key.BELVEVO_MRAIDJS_VERSION, resolved.getBelvevoMraidJsVersion());

    URL query;
    try {
      query = new URL(String.format(
          Locale.ROOT,
          "%s?%s",
          baseUrl,
          params.buildQueryParams()));
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
    load(query);
  }

  private void load(final URL query) {
    ioHandler.post(new Runnable() {
      @Override
      public void run() {
        logger.prod().d(TAG, String.format(Locale.ROOT, "Load: `%s`.", query));
        JSONObject json;
        try {
          String response = HttpClient.get(query, HttpClient.ThroughType.ALL_2XX);
          json = new JSONObject(response);
        } catch (IOException e) {
          BelvevoRewardedAdException rae;
          if (e instanceof SocketTimeoutException) {
            rae = new BelvevoRewardedAdException.Timedout(e);
          } else {
            rae = new BelvevoRewardedAdException.Offline(e);
          }
          notifyError(rae);
          return;
        } catch (JSONException e) {
          notifyError(new BelvevoRewardedAdException.LoadFailed(e));
          return;
        } catch (HttpStatusException e) {
          BelvevoRewardedAdException rae;
          switch (e.code) {
          case HttpURLConnection.HTTP_BAD_REQUEST/*400*/:
            rae = new BelvevoRewardedAdException.Other("Invalid frame_id.");
            break;
          case HttpURLConnection.HTTP_NOT_ACCEPTABLE/*406*/:
            rae = new BelvevoRewardedAdException.Other("Unsupported OS flavor.");
            break;
          default:
            rae = new BelvevoRewardedAdException.Unknown(e);
          }
          notifyError(rae);
          return;
        } finally {
          // Runs on every path, including success. quit stops the looper after the current
          // message, so the parsing below still completes on this thread, but no later posted work
          // will run.
          logger.prod().d(TAG, String.format(Locale.ROOT, "ioThread#quit: %b", ioThread.quit()));
        }
        // HTTP request処理エラーのない状態
        logger.devel().d(TAG,  String.format(Locale.ROOT, "Ad received: %s", json));
        // The parser's callback separates its outcomes. A parse error is passed on. A NoAd result
        // is sent to the tracker and then surfaces as NoAds. An InStock ad is handed to
        // onLoadSucceeded on the UI looper. Any other result throws IllegalStateException.
        new ResponseParser(json, logger, new ResponseParser.Callback() {
          @Override
          public void onCompleted(RewardedAd ad, BelvevoRewardedAdException e) {
            if (e != null) {
              notifyError(e);
              return;
            }
            if (ad instanceof RewardedAd.NoAd) {
              // The no-ad tracking is sent before the NoAds error is posted.
              new NoAdsTracker(context, sessionId, (RewardedAd.NoAd) ad, logger).send();
              notifyError(new BelvevoRewardedAdException.NoAds());
              return;
            }
            if (ad instanceof RewardedAd.InStock) {
              uiHandler.post(new Runnable() {
                @Override
                public void run() {
                  callback.onLoadSucceeded(context, (RewardedAd.InStock) ad);
                }
              });
              return;
            }
            throw new IllegalStateException("Anomaly pattern detected!");
          }
        }).parse();
      }
    });
  }

  /**
   * Posts rather than calls, so failures detected on the io thread reach onLoadFailed on the UI
   * looper's thread.
   */
  private void notifyError(final BelvevoRewardedAdException e) {
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        callback.onLoadFailed(e);
      }
    });
  }

  /**
   * The base URL comes from the belvevo.rewardedad.url system property when it is set, otherwise
   * from the built-in default.
   */
  public void load() {
    load(System.getProperty("belvevo.rewardedad.url", "https://ad-server.example/ga/reward/v1"));
  }
}
