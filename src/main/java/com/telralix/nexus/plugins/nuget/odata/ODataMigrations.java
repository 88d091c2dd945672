/*
 * Supplies the fixed, version-ordered list of schema steps for the OData store. Steps 3 to 6
 * remove duplicate package rows. Steps 7 and 8 then move the primary key to the repository, id and
 * version triple. Step 9 adds a unique index on repository and location.
 */
package com.telralix.nexus.plugins.nuget.odata;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Named;

/**
 * Get all schema {@link ODataMigration}s.
 */
@Named
public class ODataMigrations
{
  /**
   * Order matters here. Step 3 removes any leftover KEEP_ROWS so step 4 can create it. For each
   * REPOSITORYID, ID and VERSION, step 4 keeps only the highest _ROWID_, and step 5 deletes the
   * other rows. Only after that can step 8 add the composite primary key without hitting duplicate
   * rows.
   */
  private final List<ODataMigration> migrations = Arrays.asList(
      new InlineODataMigration(1, "CREATE TABLE LASTUPDATES (REPOSITORYID VARCHAR PRIMARY KEY, LASTUPDATED DATETIME)"),
      new InlineODataMigration(2,
          "INSERT INTO LASTUPDATES (REPOSITORYID, LASTUPDATED) select REPOSITORYID, max(LASTUPDATED) AS LASTUPDATED from PACKAGES GROUP BY REPOSITORYID"),
      new InlineODataMigration(3, "DROP TABLE IF EXISTS KEEP_ROWS"),
      new InlineODataMigration(4,
          "CREATE TEMP TABLE KEEP_ROWS (ID BIGINT NOT NULL, PRIMARY KEY(ID)) NOT PERSISTENT AS SELECT MAX(_ROWID_) FROM PACKAGES AS P GROUP BY REPOSITORYID,ID,VERSION;"),
      new InlineODataMigration(5,
          "DELETE FROM PACKAGES AS P WHERE NOT EXISTS (SELECT ID FROM KEEP_ROWS WHERE ID=P._ROWID_ LIMIT 1)"),
      new InlineODataMigration(6, "DROP TABLE KEEP_ROWS"),
      new InlineODataMigration(7, "ALTER TABLE PACKAGES DROP PRIMARY KEY"),
      new InlineODataMigration(8, "ALTER TABLE PACKAGES ADD PRIMARY KEY (REPOSITORYID,ID,VERSION)"),
      new InlineODataMigration(9,
          "CREATE UNIQUE INDEX IF NOT EXISTS BY_LOCATION ON PACKAGES(REPOSITORYID,LOCATION)"));

  /**
   * Arrays.asList is already fixed-size, and the read-only view also blocks set().
   */
  public List<ODataMigration> getMigrations() {
    return Collections.unmodifiableList(migrations);
  }
}
