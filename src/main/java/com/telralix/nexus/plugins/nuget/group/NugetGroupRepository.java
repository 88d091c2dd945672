/*
 * Defines the NuGet group repository, which is bound by the hint "nuget-group" and exposed only as
 * a GroupRepository. It is injected with the "nuget" content class and its configurator. It builds
 * its typed configuration holder from the raw XML configuration of each repository entry.
 */
package com.telralix.nexus.plugins.nuget.group;

import com.telralix.nexus.plugins.nuget.NugetContentClass;

import com.google.common.base.Preconditions;

import javax.enterprise.inject.Typed;
import javax.inject.Inject;
import javax.inject.Named;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.sonatype.nexus.configuration.Configurator;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.configuration.model.CRepositoryExternalConfigurationHolderFactory;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.repository.AbstractGroupRepository;
import org.sonatype.nexus.proxy.repository.DefaultRepositoryKind;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.RepositoryKind;

@Named(NugetGroupRepository.ROLE_HINT)
@Typed(GroupRepository.class)
public final class NugetGroupRepository
    extends AbstractGroupRepository
    implements GroupRepository
{
  public static final String ROLE_HINT = "nuget-group";

  private final ContentClass contentClass;

  private final NugetGroupRepositoryConfigurator configurator;

  /**
   * The kind has GroupRepository as its main facet and passes no further facets.
   */
  private final RepositoryKind repositoryKind = new DefaultRepositoryKind(GroupRepository.class, null);

  @Inject
  public NugetGroupRepository(@Named(NugetContentClass.ID) final ContentClass contentClass,
                              final NugetGroupRepositoryConfigurator configurator)
  {
    // Both dependencies are mandatory; a null one makes construction fail with a
    // NullPointerException here.
    this.contentClass = Preconditions.checkNotNull(contentClass);
    this.configurator = Preconditions.checkNotNull(configurator);
  }

  @Override
  public ContentClass getRepositoryContentClass() {
    return contentClass;
  }

  @Override
  protected Configurator getConfigurator() {
    return configurator;
  }

  @Override
  public RepositoryKind getRepositoryKind() {
    return repositoryKind;
  }

  @Override
  protected CRepositoryExternalConfigurationHolderFactory<?> getExternalConfigurationHolderFactory() {
    // Each call returns a new factory, which casts the entry's external configuration to an
    // Xpp3Dom tree and wraps it, so a configuration of any other type fails with a
    // ClassCastException.
    return new CRepositoryExternalConfigurationHolderFactory<NugetGroupRepositoryConfiguration>() {
      @Override
      public NugetGroupRepositoryConfiguration createExternalConfigurationHolder(final CRepository config) {
        return new NugetGroupRepositoryConfiguration((Xpp3Dom) config.getExternalConfiguration());
      }
    };
  }
}
