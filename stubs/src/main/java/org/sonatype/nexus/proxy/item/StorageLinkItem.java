// Stand-in for the host program's API (not the real one): an item pointing at another repository's item.
package org.sonatype.nexus.proxy.item;

public interface StorageLinkItem
    extends StorageItem
{
  RepositoryItemUid getTarget();
}
