// Stand-in for the host program's API (not the real one): decides whether a request may act on a repository.
package org.sonatype.nexus.proxy.access;

import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public interface AccessManager
{
  void decide(Repository repository, ResourceStoreRequest request, Action action) throws AccessDeniedException;
}
