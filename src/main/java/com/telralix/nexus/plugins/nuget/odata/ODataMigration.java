/*
 * Base for one numbered schema step: subclasses run their change through migrate on an
 * ODataConnection, and instances order ascending by version.
 */
package com.telralix.nexus.plugins.nuget.odata;

import java.sql.SQLException;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * Represents an individual OData schema migration.
 */
public abstract class ODataMigration
    implements Comparable<ODataMigration>
{
  private final int version;

  public ODataMigration(final int version) {
    this.version = version;
  }

  public abstract void migrate(ODataConnection conn) throws SQLException;

  @Override
  public int compareTo(final ODataMigration o) {
    return new CompareToBuilder().append(version, o.getVersion()).toComparison();
  }

  public int getVersion() {
    return version;
  }
}
