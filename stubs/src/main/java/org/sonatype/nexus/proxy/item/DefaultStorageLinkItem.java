// Stand-in for the host program's API (not the real one): a link kept in a repository's local storage.
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public class DefaultStorageLinkItem
    extends AbstractStorageItem
    implements StorageLinkItem
{
  private final RepositoryItemUid target;

  /**
   * canRead and canWrite are ignored, unlike the host's item.
   */
  public DefaultStorageLinkItem(final Repository repository, final ResourceStoreRequest request,
                                final boolean canRead, final boolean canWrite, final RepositoryItemUid target)
  {
    super(repository, request);
    this.target = target;
  }

  @Override
  public RepositoryItemUid getTarget() {
    return target;
  }
}
