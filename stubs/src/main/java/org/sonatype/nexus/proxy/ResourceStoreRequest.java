// Stand-in for the host program's API (not the real one): a request for an item at a repository path.
package org.sonatype.nexus.proxy;

import org.sonatype.nexus.proxy.item.RequestContext;

public class ResourceStoreRequest
{
  private final String requestPath;

  private boolean requestLocalOnly;

  private final boolean requestRemoteOnly;

  private final RequestContext requestContext = new RequestContext();

  private String requestUrl;

  public ResourceStoreRequest(final String requestPath, final boolean localOnly, final boolean remoteOnly) {
    this.requestPath = requestPath;
    this.requestLocalOnly = localOnly;
    this.requestRemoteOnly = remoteOnly;
  }

  public ResourceStoreRequest(final String requestPath) {
    this(requestPath, false, false);
  }

  public String getRequestPath() {
    return requestPath;
  }

  public void setRequestLocalOnly(final boolean requestLocalOnly) {
    this.requestLocalOnly = requestLocalOnly;
  }

  public RequestContext getRequestContext() {
    return requestContext;
  }

  public void setRequestUrl(final String requestUrl) {
    this.requestUrl = requestUrl;
  }
}
