// Stand-in for the host program's API (not the real one): access to an item was refused.
package org.sonatype.nexus.proxy;

public class AccessDeniedException
    extends Exception
{
  public AccessDeniedException(final String message) {
    super(message);
  }
}
