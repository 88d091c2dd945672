// Stand-in for the host program's Aether version API (not the real one): an unparseable version.
package org.sonatype.aether.version;

public class InvalidVersionSpecificationException
    extends Exception
{
  public InvalidVersionSpecificationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
