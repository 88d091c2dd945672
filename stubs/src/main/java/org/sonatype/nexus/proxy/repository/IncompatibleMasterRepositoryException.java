// Stand-in for the host program's API (not the real one): a shadow's master cannot be shadowed by it.
package org.sonatype.nexus.proxy.repository;

public class IncompatibleMasterRepositoryException
    extends Exception
{
  public IncompatibleMasterRepositoryException(final String message) {
    super(message);
  }
}
