// Stand-in for the host program's API (not the real one): a failure that carries its own HTTP status.
package org.sonatype.nexus.web;

public class ErrorStatusRuntimeException
    extends RuntimeException
{
  private final int responseCode;

  private final String reasonPhrase;

  public ErrorStatusRuntimeException(final int responseCode, final String reasonPhrase, final String message) {
    super(message);
    this.responseCode = responseCode;
    this.reasonPhrase = reasonPhrase;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getReasonPhrase() {
    return reasonPhrase;
  }
}
