/*
 * Scheduled task that streams remote package feeds into the gallery, for one NuGet proxy
 * repository or for all of them. Fetching happens only when the system property named after this
 * class plus ".enabled" is true. doRun parses the task parameters into fields that
 * cachePackageFeed then reads. For each proxy it builds an OData query ordered by LastUpdated,
 * optionally limited to the latest versions and to records changed since the gallery's stored
 * timestamp. hasOldVersions is the one field carried from one doRun to the next on the same
 * object.
 */
package com.telralix.nexus.plugins.nuget.tasks;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugins.nuget.NugetGallery;
import com.telralix.nexus.plugins.nuget.feed.NugetFeedFetcher;
import com.telralix.nexus.plugins.nuget.odata.ODataConsumer;
import com.telralix.nexus.plugins.nuget.odata.ODataUtils;
import com.telralix.nexus.plugins.nuget.proxy.NugetProxyRepository;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.scheduling.AbstractNexusRepositoriesTask;
import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.nexus.util.SystemPropertiesHelper;

/**
 * Downloads NuGet package feed(s).
 */
@Named("DownloadNugetFeedTask")
public final class DownloadNugetFeedTask
    extends AbstractNexusRepositoriesTask<Object>
{
  /**
   * Read once when the class loads and defaults to false, so without the property no feed is ever
   * fetched.
   */
  private static final boolean ENABLED =
      SystemPropertiesHelper.getBoolean(DownloadNugetFeedTask.class.getName() + ".enabled", false);

  private final NugetGallery gallery;

  private final NexusScheduler scheduler;

  private final NugetFeedFetcher fetcher;

  private boolean allVersions;

  private boolean clearCache;

  private boolean hasOldVersions;

  private boolean getOldVersions;

  private int retries;

  @Inject
  public DownloadNugetFeedTask(final @Named("odata") NugetGallery gallery, //
                               final NexusScheduler scheduler, //
                               final NugetFeedFetcher fetcher)
  {
    this.gallery = Preconditions.checkNotNull(gallery);
    this.scheduler = Preconditions.checkNotNull(scheduler);
    this.fetcher = Preconditions.checkNotNull(fetcher);
  }

  @Override
  protected String getRepositoryFieldId() {
    return DownloadNugetFeedTaskDescriptor.REPOSITORY_FIELD_ID;
  }

  @Override
  protected Object doRun() throws Exception {
    allVersions = Boolean.parseBoolean(getParameter(DownloadNugetFeedTaskDescriptor.ALL_VERSIONS_FIELD_ID));
    clearCache = Boolean.parseBoolean(getParameter(DownloadNugetFeedTaskDescriptor.CLEAR_CACHE_FIELD_ID));

    final String retriesParameter = getParameter(DownloadNugetFeedTaskDescriptor.RETRIES_FIELD_ID);
    // A missing or non-numeric value falls back to 3, and the result is clamped to at least 1. For
    // example, "0" or "-2" becomes 1.
    retries = 3;
    if (retriesParameter != null) {
      try {
        retries = Integer.parseInt(retriesParameter);
      }
      catch (final NumberFormatException e) {
        retries = 3;
      }
    }
    retries = Math.max(retries, 1);

    // fetch older versions only on the first run after all versions were requested
    getOldVersions = allVersions && !hasOldVersions;
    // Cleared before fetching, so if a fetch throws, the next run with allVersions set fetches the
    // old versions again.
    hasOldVersions = false;

    final String repoId = getRepositoryId();

    if (ENABLED) {
      if (null != repoId) {
        cachePackageFeed(getRepositoryRegistry().getRepositoryWithFacet(repoId, NugetProxyRepository.class));
      }
      else {
        cachePackageFeed(getRepositoryRegistry().getRepositoriesWithFacet(NugetProxyRepository.class));
      }
    }

    // remember that older versions have been fetched
    hasOldVersions = allVersions;

    // This runs even when fetching is disabled. The parameter is rewritten and the schedule
    // updated so the stored task keeps clearCache off.
    if (clearCache) { // one-shot operation, so turn it off
      addParameter(DownloadNugetFeedTaskDescriptor.CLEAR_CACHE_FIELD_ID, "false");
      scheduler.updateSchedule(scheduler.getTaskById(getId()));
    }

    return null;
  }

  @Override
  protected String getAction() {
    return "Downloading NuGet feed";
  }

  @Override
  protected String getMessage() {
    if (getRepositoryId() != null) {
      return "Downloading NuGet feed for repository " + getRepositoryName();
    }
    else {
      return "Downloading NuGet feeds for all remote NuGet repositories";
    }
  }

  private void cachePackageFeed(final List<NugetProxyRepository> proxies)
      throws Exception
  {
    for (NugetProxyRepository p : proxies) {
      cachePackageFeed(p);
    }
  }

  private void cachePackageFeed(final NugetProxyRepository proxy)
      throws Exception
  {
    final StringBuilder filter = new StringBuilder();

    if (!allVersions) {
      filter.append("&$filter=IsLatestVersion");
    }

    final String proxyId = proxy.getId();
    if (clearCache) {
      gallery.drop(proxyId);
    }
    else if (!getOldVersions) {
      // Zero means no timestamp is stored, and then no date clause is added. With allVersions
      // false and a stored time, the filter becomes
      // "&$filter=IsLatestVersion%20and%20LastUpdated%20ge%20datetime'…'". Because the comparison
      // is "ge", records at exactly the stored time are fetched again.
      final long latestUpdate = gallery.latestUpdate(proxyId);
      if (latestUpdate != 0) {
        filter.append(filter.length() == 0 ? "&$filter=" : "%20and%20");
        filter.append("LastUpdated%20ge%20datetime'");
        filter.append(ODataUtils.datetime(latestUpdate));
        filter.append('\'');
      }
    }

    // With an empty filter the query is just "Packages?$orderby=LastUpdated".
    final String query = "Packages?$orderby=LastUpdated" + filter;

    // stream package feed, adding each record to the shared gallery
    fetcher.cachePackageFeed(proxy, query, retries, true, new ODataConsumer()
    {
      public void consume(final Map<String, String> data) {
        gallery.put(proxyId, data);
        // Records arrive in LastUpdated order, so the stored timestamp follows the newest record
        // seen. checkInterruption runs after each record is stored, which lets a cancel stop the
        // stream between records.
        gallery.setLatestUpdate(proxyId, ODataUtils.datetime(data.get("LASTUPDATED")));
        checkInterruption();
      }
    });
  }
}
