// Stand-in for the host program's API (not the real one): applies a repository's external configuration.
package org.sonatype.nexus.configuration;

import org.sonatype.nexus.proxy.repository.Repository;

public interface Configurator
{
  void configure(Repository repository, Object externalConfiguration) throws Exception;
}
