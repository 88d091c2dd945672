// Stand-in for the host program's API (not the real one): a repository's configuration.
package org.sonatype.nexus.configuration.model;

public class CRepository
{
  private final String id;

  private final String remoteUrl;

  private final Object externalConfiguration;

  public CRepository(final String id, final String remoteUrl, final Object externalConfiguration) {
    this.id = id;
    this.remoteUrl = remoteUrl;
    this.externalConfiguration = externalConfiguration;
  }

  public String getId() {
    return id;
  }

  public String getRemoteUrl() {
    return remoteUrl;
  }

  public Object getExternalConfiguration() {
    return externalConfiguration;
  }
}
