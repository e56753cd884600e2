/*
 * Gathers app, display, locale, advertising and network values from a Context in one pass when
 * Resolved is built, then serves them through plain getters. The capability sets and SDK version
 * are shared constants returned as they are. A null getter result marks a value the device did not
 * supply, so a caller can tell missing from zero or empty. Each value is read once, so a later
 * change in orientation or settings needs a new resolve call.
 */
package net.belvevo.sdk.rewardedad.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Resolves from the app's Context the values that FrameLoader puts into the ad request.
 */
public class ParamsResolver {
  /** This SDK's version, the same as the pom's. */
  private static final String SDK_VERSION = "1.0.0";
  /** OpenRTB API framework 5: MRAID 2.0. */
  private static final Set<Integer> RTB_FRAMEWORKS = Collections.singleton(5);
  /**
   * Like the other constant sets this one is immutable, so the getters can hand it out directly
   * without a copy.
   */
  private static final Set<String> SUPPORTED_MIMES = Collections.singleton("video/mp4");
  /** OpenRTB protocols 2 and 3: VAST 2.0 and VAST 3.0. */
  private static final Set<Integer> SUPPORTED_RTB_PROTOCOLS =
      Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(2, 3)));

  /**
   * Each call reads the Context afresh; nothing is cached between calls.
   */
  public static Resolved resolve(Context context) {
    return new Resolved(context);
  }

  public static class Resolved {
    private final String appVersion;
    private final String appId;
    private final Integer displayPortraitWidthInPx;
    private final Integer displayPortraitHeightInPx;
    private final Float appAreaWidthInDp;
    private final Float appAreaHeightInDp;
    private final String userAgent;
    private final String langTag;
    private final String adId;
    private final Integer lmt;
    private final String networkType;

    private Resolved(Context context) {
      appId = context.getPackageName();
      try {
        appVersion = context.getPackageManager().getPackageInfo(appId, 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        // Never happens: this is the app's own package.
        throw new IllegalStateException(e);
      }
      // getRealMetrics gives the full physical display size, not just the part left to the app.
      DisplayMetrics metrics = new DisplayMetrics();
      ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
          .getDefaultDisplay().getRealMetrics(metrics);
      // Portrait width is the shorter side whatever the current orientation: a landscape display
      // of 1200 by 800 px gives width 800 and height 1200, as ParamsResolverTest checks.
      displayPortraitWidthInPx = Math.min(metrics.widthPixels, metrics.heightPixels);
      displayPortraitHeightInPx = Math.max(metrics.widthPixels, metrics.heightPixels);
      Configuration configuration = context.getResources().getConfiguration();
      // These dp values describe the app's current window area and follow orientation, unlike the
      // portrait-normalised pixel values above.
      appAreaWidthInDp = (float) configuration.screenWidthDp;
      appAreaHeightInDp = (float) configuration.screenHeightDp;
      userAgent = WebSettings.getDefaultUserAgent(context);
      langTag = Locale.getDefault().toLanguageTag();
      ContentResolver resolver = context.getContentResolver();
      adId = Settings.Secure.getString(resolver, "advertising_id");
      // A missing setting returns the -1 default, which becomes null; any stored value of 0 or
      // above is kept, so a stored 1 gives lmt 1.
      int limitAdTracking = Settings.Secure.getInt(resolver, "limit_ad_tracking", -1);
      lmt = limitAdTracking < 0 ? null : Integer.valueOf(limitAdTracking);
      NetworkTypeResolver.NetworkType type = new NetworkTypeResolver().getNetworkType(context);
      // When the resolver finds no usable network type, networkType stays null; otherwise the
      // type's apiCode string is stored.
      networkType = type == null ? null : type.apiCode;
    }

    public String getSdkVersion() {
      return SDK_VERSION;
    }

    public String getAppVersion() {
      return appVersion;
    }

    public String getAppId() {
      return appId;
    }

    public Integer getDisplayPortraitWidthInPx() {
      return displayPortraitWidthInPx;
    }

    public Integer getDisplayPortraitHeightInPx() {
      return displayPortraitHeightInPx;
    }

    public Float getAppAreaWidthInDp() {
      return appAreaWidthInDp;
    }

    public Float getAppAreaHeightInDp() {
      return appAreaHeightInDp;
    }

    public Set<Integer> getRtbFrameworks() {
      return RTB_FRAMEWORKS;
    }

    public Set<String> getSupportedMimes() {
      return SUPPORTED_MIMES;
    }

    public Set<Integer> getSupportedRtbProtocols() {
      return SUPPORTED_RTB_PROTOCOLS;
    }

    public String getUserAgent() {
      return userAgent;
    }

    /**
     * Read from Build on each call rather than stored, since these are static values for the
     * process.
     */
    public String getModel() {
      return Build.MODEL;
    }

    public String getLangTag() {
      return langTag;
    }

    public String getOsVersion() {
      return Build.VERSION.RELEASE;
    }

    public String getAdId() {
      return adId;
    }

    public Integer getLmt() {
      return lmt;
    }

    public String getNetworkType() {
      return networkType;
    }

    /** Nothing here bundles an MRAID script, so the optional key is left out. */
    public Integer getBelvevoMraidJsVersion() {
      return null;
    }
  }
}
