// Stand-in for the host program's API (not the real one): no repository of that id.
package org.sonatype.nexus.proxy;

public class NoSuchRepositoryException
    extends NoSuchResourceStoreException
{
  public NoSuchRepositoryException(final String repositoryId) {
    super("Repository with ID='" + repositoryId + "' not found");
  }
}
