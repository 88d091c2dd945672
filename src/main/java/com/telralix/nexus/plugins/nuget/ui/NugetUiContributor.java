/*
 * Provides one singleton UI contributor for the NuGet plugin, with all its behaviour inherited
 * from the base support class.
 */
package com.telralix.nexus.plugins.nuget.ui;

import com.telralix.nexus.plugins.nuget.NugetPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.ui.contribution.UiContributorSupport;

@Named
@Singleton
public class NugetUiContributor
    extends UiContributorSupport {

  @Inject
  public NugetUiContributor(final NugetPlugin owner) {
    // The bundle is bound to the injected plugin instance.
    super(owner);
  }
}
