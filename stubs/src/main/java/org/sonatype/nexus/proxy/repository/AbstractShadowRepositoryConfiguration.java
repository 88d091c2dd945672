// Stand-in for the host program's API (not the real one): a shadow's master id from its external configuration.
package org.sonatype.nexus.proxy.repository;

import org.codehaus.plexus.util.xml.Xpp3Dom;

public abstract class AbstractShadowRepositoryConfiguration
{
  private final Xpp3Dom configuration;

  protected AbstractShadowRepositoryConfiguration(final Xpp3Dom configuration) {
    this.configuration = configuration;
  }

  public String getMasterRepositoryId() {
    return configuration.getChild("masterRepositoryId").getValue();
  }
}
