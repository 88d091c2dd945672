// Stand-in for the host program's API (not the real one): what a walk does with each item.
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.proxy.item.StorageItem;

public interface WalkerProcessor
{
  void processItem(WalkerContext context, StorageItem item) throws Exception;
}
