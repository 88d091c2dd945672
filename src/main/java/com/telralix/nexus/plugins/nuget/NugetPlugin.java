/*
 * Declares the plugin's identity as an eagerly created singleton by passing its group and artifact
 * ids to the base class; the "nuget" prefix also names the working directory the H2 store uses.
 */
package com.telralix.nexus.plugins.nuget;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

@Named
@EagerSingleton
public class NugetPlugin
    extends PluginIdentity
{
  @NonNls
  public static final String ID_PREFIX = "nuget";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-nuget-plugin";

  @Inject
  public NugetPlugin() throws Exception {
    super(GROUP_ID, ARTIFACT_ID);
  }
}
