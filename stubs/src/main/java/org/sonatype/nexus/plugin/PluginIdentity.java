// Stand-in for the host program's API (not the real one): the coordinates a plug-in is known by.
package org.sonatype.nexus.plugin;

public class PluginIdentity
{
  private final String coordinates;

  public PluginIdentity(final String groupId, final String artifactId) throws Exception {
    this.coordinates = groupId + ':' + artifactId;
  }
}
