// Stand-in for the host program's API (not the real one): a repository was removed from the registry.
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryRegistryEventRemove
{
  private final Repository repository;

  public RepositoryRegistryEventRemove(final Repository repository) {
    this.repository = repository;
  }

  public Repository getRepository() {
    return repository;
  }
}
