// Stand-in for the host program's API (not the real one): what every stored item has.
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public abstract class AbstractStorageItem
    implements StorageItem
{
  private final Repository repository;

  private final String path;

  private final RequestContext itemContext;

  protected AbstractStorageItem(final Repository repository, final ResourceStoreRequest request) {
    this.repository = repository;
    this.path = request.getRequestPath();
    this.itemContext = request.getRequestContext();
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public String getName() {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  @Override
  public RepositoryItemUid getRepositoryItemUid() {
    return new RepositoryItemUid(repository, path);
  }

  @Override
  public RequestContext getItemContext() {
    return itemContext;
  }

  @Override
  public String toString() {
    return getRepositoryItemUid().toString();
  }
}
