package com.telralix.nexus.plugins.nuget.shadow;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.repository.AbstractShadowRepositoryConfigurator;

/**
 * NuGet shadow repository configurator.
 */
@Named
@Singleton
public final class NugetShadowRepositoryConfigurator
    extends AbstractShadowRepositoryConfigurator
{
}
