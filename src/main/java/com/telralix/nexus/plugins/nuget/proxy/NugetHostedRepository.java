package com.telralix.nexus.plugins.nuget.proxy;

import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Facet of a NuGet repository that takes uploads.
 */
public interface NugetHostedRepository
    extends Repository
{
}
