/*
 * Rebuilds the gallery entries for one hosted NuGet repository, or for all of them, from the
 * packages actually in storage. For each repository it drops that repository's gallery entries,
 * then walks its tree from the root. NugetWalkerFilter ensures only .nupkg files reach the
 * processor. The processor reads each package's metadata and puts it in the gallery under the
 * repository id.
 */
package com.telralix.nexus.plugins.nuget.tasks;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugins.nuget.NugetGallery;
import com.telralix.nexus.plugins.nuget.odata.NuspecSplicer;
import com.telralix.nexus.plugins.nuget.proxy.NugetHostedRepository;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.walker.AbstractFileWalkerProcessor;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.scheduling.AbstractNexusRepositoriesTask;

/**
 * Rebuilds the local NuGet package feed.
 */
@Named("RebuildNugetFeedTask")
public final class RebuildNugetFeedTask
    extends AbstractNexusRepositoriesTask<Object>
{
  private final Walker walker;

  private final NugetGallery gallery;

  @Inject
  public RebuildNugetFeedTask(final Walker walker, final NugetGallery gallery) {
    this.walker = Preconditions.checkNotNull(walker);
    this.gallery = Preconditions.checkNotNull(gallery);
  }

  @Override
  protected String getRepositoryFieldId() {
    return RebuildNugetFeedTaskDescriptor.REPOSITORY_FIELD_ID;
  }

  @Override
  protected Object doRun() throws Exception {
    final String repoId = getRepositoryId();
    if (null != repoId) {
      // With a repository id, only that repository is rebuilt; without one, every repository with
      // the hosted facet is rebuilt in turn.
      rebuildPackageFeed(getRepositoryRegistry().getRepositoryWithFacet(repoId, NugetHostedRepository.class));
    }
    else {
      rebuildPackageFeed(getRepositoryRegistry().getRepositoriesWithFacet(NugetHostedRepository.class));
    }

    return null;
  }

  @Override
  protected String getAction() {
    return "Rebuilding NuGet feed";
  }

  @Override
  protected String getMessage() {
    if (getRepositoryId() != null) {
      return "Rebuilding NuGet feed for repository " + getRepositoryName();
    }
    else {
      return "Rebuilding NuGet feeds for all hosted NuGet repositories";
    }
  }

  private void rebuildPackageFeed(final List<NugetHostedRepository> hosts) throws Exception {
    for (NugetHostedRepository h : hosts) {
      rebuildPackageFeed(h);
    }
  }

  private void rebuildPackageFeed(final NugetHostedRepository host) throws Exception {
    final String hostId = host.getId();
    final AbstractFileWalkerProcessor processor = new AbstractFileWalkerProcessor()
    {
      @Override
      protected void processFileItem(final WalkerContext context, final StorageFileItem item)
          throws Exception
      {
        // Each processed package adds one record keyed by the hosting repository's id.
        gallery.put(hostId, NuspecSplicer.consumeItem(item));
      }
    };
    final ResourceStoreRequest request = new ResourceStoreRequest("/");
    final DefaultWalkerContext ctx = new DefaultWalkerContext(host, request, new NugetWalkerFilter());
    ctx.getProcessors().add(processor);
    // The drop comes right before the walk, so afterwards the gallery holds only what this walk
    // found. If the walk fails partway, only the items processed so far are present.
    gallery.drop(hostId);
    walker.walk(ctx);
  }
}
