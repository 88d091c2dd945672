// Stand-in for the host program's API (not the real one): walks a repository's storage depth first.
package org.sonatype.nexus.proxy.walker;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;

@Named
@Singleton
public class Walker
{
  public void walk(final WalkerContext context) throws Exception {
    walk(context, context.getRepository().retrieveItem(context.getResourceStoreRequest()));
  }

  private void walk(final WalkerContext context, final StorageItem item) throws Exception {
    final WalkerFilter filter = context.getFilter();
    // Here only items that are not collections reach the processors, while the Nexus walker hands
    // collections to processItem as well.
    if (item instanceof StorageCollectionItem) {
      final StorageCollectionItem coll = (StorageCollectionItem) item;
      if (item.getPath().equals(context.getResourceStoreRequest().getRequestPath())
          || null == filter || filter.shouldProcessRecursively(context, coll)) {
        for (StorageItem child : coll.list()) {
          walk(context, child);
        }
      }
    }
    else if (null == filter || filter.shouldProcess(context, item)) {
      for (WalkerProcessor processor : context.getProcessors()) {
        processor.processItem(context, item);
      }
    }
  }
}
