/*
 * Provides one singleton documentation bundle for the NuGet plugin, with all its behaviour
 * inherited from the base support class.
 */
package com.telralix.nexus.plugins.nuget.ui;

import com.telralix.nexus.plugins.nuget.NugetPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugin.support.DocumentationBundleSupport;

/**
 * Documentation bundle of the NuGet plugin.
 */
@Named
@Singleton
public class NugetDocumentationResourceBundle
    extends DocumentationBundleSupport
{

  @Inject
  public NugetDocumentationResourceBundle(final NugetPlugin owner) {
    // The injected plugin instance is handed up so the bundle is bound to this plugin.
    super(owner);
  }

}
