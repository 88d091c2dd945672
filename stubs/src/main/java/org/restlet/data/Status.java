// Stand-in for the Restlet 1.1 API (not the real library): an HTTP status.
package org.restlet.data;

public final class Status
{
  public static final Status SUCCESS_OK = new Status(200);

  public static final Status REDIRECTION_TEMPORARY = new Status(307);

  public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400);

  public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401);

  public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403);

  public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404);

  public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405);

  public static final Status SERVER_ERROR_INTERNAL = new Status(500);

  public static final Status SERVER_ERROR_NOT_IMPLEMENTED = new Status(501);

  public static final Status SERVER_ERROR_SERVICE_UNAVAILABLE = new Status(503);

  private final int code;

  private final String description;

  public Status(final int code) {
    this(code, null, null, null);
  }

  public Status(final int code, final String name, final String description, final String uri) {
    this.code = code;
    this.description = description;
  }

  public int getCode() {
    return code;
  }

  /**
   * Null here unless given to the constructor; Restlet falls back to a standard text for known
   * codes.
   */
  public String getDescription() {
    return description;
  }
}
