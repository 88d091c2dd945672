// Stand-in for the host program's API (not the real one): holds the plug-in that owns a documentation bundle.
package org.sonatype.nexus.plugin.support;

import org.sonatype.nexus.plugin.PluginIdentity;

public class DocumentationBundleSupport
{
  private final PluginIdentity owner;

  public DocumentationBundleSupport(final PluginIdentity owner) {
    this.owner = owner;
  }
}
