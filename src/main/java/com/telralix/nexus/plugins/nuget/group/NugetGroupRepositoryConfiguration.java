/*
 * Holds a NuGet group's external XML configuration and passes it unchanged to the base group
 * configuration class.
 */
package com.telralix.nexus.plugins.nuget.group;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.nexus.proxy.repository.AbstractGroupRepositoryConfiguration;

public final class NugetGroupRepositoryConfiguration
    extends AbstractGroupRepositoryConfiguration
{
  public NugetGroupRepositoryConfiguration(final Xpp3Dom configuration) {
    super(configuration);
  }
}
