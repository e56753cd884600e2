/*
 * Checks ParamsResolver.resolve under a fixed Robolectric configuration (fr-CA locale, a 600 by
 * 400 dp landscape window at xhdpi) and against values seeded into the shadow package manager and
 * secure settings.
 */
package net.belvevo.sdk.rewardedad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rCA-w600dp-h400dp-land-xhdpi")
public class ParamsResolverTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void resolvesAppDisplayAndDeviceValues() {
    // Robolectric's default app has no versionName, so one is seeded before resolving.
    shadowOf(context.getPackageManager())
        .getInternalMutablePackageInfo(context.getPackageName()).versionName = "3.1";

    ParamsResolver.Resolved resolved = ParamsResolver.resolve(context);

    assertEquals(context.getPackageName(), resolved.getAppId());
    assertEquals("3.1", resolved.getAppVersion());
    // At xhdpi one dp is 2 px, so the 600 by 400 dp landscape display is 1200 by 800 px, reported
    // portrait-first as 800 by 1200.
    assertEquals(Integer.valueOf(800), resolved.getDisplayPortraitWidthInPx());
    assertEquals(Integer.valueOf(1200), resolved.getDisplayPortraitHeightInPx());
    assertEquals(Float.valueOf(600), resolved.getAppAreaWidthInDp());
    assertEquals(Float.valueOf(400), resolved.getAppAreaHeightInDp());
    // Language tags use a hyphen, so the fr-rCA qualifier comes back as fr-CA.
    assertEquals("fr-CA", resolved.getLangTag());
    assertEquals("MOBILE", resolved.getNetworkType());
  }

  @Test
  public void advertisingIdAndLimitFlagComeFromSecureSettingsWhereHeld() {
    ParamsResolver.Resolved resolved = ParamsResolver.resolve(context);
    // With nothing seeded, the absent id gives null, and the absent flag falls back to -1, which
    // also reads as null.
    assertNull(resolved.getAdId());
    assertNull(resolved.getLmt());

    Settings.Secure.putString(context.getContentResolver(), "advertising_id", "ad-id");
    Settings.Secure.putInt(context.getContentResolver(), "limit_ad_tracking", 1);
    resolved = ParamsResolver.resolve(context);

    assertEquals("ad-id", resolved.getAdId());
    // A stored flag of 1 is kept as it is.
    assertEquals(Integer.valueOf(1), resolved.getLmt());
  }
}
