// Stand-in for the host program's API (not the real one): no store of that id.
package org.sonatype.nexus.proxy;

public class NoSuchResourceStoreException
    extends Exception
{
  public NoSuchResourceStoreException(final String message) {
    super(message);
  }
}
