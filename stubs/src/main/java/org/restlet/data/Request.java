// Stand-in for the Restlet 1.1 API (not the real library): an HTTP request.
package org.restlet.data;

import java.util.HashMap;
import java.util.Map;

public class Request
{
  private final Reference rootRef;

  private final Reference resourceRef;

  private final ClientInfo clientInfo;

  private final Map<String, Object> attributes = new HashMap<>();

  public Request(final Reference rootRef, final Reference resourceRef, final ClientInfo clientInfo) {
    this.rootRef = rootRef;
    this.resourceRef = resourceRef;
    this.clientInfo = clientInfo;
  }

  public Reference getRootRef() {
    return rootRef;
  }

  public Reference getResourceRef() {
    return resourceRef;
  }

  /**
   * Returns the resource reference here; Restlet keeps the unrewritten original reference
   * separately.
   */
  public Reference getOriginalRef() {
    return resourceRef;
  }

  public ClientInfo getClientInfo() {
    return clientInfo;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public boolean isConfidential() {
    return resourceRef.toString().startsWith("https:");
  }
}
