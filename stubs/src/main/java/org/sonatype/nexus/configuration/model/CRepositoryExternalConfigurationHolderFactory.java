// Stand-in for the host program's API (not the real one): wraps a repository's external configuration.
package org.sonatype.nexus.configuration.model;

public interface CRepositoryExternalConfigurationHolderFactory<T>
{
  T createExternalConfigurationHolder(CRepository config);
}
