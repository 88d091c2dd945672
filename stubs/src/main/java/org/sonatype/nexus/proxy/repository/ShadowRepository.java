// Stand-in for the host program's API (not the real one): a repository of links into a master.
package org.sonatype.nexus.proxy.repository;

public interface ShadowRepository
    extends Repository
{
  void synchronizeWithMaster();
}
