/*
 * Provides pooled JDBC access to an H2 database named "odata" in the plugin's working directory.
 * Starting opens the pool. If another process holds the lock, it backs up and copies the files
 * before reopening; if the database is corrupt, it moves it aside and starts empty. Callers take a
 * statement from prepare and must give it back to close, which releases its connection; stopping
 * disposes the pool and unloads the driver.
 */
package com.telralix.nexus.plugins.nuget.odata;

import com.telralix.nexus.plugins.nuget.NugetPlugin;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.h2.Driver;
import org.h2.api.ErrorCode;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.util.JdbcUtils;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.util.file.DirSupport;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

/**
 * {@link ODataConnection} based upon H2 database.
 */
@Singleton
@Named("h2")
final class H2ODataConnection
    extends LifecycleSupport
    implements ODataConnection
{
  /**
   * Base H2 settings.
   */
  @VisibleForTesting
  static final String H2_DEFAULTS = ";FILE_LOCK=FS"
      + ";QUERY_CACHE_SIZE=0"
      + ";CACHE_SIZE=0"
      + ";CACHE_TYPE=SOFT_LRU"
      + ";MULTI_THREADED=1"
      + ";LOCK_TIMEOUT=60000"
      + ";MAX_MEMORY_ROWS=1000000";

  /**
   * Configurable H2 settings override, ie. "-Dnexus-nuget-h2-settings=;A=a;B=b"
   */
  @VisibleForTesting
  static final String H2_SETTINGS = "${nexus-nuget-h2-settings:-" + H2_DEFAULTS + "}";

  private static final String DATABASE_NAME = "odata";

  private final ApplicationConfiguration cfg;

  private final String settings;

  private JdbcConnectionPool pool;

  @Inject
  H2ODataConnection(final ApplicationConfiguration cfg,
                    @Named(H2_SETTINGS) final String settings)
  {
    this.cfg = cfg;
    this.settings = settings;
  }

  @Override
  protected void doStart() throws Exception {
    if (null != pool) {
      return;
    }

    File workDir = cfg.getWorkingDirectory(NugetPlugin.ID_PREFIX).getAbsoluteFile();
    DirSupport.mkdir(workDir.toPath());
    String database = workDir + File.separator + DATABASE_NAME;
    File databaseFile = new File(database + ".h2.db");

    try {
      try {
        pool = open(database, settings);
      }
      catch (SQLException e) {
        // Only an already-open error, matched by code or by message text, counts as a lock; any
        // other SQL error is rethrown to the outer handler, which treats it as corruption.
        if (   e.getErrorCode() != ErrorCode.DATABASE_ALREADY_OPEN_1
               && !Strings.nullToEmpty(e.getMessage()).contains("Database may be already in use"))
        {
          throw e;
        }

        // database is currently locked by another instance, back-up locked files and start
        log.warn("Database locked, is another instance of Nexus running? ({})", e.getMessage());

        File backup = new File(workDir, DATABASE_NAME + ".backup." + System.currentTimeMillis());

        if (databaseFile.exists()) {
          // copy database contents to separate file, otherwise files will be overwritten
          log.info("Backing up locked database to {} to limit potential corruption", backup);
          // Moving and then copying leaves "odata.backup.<millis>" as a separate snapshot, while
          // the original path gets a fresh copy to open.
          Files.move(databaseFile, backup);
          Files.copy(backup, databaseFile);
        }

        File lockFile = new File(database + ".lock.db");
        if (lockFile.exists()) {
          // The lock file is moved out of the way next to the backup, named after it with ".lock"
          // appended.
          Files.move(lockFile, new File(backup.getPath() + ".lock"));
        }

        // try opening again using a fresh copy of the database
        pool = open(database, settings);
      }
    }
    catch (SQLException e) {
      // we got here either by failing to reopen an existing odata.h2.db or the database was corrupt when initially openened
      log.warn("Database corrupt, starting with empty NuGet DB ({})", e.getMessage());
      try {
        // Reached when the first open failed for a non-lock reason or the reopen after a lock
        // failed; the data file is moved to "odata.corrupt.<millis>" and an empty database is
        // opened in its place.
        File backup = new File(workDir, DATABASE_NAME + ".corrupt." + System.currentTimeMillis());
        log.info("Moving corrupt database to {}", backup);
        Files.move(databaseFile, backup);
        // try opening again now we've removed the corrupt database file
        pool = open(database, settings);
      }
      catch (Exception ignore) {
        // If the move or the fresh open also fails, the original SQL error is reported as the
        // cause and the later error is dropped.
        throw new Exception("Problem rebooting NuGet DB", e);
      }
    }
    catch (Exception e) {
      // Non-SQL failures, such as an I/O error while backing up files, end up here and are wrapped
      // without any recovery attempt.
      throw new Exception("Problem starting NuGet DB", e);
    }
  }

  @Override
  protected void doStop() throws Exception {
    if (null != pool) {
      try {
        pool.dispose();
      }
      finally {
        pool = null;
        Driver.unload();
      }
    }
  }

  @Override
  public PreparedStatement prepare(final String sql) {
    ensureStarted();

    // The context class loader is switched to the plugin's own loader while the connection is
    // obtained and the statement prepared, and it is restored in finally on every path.
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    try {
      log.debug("Prepare: " + sql);
      // Statements beginning with upper-case "SELECT" get a read-only connection without
      // auto-commit; every other statement gets a writable connection that commits automatically.
      boolean readOnly = sql.startsWith("SELECT");
      Connection conn = null;
      try {
        conn = pool.getConnection();
        conn.setReadOnly(readOnly);
        conn.setAutoCommit(!readOnly);
        return conn.prepareStatement(sql);
      }
      catch (NullPointerException e) {
        JdbcUtils.closeSilently(conn);
        // pool has been disposed of.
        throw new IllegalStateException("ODataConnection is closed");
      }
      catch (Exception e) {
        JdbcUtils.closeSilently(conn);
        throw new IllegalArgumentException("Problem preparing SQL: " + sql, e);
      }
    }
    finally {
      Thread.currentThread().setContextClassLoader(cl);
    }
  }

  @Override
  public void close(final PreparedStatement stmt) {
    try {
      // Closing the statement's connection returns it to the pool; errors there are ignored, and
      // the statement itself is still closed afterwards.
      JdbcUtils.closeSilently(stmt.getConnection());
    }
    catch (Exception ignore) {
      // ignore
    }
    finally {
      JdbcUtils.closeSilently(stmt);
    }
  }

  /**
   * The URL is "jdbc:h2:" plus the database path plus the settings, with ';' prefixed when
   * missing, so "A=a" becomes ";A=a".
   */
  private static JdbcConnectionPool open(final String database, final String settings) throws Exception {
    JdbcConnectionPool pool = null;
    try {
      Driver.load();

      // append settings as anything that starts with ';' is treated as connection settings
      String url = "jdbc:h2:" + database + (settings.startsWith(";") ? settings : ';' + settings);

      Connection conn = null;
      try {
        // One direct connection is opened and closed first, so lock or corruption errors surface
        // as SQLExceptions before any pool exists.
        conn = DriverManager.getConnection(url, "sa", "");
      }
      finally {
        JdbcUtils.closeSilently(conn);
      }

      pool = JdbcConnectionPool.create(url, "sa", "");
      // At most eight connections are pooled, and each prepared statement holds one until close is
      // called.
      pool.setMaxConnections(8);

      return pool;
    }
    catch (Exception e) {
      if (null != pool) {
        pool.dispose();
      }
      throw e;
    }
  }
}
