/*
 * Wraps a shadow repository's external XML configuration, with no behavior added to the inherited
 * shadow configuration.
 */
package com.telralix.nexus.plugins.nuget.shadow;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.nexus.proxy.repository.AbstractShadowRepositoryConfiguration;

/**
 * NuGet {@link ShadowRepository} configuration.
 */
public final class NugetShadowRepositoryConfiguration
    extends AbstractShadowRepositoryConfiguration
{
  public NugetShadowRepositoryConfiguration(final Xpp3Dom configuration) {
    super(configuration);
  }
}
