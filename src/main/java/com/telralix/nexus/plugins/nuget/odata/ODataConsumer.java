package com.telralix.nexus.plugins.nuget.odata;

import java.util.Map;

/**
 * Consumer of NuGet metadata.
 */
public interface ODataConsumer
{
  /**
   * Consume the fields representing a set of package metadata.
   * 
   * @param fields
   *        the package fields
   */
  void consume(Map<String, String> fields);
}
