// Stand-in for the host program's API (not the real one): a repository and a path in it.
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryItemUid
{
  private final Repository repository;

  private final String path;

  public RepositoryItemUid(final Repository repository, final String path) {
    this.repository = repository;
    this.path = path;
  }

  public Repository getRepository() {
    return repository;
  }

  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    return repository.getId() + ':' + path;
  }
}
