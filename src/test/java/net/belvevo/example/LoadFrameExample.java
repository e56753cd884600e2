package net.belvevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

import net.belvevo.sdk.rewardedad.BelvevoRewardedAdException;
import net.belvevo.sdk.rewardedad.internal.FrameLoader;
import net.belvevo.sdk.rewardedad.internal.ParamsResolver;
import net.belvevo.sdk.rewardedad.internal.entity.RewardedAd;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: does a host app's part of an ad-frame load, with Robolectric as the host. It loads
 * the frame given as -Dframe from the ad server that -Dbelvevo.rewardedad.url names and prints the
 * creative markup, or the exception's class and message. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadFrameExample {
  @Test
  public void loadFrame() throws InterruptedException {
    Object result = load(System.getProperty("frame"), UUID.randomUUID());
    if (result instanceof RewardedAd.InStock) {
      System.out.println(((RewardedAd.InStock) result).creative);
    } else if (result instanceof Exception) {
      Exception e = (Exception) result;
      System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
    } else {
      System.out.println("No callback within 30 seconds.");
    }
  }

  /**
   * Loads one frame and runs the main looper until the callback comes, 30 seconds at most. Gives
   * the InStock, the BelvevoRewardedAdException, or null when no callback came.
   */
  public static Object load(String frameId, UUID sessionId) throws InterruptedException {
    Context context = RuntimeEnvironment.getApplication();
    // A host app's manifest gives it a versionName; Robolectric's default app has none.
    shadowOf(context.getPackageManager())
        .getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
    // A one-slot array lets the anonymous callback write a result that the loop below reads.
    final Object[] result = new Object[1];
    // The main looper is handed in for the callbacks; deliver() checks that calls arrive there.
    new FrameLoader(context, frameId, sessionId, ParamsResolver.resolve(context),
        Looper.getMainLooper(), new ConsoleLogger(true), new FrameLoader.Callback() {
          @Override
          public void onLoadSucceeded(Context c, RewardedAd.InStock ad) {
            deliver(result, ad);
          }

          @Override
          public void onLoadFailed(BelvevoRewardedAdException e) {
            deliver(result, e);
          }
        }).load();
    // 3000 rounds of 10 ms make the 30-second limit; the loop ends early once a result is set.
    for (int i = 0; i < 3000 && result[0] == null; i++) {
      // Runs the tasks posted to the main looper, callbacks included; the sleep gives network
      // threads time.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return result[0];
  }

  // The host app's code expects its callbacks on the main looper.
  private static void deliver(Object[] result, Object value) {
    // A call on another thread is stored as an exception, so the caller prints it instead of the
    // ad.
    result[0] = Looper.myLooper() == Looper.getMainLooper()
        ? value : new IllegalStateException("Callback off the main looper.");
  }
}
