// Stand-in for the host program's API (not the real one): a folder in a repository's local storage.
package org.sonatype.nexus.proxy.item;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.repository.Repository;

public class DefaultStorageCollectionItem
    extends AbstractStorageItem
    implements StorageCollectionItem
{
  private final Repository repository;

  private final File folder;

  public DefaultStorageCollectionItem(final Repository repository, final ResourceStoreRequest request, final File folder) {
    super(repository, request);
    this.repository = repository;
    this.folder = folder;
  }

  @Override
  public List<StorageItem> list() throws ItemNotFoundException, StorageException {
    final String path = getPath().endsWith("/") ? getPath() : getPath() + '/';
    final List<StorageItem> items = new ArrayList<>();
    for (String name : folder.list()) {
      items.add(repository.retrieveItem(new ResourceStoreRequest(path + name)));
    }
    return items;
  }
}
