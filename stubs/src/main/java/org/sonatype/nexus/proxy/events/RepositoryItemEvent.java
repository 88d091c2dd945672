// Stand-in for the host program's API (not the real one): an item of a repository changed.
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public abstract class RepositoryItemEvent
{
  private final Repository repository;

  private final StorageItem item;

  protected RepositoryItemEvent(final Repository repository, final StorageItem item) {
    this.repository = repository;
    this.item = item;
  }

  public Repository getRepository() {
    return repository;
  }

  public StorageItem getItem() {
    return item;
  }
}
