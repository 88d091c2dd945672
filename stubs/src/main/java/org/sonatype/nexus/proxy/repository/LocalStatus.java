// Stand-in for the host program's API (not the real one): whether a repository is in service.
package org.sonatype.nexus.proxy.repository;

public enum LocalStatus
{
  IN_SERVICE,
  OUT_OF_SERVICE;

  public boolean shouldServiceRequest() {
    return this == IN_SERVICE;
  }
}
