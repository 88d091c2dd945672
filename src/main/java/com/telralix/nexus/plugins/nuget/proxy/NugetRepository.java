/*
 * Implements NuGet storage that acts as a proxy when its configuration holds a remote URL and as
 * hosted storage otherwise, and keeps the gallery in step with its stored packages. The event-bus
 * handlers look only at .nupkg items of this repository. A store parses the package and puts its
 * attributes under the repository id, and a delete removes the gallery row by the item's LOCATION.
 * getRemoteUrl reads the current configuration on every call, so the kind follows configuration
 * changes.
 */
package com.telralix.nexus.plugins.nuget.proxy;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.nuget.NugetContentClass;
import com.telralix.nexus.plugins.nuget.NugetGallery;
import com.telralix.nexus.plugins.nuget.NugetUtils;
import com.telralix.nexus.plugins.nuget.odata.NuspecSplicer;
import com.telralix.nexus.plugins.nuget.odata.ODataUtils;

import java.io.IOException;

import javax.enterprise.inject.Typed;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.proxy.events.RepositoryItemEventDelete;
import org.sonatype.nexus.proxy.events.RepositoryItemEventStore;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.repository.AbstractRepository;
import org.sonatype.nexus.proxy.repository.DefaultRepositoryKind;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RepositoryKind;

/**
 * NuGet repository, injected under the "nuget-proxy" hint: a proxy of its remote URL when it has one, else hosted.
 * Its stored packages have gallery entries under its id.
 */
@Named(NugetRepository.ROLE_HINT)
@Typed(Repository.class)
public final class NugetRepository
    extends AbstractRepository
    implements NugetHostedRepository, NugetProxyRepository
{
  public static final String ROLE_HINT = "nuget-proxy";

  private final ContentClass contentClass;

  private final NugetGallery gallery;

  @Inject
  public NugetRepository(@Named(NugetContentClass.ID) final ContentClass contentClass, final NugetGallery gallery) {
    this.contentClass = Preconditions.checkNotNull(contentClass);
    this.gallery = Preconditions.checkNotNull(gallery);
  }

  @Override
  public ContentClass getRepositoryContentClass() {
    return contentClass;
  }

  @Override
  public RepositoryKind getRepositoryKind() {
    // The kind is decided on each call; a null remote URL means hosted.
    return new DefaultRepositoryKind(null == getRemoteUrl() ? NugetHostedRepository.class : NugetProxyRepository.class,
        null);
  }

  @Override
  public String getRemoteUrl() {
    return getCurrentConfiguration().getRemoteUrl();
  }

  @Subscribe
  public void onStore(final RepositoryItemEventStore event) throws IOException {
    // The identity check is needed because the bus delivers store events for every repository.
    if (event.getRepository() == this && NugetUtils.isNupkg(event.getItem())) {
      // consumeItem throws IllegalArgumentException for a malformed package, and that exception
      // leaves this handler; put's inserted-or-updated result is ignored.
      gallery.put(getId(), NuspecSplicer.consumeItem((StorageFileItem) event.getItem()));
    }
  }

  @Subscribe
  public void onDelete(final RepositoryItemEventDelete event) {
    if (event.getRepository() == this && NugetUtils.isNupkg(event.getItem())) {
      // The LOCATION is built the same way as in consumeItem, so it matches the row written on
      // store.
      gallery.delete(getId(), ODataUtils.toSQL(event.getItem().getRepositoryItemUid()));
    }
  }
}
