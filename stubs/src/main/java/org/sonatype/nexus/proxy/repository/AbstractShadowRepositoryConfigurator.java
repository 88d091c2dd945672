// Stand-in for the host program's API (not the real one): gives a shadow its master from the registry.
package org.sonatype.nexus.proxy.repository;

import javax.inject.Inject;

import org.sonatype.nexus.configuration.Configurator;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;

public abstract class AbstractShadowRepositoryConfigurator
    implements Configurator
{
  @Inject
  private RepositoryRegistry repositoryRegistry;

  @Override
  public void configure(final Repository repository, final Object externalConfiguration) throws Exception {
    final String masterId = ((AbstractShadowRepositoryConfiguration) externalConfiguration).getMasterRepositoryId();
    ((AbstractShadowRepository) repository).setMasterRepository(repositoryRegistry.getRepository(masterId));
  }
}
