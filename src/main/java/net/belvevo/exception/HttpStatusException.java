package net.belvevo.exception;

import java.util.Locale;

/**
 * Thrown when an HTTP response carries a status code that the request does not let through.
 */
public class HttpStatusException extends Exception {
  public final int code;

  public HttpStatusException(int code) {
    // Locale.ROOT keeps the digits ASCII whatever the device locale.
    super(String.format(Locale.ROOT, "HTTP status %d.", code));
    this.code = code;
  }
}
