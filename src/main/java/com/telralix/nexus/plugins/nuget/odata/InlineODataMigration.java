/*
 * Runs a fixed list of SQL statements in order as one schema migration. Each is prepared and
 * executed separately and closed even when execution fails, and a failing statement stops the
 * rest.
 */
package com.telralix.nexus.plugins.nuget.odata;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class InlineODataMigration extends ODataMigration
{
  List<String> statements;

  public InlineODataMigration(int version, String... statements) {
    super(version);
    this.statements = Arrays.asList(statements);
  }

  @Override
  public void migrate(ODataConnection connection) throws SQLException {
    for (String statement : statements) {
      PreparedStatement p = connection.prepare(statement);
      try {
        p.execute();
      }
      finally {
        connection.close(p);
      }
    }

  }
}
