// Stand-in for the host program's API (not the real one): values carried with a request, falling back to a parent.
package org.sonatype.nexus.proxy.item;

import java.util.HashMap;

public class RequestContext
    extends HashMap<String, Object>
{
  private RequestContext parent;

  public void setParentContext(final RequestContext parent) {
    this.parent = parent;
  }

  @Override
  public Object get(final Object key) {
    return !containsKey(key) && null != parent ? parent.get(key) : super.get(key);
  }
}
