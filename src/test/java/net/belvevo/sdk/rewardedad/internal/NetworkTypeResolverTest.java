/*
 * Checks NetworkTypeResolver against Robolectric's shadow ConnectivityManager by putting chosen
 * transport types on the active network's capabilities. Covers which transport wins when several
 * are present and the two null outcomes: a network with only a VPN transport, and no active
 * network.
 */
package net.belvevo.sdk.rewardedad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkTypeResolverTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ConnectivityManager connectivityManager =
      context.getSystemService(ConnectivityManager.class);

  /**
   * The capabilities start empty, so only the listed transports are set, and they replace whatever
   * the active network had before.
   */
  private NetworkTypeResolver.NetworkType resolveWithTransports(int... transports) {
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    for (int transport : transports) {
      shadowOf(capabilities).addTransportType(transport);
    }
    shadowOf(connectivityManager)
        .setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    return new NetworkTypeResolver().getNetworkType(context);
  }

  @Test
  public void ethernetWinsOverWifiAndVpnAloneGivesNull() {
    assertEquals(NetworkTypeResolver.NetworkType.ETHERNET, resolveWithTransports(
        NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET));
    assertNull(resolveWithTransports(NetworkCapabilities.TRANSPORT_VPN));
  }

  @Test
  public void noActiveNetworkGivesNull() {
    // Marks the default network inactive rather than removing it.
    shadowOf(connectivityManager).setDefaultNetworkActive(false);
    assertNull(new NetworkTypeResolver().getNetworkType(context));
  }
}
