// Stand-in for the host program's API (not the real one): an operation the repository does not allow.
package org.sonatype.nexus.proxy;

public class IllegalOperationException
    extends Exception
{
  public IllegalOperationException(final String message) {
    super(message);
  }
}
