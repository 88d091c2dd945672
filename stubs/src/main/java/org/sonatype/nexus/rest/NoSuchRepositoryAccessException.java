// Stand-in for the host program's API (not the real one): the caller may not see that repository.
package org.sonatype.nexus.rest;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;

public class NoSuchRepositoryAccessException
    extends NoSuchRepositoryException
{
  public NoSuchRepositoryAccessException(final String repositoryId) {
    super(repositoryId);
  }
}
