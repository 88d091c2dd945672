// Stand-in for the host program's API (not the real one): a walker processor for files only.
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;

public abstract class AbstractFileWalkerProcessor
    implements WalkerProcessor
{
  @Override
  public void processItem(final WalkerContext context, final StorageItem item) throws Exception {
    if (item instanceof StorageFileItem) {
      processFileItem(context, (StorageFileItem) item);
    }
  }

  protected abstract void processFileItem(WalkerContext context, StorageFileItem item) throws Exception;
}
