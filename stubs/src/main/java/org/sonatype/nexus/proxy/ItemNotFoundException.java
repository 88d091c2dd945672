// Stand-in for the host program's API (not the real one): no item at the requested path.
package org.sonatype.nexus.proxy;

public class ItemNotFoundException
    extends Exception
{
  public ItemNotFoundException(final ResourceStoreRequest request) {
    super("Item not found: " + request.getRequestPath());
  }
}
