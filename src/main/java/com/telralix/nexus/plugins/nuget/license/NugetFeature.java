/*
 * Defines the NuGet licensing feature as an injectable singleton named by its ID, giving the
 * licensing framework fixed ID, name, description and short-name strings.
 */
package com.telralix.nexus.plugins.nuget.license;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.AbstractFeature;

@Named(NugetFeature.ID)
@Singleton
public final class NugetFeature
  extends AbstractFeature
{
  public static final String ID = "NuGet";
  
  public static final String DESCRIPTION = "NuGet Plugin";
  
  public static final String NAME = "NuGet";
  
  public static final String SHORT_NAME = "NUGET";
  
  /**
   * Each getter returns a literal rather than its constant, so the two must be kept equal or the
   * injection name and the reported ID will differ.
   */
  public String getId()
  {
    return "NuGet";
  }
  
  public String getName()
  {
    return "NuGet";
  }
  
  public String getDescription()
  {
    return "NuGet Plugin";
  }
  
  public String getShortName()
  {
    return "NUGET";
  }
}
