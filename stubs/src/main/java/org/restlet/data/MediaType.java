// Stand-in for the Restlet 1.1 API (not the real library): a media type.
package org.restlet.data;

public final class MediaType
{
  public static final MediaType TEXT_HTML = new MediaType("text/html");

  public static final MediaType TEXT_PLAIN = new MediaType("text/plain");

  public static final MediaType APPLICATION_XML = new MediaType("application/xml");

  public static final MediaType APPLICATION_OCTET_STREAM = new MediaType("application/octet-stream");

  private final String name;

  public MediaType(final String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
