// Stand-in for the host program's API (not the real one): a request the repository cannot serve.
package org.sonatype.nexus.proxy;

public class IllegalRequestException
    extends Exception
{
  public IllegalRequestException(final String message) {
    super(message);
  }
}
