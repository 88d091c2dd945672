package com.telralix.nexus.plugins.nuget.odata;

import java.sql.PreparedStatement;

/**
 * A NuGet OData connection factory.
 */
public interface ODataConnection
{
  /**
   * Prepare the given SQL statement for execution, caller is responsible for closing the statement.
   * 
   * @param sql 
   *        the SQL string
   * @return the prepared statement
   */
  PreparedStatement prepare(String sql);

  /**
   * Close the given prepared statement if it is still open.
   * 
   * @param stmt
   *        the prepared statement
   */
  void close(PreparedStatement stmt);
}
