/*
 * Drives FrameLoader end to end through LoadFrameExample.load against a local HTTP server whose
 * answers each test maps by path. The server records every request URI, so tests can check query
 * parameters and the order of calls; unmapped paths stall until teardown, which gives the timeout
 * case. The ad server URL reaches the loader through the belvevo.rewardedad.url system property,
 * set before each load.
 */
package net.belvevo.sdk.rewardedad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.belvevo.example.LoadFrameExample;
import net.belvevo.sdk.rewardedad.BelvevoRewardedAdException;
import net.belvevo.sdk.rewardedad.internal.entity.RewardedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameLoaderTest {
  /** Path to status and body; any other path answers only after the test ends. */
  private final Map<String, Object[]> answers = new HashMap<>();
  /**
   * Copy-on-write because server threads append while the test thread reads.
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  /**
   * Opened in stopServer so handlers stalled on unmapped paths return and the server can stop.
   */
  private final CountDownLatch testEnded = new CountDownLatch(1);
  private HttpServer server;
  private String base;

  @Before
  public void startServer() throws IOException {
    // Port 0 lets the OS pick a free port; a backlog of 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached pool, so one stalled handler does not hold up a later request such as the no-ads
    // report.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().toString());
      Object[] answer = answers.get(exchange.getRequestURI().getPath());
      try {
        // Mapped paths wait zero seconds; unmapped ones wait up to 30 seconds or until the test
        // ends.
        testEnded.await(answer == null ? 30 : 0, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] body = answer == null ? new byte[0] : ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
      // Once released, an unmapped path gets an empty 200.
      exchange.sendResponseHeaders(answer == null ? 200 : (Integer) answer[0], body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    testEnded.countDown();
    server.stop(0);
  }

  private Object load(String path) throws InterruptedException {
    // base is read at call time, so a test that changes base sends later loads elsewhere.
    System.setProperty("belvevo.rewardedad.url", base + path);
    return LoadFrameExample.load("frame 1", UUID.randomUUID());
  }

  @Test
  public void frameInStockDeliversCreativeFromRequestWithResolvedValues() throws Exception {
    answers.put("/ad", new Object[] {200, "{\"ad\": \"<p>creative</p>\"}"});

    Object ad = load("/ad");

    assertEquals("<p>creative</p>", ((RewardedAd.InStock) ad).creative);
    String request = requests.get(0);
    // Pairs are form-encoded: the space in the frame id becomes +, [] becomes %5B%5D and the MIME
    // slash %2F; protocols appear as 2 then 3 because their set keeps insertion order, and
    // aver=1.0 is the versionName LoadFrameExample seeds.
    for (String pair : new String[] {"frameid=frame+1", "aver=1.0", "nt=MOBILE", "sver=1.0.0",
        "mimes%5B%5D=video%2Fmp4", "ps%5B%5D=2&ps%5B%5D=3", "afws%5B%5D=5"}) {
      assertTrue(request, request.contains(pair));
    }
  }

  @Test
  public void frameWithNoAdSendsReportWithSessionThenFailsWithNoAds() throws Exception {
    answers.put("/noad", new Object[] {200, "{\"noad\": \"" + base + "/report?frameid=f\"}"});
    answers.put("/report", new Object[] {200, ""});
    UUID sessionId = UUID.randomUUID();
    System.setProperty("belvevo.rewardedad.url", base + "/noad");

    Object result = LoadFrameExample.load("f", sessionId);

    assertEquals(BelvevoRewardedAdException.NoAds.class, result.getClass());
    // Index 1 is the report, since index 0 was the /noad load; sid is appended after the URL's own
    // frameid query.
    assertEquals("/report?frameid=f&sid=" + sessionId, requests.get(1));
  }

  @Test
  public void failedLoadsMapToTheirExceptions() throws Exception {
    answers.put("/400", new Object[] {400, ""});
    answers.put("/406", new Object[] {406, ""});
    answers.put("/500", new Object[] {500, ""});
    answers.put("/text", new Object[] {200, "no json"});
    answers.put("/other", new Object[] {200, "{\"ad\": 1}"});

    BelvevoRewardedAdException e = (BelvevoRewardedAdException) load("/400");
    assertEquals("Other: Invalid frame_id.", e.getClass().getSimpleName() + ": " + e.getMessage());
    e = (BelvevoRewardedAdException) load("/406");
    assertEquals("Other: Unsupported OS flavor.", e.getClass().getSimpleName() + ": " + e.getMessage());
    assertEquals(BelvevoRewardedAdException.Unknown.class, load("/500").getClass());
    assertEquals(BelvevoRewardedAdException.LoadFailed.class, load("/text").getClass());
    assertEquals(BelvevoRewardedAdException.LoadFailed.class, load("/other").getClass());
    // Binding port 0 and closing the socket yields a port with nothing listening, so the
    // connection is refused and the load maps to Offline.
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    base = "http://127.0.0.1:" + closedPort;
    assertEquals(BelvevoRewardedAdException.Offline.class, load("/").getClass());
  }

  @Test
  public void serverThatDoesNotAnswerTimesOut() throws Exception {
    // /slow is not mapped, so the server holds its answer until the test ends.
    assertEquals(BelvevoRewardedAdException.Timedout.class, load("/slow").getClass());
  }

  @Test
  public void queryRejectsMissingRequiredKeyAndWronglyTypedValue() {
    // A null put after a value leaves the required key undefined, as the message check below
    // shows.
    FrameLoader.Params params = new FrameLoader.Params()
        .put(FrameLoader.Params.Key.FRAME_ID, "frame")
        .put(FrameLoader.Params.Key.FRAME_ID, (String) null);
    IllegalStateException missing = assertThrows(IllegalStateException.class, params::buildQueryParams);
    assertEquals("Required key `frameid` is not defined.", missing.getMessage());
    // LAT does not take a String, so the wrong type is refused at put time rather than when the
    // query is built.
    assertThrows(IllegalArgumentException.class,
        () -> params.put(FrameLoader.Params.Key.LAT, "1"));
  }
}
