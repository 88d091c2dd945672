// Stand-in for the host program's API (not the real one): an item in a repository.
package org.sonatype.nexus.proxy.item;

public interface StorageItem
{
  String getPath();

  String getName();

  RepositoryItemUid getRepositoryItemUid();

  RequestContext getItemContext();
}
