// Stand-in for the host program's API (not the real one): gives a group its members from the registry.
package org.sonatype.nexus.proxy.repository;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.sonatype.nexus.configuration.Configurator;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;

public abstract class AbstractGroupRepositoryConfigurator
    implements Configurator
{
  @Inject
  private RepositoryRegistry repositoryRegistry;

  @Override
  public void configure(final Repository repository, final Object externalConfiguration) throws Exception {
    final List<Repository> members = new ArrayList<>();
    for (String id : ((AbstractGroupRepositoryConfiguration) externalConfiguration).getMemberRepositoryIds()) {
      members.add(repositoryRegistry.getRepository(id));
    }
    ((AbstractGroupRepository) repository).setMemberRepositories(members);
  }
}
