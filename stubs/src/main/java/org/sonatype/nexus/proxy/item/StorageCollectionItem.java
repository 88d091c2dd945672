// Stand-in for the host program's API (not the real one): a folder of items.
package org.sonatype.nexus.proxy.item;

import java.util.List;

import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.StorageException;

public interface StorageCollectionItem
    extends StorageItem
{
  List<StorageItem> list() throws ItemNotFoundException, StorageException;
}
