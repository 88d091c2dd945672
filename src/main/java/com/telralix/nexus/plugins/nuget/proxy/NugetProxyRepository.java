package com.telralix.nexus.plugins.nuget.proxy;

import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Facet of a NuGet repository that caches a remote NuGet feed.
 */
public interface NugetProxyRepository
    extends Repository
{
  /**
   * @return the remote feed's URL, ending with '/'
   */
  String getRemoteUrl();
}
