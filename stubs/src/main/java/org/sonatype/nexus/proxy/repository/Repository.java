// Stand-in for the host program's API (not the real one): a repository with a local storage.
package org.sonatype.nexus.proxy.repository;

import java.io.InputStream;
import java.util.Map;

import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.access.AccessManager;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.registry.ContentClass;

public interface Repository
{
  String getId();

  String getName();

  ContentClass getRepositoryContentClass();

  RepositoryKind getRepositoryKind();

  <F> F adaptToFacet(Class<F> facet);

  LocalStatus getLocalStatus();

  AccessManager getAccessManager();

  void configure(CRepository config) throws Exception;

  StorageItem retrieveItem(ResourceStoreRequest request) throws ItemNotFoundException, StorageException;

  void storeItem(ResourceStoreRequest request, InputStream input, Map<String, String> attributes)
      throws StorageException;

  void storeItem(boolean fromTask, StorageItem item) throws StorageException;

  void deleteItem(boolean fromTask, ResourceStoreRequest request) throws ItemNotFoundException, StorageException;
}
