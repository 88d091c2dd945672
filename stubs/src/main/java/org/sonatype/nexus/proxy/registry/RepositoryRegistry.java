// Stand-in for the host program's API (not the real one): the repositories by id, registered on the event bus.
package org.sonatype.nexus.proxy.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventRemove;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.eventbus.EventBus;

@Named
@Singleton
public class RepositoryRegistry
{
  private final Map<String, Repository> repositories = new LinkedHashMap<>();

  private final EventBus eventBus;

  @Inject
  public RepositoryRegistry(final EventBus eventBus) {
    this.eventBus = eventBus;
  }

  /**
   * In this stub no event is posted when a repository is added, while Nexus announces an added
   * repository on the event bus.
   */
  public void addRepository(final Repository repository) {
    repositories.put(repository.getId(), repository);
    eventBus.register(repository);
  }

  public void removeRepository(final String id) throws NoSuchRepositoryException {
    final Repository repository = getRepository(id);
    eventBus.post(new RepositoryRegistryEventRemove(repository));
    repositories.remove(id);
    eventBus.unregister(repository);
  }

  public Repository getRepository(final String id) throws NoSuchRepositoryException {
    final Repository repository = repositories.get(id);
    if (null == repository) {
      throw new NoSuchRepositoryException(id);
    }
    return repository;
  }

  public <F> F getRepositoryWithFacet(final String id, final Class<F> facet) throws NoSuchRepositoryException {
    final Repository repository = getRepository(id);
    if (!repository.getRepositoryKind().isFacetAvailable(facet)) {
      throw new NoSuchRepositoryException(id);
    }
    return repository.adaptToFacet(facet);
  }

  public <F> List<F> getRepositoriesWithFacet(final Class<F> facet) {
    final List<F> result = new ArrayList<>();
    for (Repository repository : repositories.values()) {
      if (repository.getRepositoryKind().isFacetAvailable(facet)) {
        result.add(repository.adaptToFacet(facet));
      }
    }
    return result;
  }
}
