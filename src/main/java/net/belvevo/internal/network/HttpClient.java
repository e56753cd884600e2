package net.belvevo.internal.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.belvevo.exception.HttpStatusException;

public class HttpClient {
  private static final int TIMEOUT_MILLIS = 10000;

  /**
   * The range of status codes whose body is returned. Any other status throws HttpStatusException.
   */
  public enum ThroughType {
    ALL_2XX(200, 299);

    private final int min;
    private final int max;

    ThroughType(int min, int max) {
      this.min = min;
      this.max = max;
    }
  }

  /**
   * A GET whose body is read as UTF-8. A connect or read timeout throws SocketTimeoutException.
   */
  public static String get(URL url, ThroughType throughType)
      throws IOException, HttpStatusException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      // getResponseCode sends the request, so both timeouts must be set before this line.
      int code = connection.getResponseCode();
      // Bounds are inclusive: with ALL_2XX, 200 and 299 pass and 300 throws.
      if (code < throughType.min || code > throughType.max) {
        throw new HttpStatusException(code);
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          body.write(buffer, 0, n);
        }
      }
      // Decoding only after all reads keeps a UTF-8 character split across two buffers intact.
      return body.toString("UTF-8");
    } finally {
      // Runs also when the status check throws, so the connection is released either way.
      connection.disconnect();
    }
  }
}
