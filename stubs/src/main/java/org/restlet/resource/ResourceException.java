// Stand-in for the Restlet 1.1 API (not the real library): a failed resource call and its status.
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException
    extends Exception
{
  private final Status status;

  public ResourceException(final Status status) {
    this(status, status.getDescription());
  }

  public ResourceException(final Status status, final String description) {
    super(description);
    this.status = status;
  }

  public ResourceException(final Status status, final Throwable cause) {
    super(status.getDescription(), cause);
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }
}
