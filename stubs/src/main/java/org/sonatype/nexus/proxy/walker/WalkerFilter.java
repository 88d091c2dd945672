// Stand-in for the host program's API (not the real one): which items a walk visits.
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;

public interface WalkerFilter
{
  boolean shouldProcess(WalkerContext context, StorageItem item);

  boolean shouldProcessRecursively(WalkerContext context, StorageCollectionItem coll);
}
