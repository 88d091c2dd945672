// Stand-in for the Restlet 1.1 API (not the real library): an HTTP response.
package org.restlet.data;

public class Response
{
  private Status status = Status.SUCCESS_OK;

  private Reference locationRef;

  public Status getStatus() {
    return status;
  }

  public void setStatus(final Status status) {
    this.status = status;
  }

  public Reference getLocationRef() {
    return locationRef;
  }

  public void setLocationRef(final Reference locationRef) {
    this.locationRef = locationRef;
  }
}
