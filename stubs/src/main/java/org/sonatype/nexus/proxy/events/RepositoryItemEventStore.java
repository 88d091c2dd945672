// Stand-in for the host program's API (not the real one): an item was stored.
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryItemEventStore
    extends RepositoryItemEvent
{
  public RepositoryItemEventStore(final Repository repository, final StorageItem item) {
    super(repository, item);
  }
}
