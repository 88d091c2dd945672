/*
 * Keeps a NuGet shadow of a master repository. When asked for a link to a master .nupkg item, it
 * reads the package metadata, records it in the gallery under this repository's id, and stores a
 * link item at the package's id/version request path that points back at the master item. Deleting
 * a link goes the other way: it looks up the id and version in the gallery by the item's location,
 * removes the link, then removes the gallery row. This repository's gallery entries are dropped
 * when it is removed from the registry, and before each inherited master synchronization while it
 * is servicing requests.
 */
package com.telralix.nexus.plugins.nuget.shadow;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.nuget.NugetGallery;
import com.telralix.nexus.plugins.nuget.NugetStoreRequest;
import com.telralix.nexus.plugins.nuget.NugetUtils;
import com.telralix.nexus.plugins.nuget.odata.NuspecSplicer;
import com.telralix.nexus.plugins.nuget.odata.ODataUtils;

import java.util.Map;

import javax.enterprise.inject.Typed;
import javax.inject.Inject;
import javax.inject.Named;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.nexus.configuration.Configurator;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.configuration.model.CRepositoryExternalConfigurationHolderFactory;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventRemove;
import org.sonatype.nexus.proxy.item.DefaultStorageLinkItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.StorageLinkItem;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.repository.AbstractShadowRepository;
import org.sonatype.nexus.proxy.repository.DefaultRepositoryKind;
import org.sonatype.nexus.proxy.repository.IncompatibleMasterRepositoryException;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RepositoryKind;
import org.sonatype.nexus.proxy.repository.ShadowRepository;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;

/**
 * NuGet {@link ShadowRepository} implementation.
 */
@Named(NugetShadowRepository.ROLE_HINT)
@Typed(ShadowRepository.class)
public final class NugetShadowRepository
    extends AbstractShadowRepository
    implements ShadowRepository
{
  public static final String ROLE_HINT = "nuget-shadow";

  private final ContentClass contentClass;

  private final NugetShadowRepositoryConfigurator configurator;

  private final NugetGallery gallery;

  private final RepositoryKind repositoryKind = new DefaultRepositoryKind(ShadowRepository.class, null);

  /**
   * Null until setMasterRepository runs; it is returned by getMasterRepositoryContentClass.
   */
  private ContentClass masterContentClass;

  @Inject
  public NugetShadowRepository(final @Named("nuget") ContentClass contentClass,
                               final NugetShadowRepositoryConfigurator configurator,
                               final NugetGallery gallery)
  {
    this.contentClass = Preconditions.checkNotNull(contentClass);
    this.configurator = Preconditions.checkNotNull(configurator);
    this.gallery = Preconditions.checkNotNull(gallery);
  }

  public ContentClass getRepositoryContentClass() {
    return contentClass;
  }

  @Override
  protected Configurator getConfigurator() {
    return configurator;
  }

  public RepositoryKind getRepositoryKind() {
    return repositoryKind;
  }

  @Override
  protected CRepositoryExternalConfigurationHolderFactory<?> getExternalConfigurationHolderFactory() {
    return new CRepositoryExternalConfigurationHolderFactory<NugetShadowRepositoryConfiguration>()
    {
      public NugetShadowRepositoryConfiguration createExternalConfigurationHolder(final CRepository config) {
        // The CRepository's external configuration is cast to Xpp3Dom, so any other type fails
        // here with a ClassCastException.
        return new NugetShadowRepositoryConfiguration((Xpp3Dom) config.getExternalConfiguration());
      }
    };
  }

  @Override
  public void setMasterRepository(final Repository masterRepository)
      throws IncompatibleMasterRepositoryException
  {
    // This is assigned before the superclass call, so the field holds the new master's content
    // class even if that call throws IncompatibleMasterRepositoryException.
    this.masterContentClass = masterRepository.getRepositoryContentClass();
    super.setMasterRepository(masterRepository);
  }

  public ContentClass getMasterRepositoryContentClass() {
    return masterContentClass;
  }

  @Override
  protected StorageLinkItem createLink(final StorageItem item)
      throws UnsupportedStorageOperationException, IllegalOperationException, StorageException
  {
    // Stays null for items that are not .nupkg and after any exception, so callers get null in
    // both cases.
    DefaultStorageLinkItem link = null;
    if (NugetUtils.isNupkg(item)) {
      try {
        // The returned map's "ID" and "VERSION" entries become the coordinates of the link request
        // below.
        final Map<String, String> data = NuspecSplicer.consumeItem((StorageFileItem) item);
        // The gallery is written before the link is stored; if storeItem throws, the catch only
        // nulls the link and this entry remains.
        gallery.put(getId(), data);

        final ResourceStoreRequest request = new NugetStoreRequest(data.get("ID"), data.get("VERSION"), false, false);
        // Chains the master item's context under the new request so its values can be looked up
        // through the link request.
        request.getRequestContext().setParentContext(item.getItemContext());

        // The link's target is the master item's uid, so the link resolves to the package stored
        // in the master.
        link = new DefaultStorageLinkItem(this, request, true, true, item.getRepositoryItemUid());
        storeItem(false, link);
      }
      catch (Exception e) {
        // failure to extract metadata should not stop the deploy operation
        log.warn("Unable to build NuGet metadata for: " + item, e);
        link = null;
      }
    }
    return link;
  }

  @Override
  protected void deleteLink(final StorageItem item)
      throws UnsupportedStorageOperationException, IllegalOperationException, ItemNotFoundException, StorageException
  {
    if (NugetUtils.isNupkg(item)) {
      // The same location key is used for the lookup and for the later gallery delete, so both
      // address the same record.
      final String location = ODataUtils.toSQL(item.getRepositoryItemUid());
      // Null means the gallery has no record for this location; then neither the link nor any row
      // is touched. coords[0] is the id and coords[1] is the version, matching the order used in
      // createLink.
      final String[] coords = gallery.identify(location);
      if (null != coords) {
        final ResourceStoreRequest request = new NugetStoreRequest(coords[0], coords[1], false, false);
        request.getRequestContext().setParentContext(item.getItemContext());

        try {
          deleteItem(false, request);
        }
        catch (ItemNotFoundException e) {
          // harmless
        }

        // This still runs when the link was already gone, because ItemNotFoundException is caught
        // above.
        gallery.delete(getId(), location);
      }
    }
  }

  @AllowConcurrentEvents
  @Subscribe
  public void onEvent(final RepositoryRegistryEventRemove event) {
    // The event bus delivers removal events for every repository, so only this instance's own
    // removal drops its entries.
    if (event.getRepository() == this) {
      gallery.drop(getId());
    }
  }

  @Override
  public void synchronizeWithMaster() {
    // If the repository is not servicing requests, its existing gallery entries are kept, but the
    // inherited synchronization still runs.
    if (getLocalStatus().shouldServiceRequest()) {
      gallery.drop(getId());
    }
    super.synchronizeWithMaster();
  }
}
