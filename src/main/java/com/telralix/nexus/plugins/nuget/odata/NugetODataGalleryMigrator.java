/*
 * Brings the gallery schema up to date by applying each migration whose version exceeds the
 * highest one recorded in VERSION_HISTORY, then recording that version. The history table is
 * created if needed before every check. The current version is read again before each migration,
 * so the order of the list decides what runs.
 */
package com.telralix.nexus.plugins.nuget.odata;

import com.google.common.base.Throwables;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NugetODataGalleryMigrator
{
  private static final String CREATE_VERSION_HISTORY = "CREATE TABLE IF NOT EXISTS VERSION_HISTORY(VERSION INT PRIMARY KEY, DATE_APPLIED TIMESTAMP)";

  private static final String INSERT_VERSION_HISTORY = "INSERT INTO VERSION_HISTORY (VERSION, DATE_APPLIED) VALUES (?, NOW())";

  private static final String SELECT_LATEST_VERSION = "SELECT MAX(VERSION) FROM VERSION_HISTORY";

  private static final Logger log = LoggerFactory.getLogger(NugetODataGalleryMigrator.class);

  public void migrateAll(ODataConnection connection, List<ODataMigration> migrations) throws SQLException{
    log.info("Starting Nuget DB migration.");
    for (ODataMigration migration : migrations) {
      int databaseCurrentVersion = getCurrentVersion(connection);
      // With the database at version 2 and migrations 1, 2 and 3, only 3 runs; a migration listed
      // after a higher one that has already run is skipped as well.
      if (migration.getVersion() <= databaseCurrentVersion) {
        continue;
      }
      log.info("Starting Nuget DB migration to version {}", migration.getVersion());
      try {
        migration.migrate(connection);
      }
      catch (Exception e) {
        log.error("Error while migrating Nuget DB to version {}", migration.getVersion(), e);
        // The failure is rethrown unchecked, so the version is not recorded and the remaining
        // migrations do not run.
        Throwables.propagate(e);
      }
      // Each applied migration adds its own history row, and the highest row is what later checks
      // read.
      updateCurrentVersion(connection, migration.getVersion());
      log.info("Completed Nuget DB migration to version {}", migration.getVersion());
    }
    log.info("Completed Nuget DB migration.");
  }

  /**
   *
   * @param connection a database connection to use through the migration
   * @return the current version for the nuget db schema
   * @throws SQLException if something caused a db problem
   */
  private int getCurrentVersion(ODataConnection connection) throws SQLException {
    PreparedStatement createTable = connection.prepare(CREATE_VERSION_HISTORY);
    try {
      createTable.execute();
    }
    finally {
      connection.close(createTable);
    }

    PreparedStatement queryCurrentVersion = connection.prepare(SELECT_LATEST_VERSION);
    try {
      ResultSet resultSet = queryCurrentVersion.executeQuery();
      // On an empty table MAX returns a single NULL row, so a fresh database reports -1 and a
      // migration numbered 0 still runs.
      if (!resultSet.next()) {
        return -1;
      } else {
        int version = resultSet.getInt(1);
        if (!resultSet.wasNull()) {
          return version;
        }
        else {
          return -1;
        }
      }


    }
    finally {
      connection.close(queryCurrentVersion);
    }
  }

  private void updateCurrentVersion(ODataConnection connection, int version) throws SQLException {
    PreparedStatement update = connection.prepare(INSERT_VERSION_HISTORY);
    try {
      update.setInt(1, version);
      update.execute();
    } finally {
      connection.close(update);
    }
  }
}
