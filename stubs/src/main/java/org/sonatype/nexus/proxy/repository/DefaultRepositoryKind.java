// Stand-in for the host program's API (not the real one): a main facet and optional secondary ones.
package org.sonatype.nexus.proxy.repository;

import java.util.Collection;
import java.util.Collections;

public class DefaultRepositoryKind
    implements RepositoryKind
{
  private final Class<?> mainFacet;

  private final Collection<Class<?>> secondaryFacets;

  public DefaultRepositoryKind(final Class<?> mainFacet, final Collection<Class<?>> secondaryFacets) {
    this.mainFacet = mainFacet;
    this.secondaryFacets = null == secondaryFacets ? Collections.<Class<?>>emptyList() : secondaryFacets;
  }

  @Override
  public boolean isFacetAvailable(final Class<?> facet) {
    if (facet.isAssignableFrom(mainFacet)) {
      return true;
    }
    for (Class<?> secondary : secondaryFacets) {
      if (facet.isAssignableFrom(secondary)) {
        return true;
      }
    }
    return false;
  }
}
