// Stand-in for the host program's API (not the real one): a repository serving its members' items.
package org.sonatype.nexus.proxy.repository;

import java.util.List;

public interface GroupRepository
    extends Repository
{
  List<Repository> getTransitiveMemberRepositories();
}
