/*
 * Registers a singleton content class under the name "nuget" that reports "nuget" as its id and
 * "NuGet" as its display name.
 */
package com.telralix.nexus.plugins.nuget;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.registry.AbstractIdContentClass;

@Named(NugetContentClass.ID)
@Singleton
public final class NugetContentClass
    extends AbstractIdContentClass
{
  public static final String ID = "nuget";

  public static final String NAME = "NuGet";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }
}
