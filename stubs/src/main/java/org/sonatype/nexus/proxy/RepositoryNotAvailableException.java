// Stand-in for the host program's API (not the real one): the repository is out of service.
package org.sonatype.nexus.proxy;

import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryNotAvailableException
    extends Exception
{
  public RepositoryNotAvailableException(final Repository repository) {
    super("Repository " + repository.getId() + " is not available");
  }
}
