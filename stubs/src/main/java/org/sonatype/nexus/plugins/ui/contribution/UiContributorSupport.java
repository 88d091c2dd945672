// Stand-in for the host program's API (not the real one): holds the plug-in that owns a UI contribution.
package org.sonatype.nexus.plugins.ui.contribution;

import org.sonatype.nexus.plugin.PluginIdentity;

public class UiContributorSupport
{
  private final PluginIdentity owner;

  public UiContributorSupport(final PluginIdentity owner) {
    this.owner = owner;
  }
}
