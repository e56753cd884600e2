/*
 * Reports which kind of network the device is currently using as a NetworkType, or null when it
 * cannot tell. getNetworkType asks ConnectivityManager for the active network and its capabilities
 * and passes them to the capabilities overload. The int overload maps legacy ConnectivityManager
 * type constants and is not called from getNetworkType.
 */
package net.belvevo.sdk.rewardedad.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkTypeResolver {
  protected NetworkType getActiveNetworkType(int networkType) {
    switch (networkType) {
      case ConnectivityManager.TYPE_WIFI:
        return NetworkType.WIFI;
      case ConnectivityManager.TYPE_MOBILE:
        return NetworkType.CELLULAR;
      case ConnectivityManager.TYPE_ETHERNET:
        return NetworkType.ETHERNET;
      case ConnectivityManager.TYPE_BLUETOOTH:
        return NetworkType.BLUETOOTH;
      default:
        return null;
    }
  }

  /**
   * Checks transports in a fixed order: ethernet, Wi-Fi, cellular, Bluetooth. A network reporting
   * both Wi-Fi and cellular therefore yields WIFI, and one with none of these four yields null.
   */
  protected NetworkType getActiveNetworkType(NetworkCapabilities networkCapabilities) {
    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
      return NetworkType.ETHERNET;
    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
      return NetworkType.WIFI;
    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
      return NetworkType.CELLULAR;
    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
      return NetworkType.BLUETOOTH;
    }
    return null;
  }

  public NetworkType getNetworkType(Context context) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetwork returns null when no network is active, and getNetworkCapabilities may
    // return null for a network that has gone away; both cases give null.
    Network network = connectivityManager.getActiveNetwork();
    if (network != null) {
      NetworkCapabilities networkCapabilities =
          connectivityManager.getNetworkCapabilities(network);
      if (networkCapabilities != null) {
        return getActiveNetworkType(networkCapabilities);
      }
    }
    return null;
  }

  public enum NetworkType {
    WIFI("WiFi"),
    CELLULAR("MOBILE"),
    ETHERNET("ETHERNET"),
    BLUETOOTH("BLUETOOTH");

    /**
     * Holds a fixed string per constant, which differs from the constant name for WIFI and
     * CELLULAR.
     */
    public final String apiCode;

    NetworkType(String apiCode) {
      this.apiCode = apiCode;
    }
  }
}
