/*
 * Implements an H2 aggregate that returns the highest of a column's version strings. init clears
 * the running maximum, add folds in one value, and getResult reports the maximum.
 */
package com.telralix.nexus.plugins.nuget.odata;

import java.sql.Connection;
import java.sql.Types;

import org.h2.api.AggregateFunction;
import org.sonatype.aether.util.version.GenericVersionScheme;
import org.sonatype.aether.version.InvalidVersionSpecificationException;
import org.sonatype.aether.version.Version;
import org.sonatype.aether.version.VersionScheme;

/**
 * H2 aggregate function returning the highest version, compared using Aether's generic version scheme.
 */
public final class MaxVersionFunction
    implements AggregateFunction
{

  private static final VersionScheme SCHEME = new GenericVersionScheme();

  private Version maxVersion;

  public void init(Connection conn) {
    maxVersion = null;
  }

  public int getType(int[] inputTypes) {
    return Types.VARCHAR;
  }

  public void add(Object value) {
    try {
      Version version = SCHEME.parseVersion((String) value);
      // Comparison follows the generic version scheme rather than text order, so "1.10" beats
      // "1.9".
      if (null == maxVersion || maxVersion.compareTo(version) < 0) {
        maxVersion = version;
      }
    }
    catch (InvalidVersionSpecificationException e) {
      // unparseable versions are skipped
    }
  }

  public Object getResult() {
    // If no value parsed, the aggregate yields SQL NULL.
    return null == maxVersion ? null : maxVersion.toString();
  }
}
