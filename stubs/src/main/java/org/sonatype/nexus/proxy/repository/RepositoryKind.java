// Stand-in for the host program's API (not the real one): the facets a repository offers.
package org.sonatype.nexus.proxy.repository;

public interface RepositoryKind
{
  boolean isFacetAvailable(Class<?> facet);
}
