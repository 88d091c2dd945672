/*
 * Keeps NuGet API keys in an H2 table with one row per primary principal, holding the serialized
 * principal collection and its key. The table is created when the lifecycle starts. Each public
 * method first calls ensureStarted, then prepares its statement through ODataConnection and closes
 * it in finally. Most failures are only logged and turned into null or a no-op. records() rethrows
 * instead. purgeApiKeys reads the rows first and then removes stale ones through deleteApiKey.
 */
package com.telralix.nexus.plugins.nuget.odata;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.telralix.nexus.plugins.nuget.security.NugetApiKeyRecord;
import com.telralix.nexus.plugins.nuget.security.NugetApiKeyStore;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.security.UserPrincipalsHelper;
import org.sonatype.security.usermanagement.UserNotFoundException;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

@Singleton
@Named("odata")
final class ODataNugetApiKeys
    extends LifecycleSupport
    implements NugetApiKeyStore
{
  private static final String TABLE = "PRINCIPALS";

  /**
   * ID holds the primary principal's string form and PRINCIPALS the whole collection as an OTHER,
   * serialized Java object, value.
   */
  private static final String TABLE_STATEMENT =
      "CREATE TABLE IF NOT EXISTS "+ TABLE +" (ID VARCHAR NOT NULL, PRINCIPALS OTHER NOT NULL, APIKEY VARCHAR NOT NULL, PRIMARY KEY (ID));";

  /**
   * Values bind in column order: ID, PRINCIPALS, APIKEY. MERGE on the primary key ID replaces an
   * existing row, so a new key for a principal overwrites its old one.
   */
  private static final String SET_PRINCIPALS = "MERGE INTO "+ TABLE +" VALUES (?,?,?)";

  private static final String GET_PRINCIPALS = "SELECT PRINCIPALS FROM "+ TABLE +" WHERE APIKEY=?";

  private static final String GET_APIKEY = "SELECT APIKEY FROM "+ TABLE +" WHERE ID=?";

  private static final String DELETE_PRINCIPALS = "DELETE FROM "+ TABLE +" WHERE ID=?";

  private static final String GET_ALL_PRINCIPALS = "SELECT PRINCIPALS FROM "+ TABLE;

  private static final String GET_ALL_PRINCIPALS_AND_KEYS = "SELECT PRINCIPALS, APIKEY FROM "+ TABLE;

  private final ODataConnection conn;

  private final Random random = new SecureRandom();

  private final UserPrincipalsHelper principalsHelper;

  @Inject
  ODataNugetApiKeys(final ODataConnection conn, final UserPrincipalsHelper principalsHelper) {
    this.conn = conn;
    this.principalsHelper = principalsHelper;
  }

  @Override
  protected void doStart() throws Exception {
    PreparedStatement stmt = null;
    try {
      stmt = conn.prepare(TABLE_STATEMENT);
      stmt.executeUpdate();
    }
    catch (Exception e) {
      throw new Exception("Problem preparing NuGet API-Keys", e);
    }
    finally {
      conn.close(stmt);
    }
  }

  @Override
  public char[] createApiKey(final PrincipalCollection principals) {
    ensureStarted();

    // generate new unique api key
    final String salt = new BigInteger(128, random).toString(32);
    // The key is a name-based (MD5) UUID over a prefix, the principals' string form and a random
    // 128-bit salt in base 32. Because of the salt, repeated calls for the same principals give
    // different keys.
    final byte[] code = ("~NuGet~" + principals + salt).getBytes(Charsets.UTF_8);
    final String apiKey = UUID.nameUUIDFromBytes(code).toString();

    PreparedStatement stmt = null;
    try {
      stmt = conn.prepare(SET_PRINCIPALS);
      // If there is no primary principal, toString throws, and the catch below logs it.
      stmt.setString(1, principals.getPrimaryPrincipal().toString());
      stmt.setObject(2, principals);
      stmt.setString(3, apiKey);
      stmt.executeUpdate();
    }
    catch (final Exception e) {
      // A storage failure is only logged, and the generated key is still returned even though no
      // row may hold it.
      log.warn("Problem creating NuGet API-Key", e);
    }
    finally {
      conn.close(stmt);
    }

    return apiKey.toCharArray();
  }

  @Override
  public char[] getApiKey(final PrincipalCollection principals) {
    ensureStarted();

    PreparedStatement stmt = null;
    try {
      stmt = conn.prepare(GET_APIKEY);
      stmt.setString(1, principals.getPrimaryPrincipal().toString());
      final ResultSet results = stmt.executeQuery();
      // Null means either no key exists for this principal or the lookup failed.
      if (!results.next()) {
        return null;
      }
      return results.getString(1).toCharArray();
    }
    catch (final Exception e) {
      log.warn("Problem retrieving NuGet API-Key", e);
      return null;
    }
    finally {
      conn.close(stmt);
    }
  }

  @Override
  public PrincipalCollection getPrincipals(final char[] apiKey) {
    ensureStarted();

    PreparedStatement stmt = null;
    try {
      stmt = conn.prepare(GET_PRINCIPALS);
      // Matches the stored key string exactly. Both no row and an error end in null.
      stmt.setString(1, new String(apiKey));
      final ResultSet results = stmt.executeQuery();
      if (!results.next()) {
        return null;
      }
      return (PrincipalCollection) results.getObject(1);
    }
    catch (final Exception e) {
      log.warn("Problem verifying NuGet API-Key", e);
    }
    finally {
      conn.close(stmt);
    }
    return null;
  }

  @Override
  public void deleteApiKey(final PrincipalCollection principals) {
    ensureStarted();

    PreparedStatement stmt = null;
    try {
      stmt = conn.prepare(DELETE_PRINCIPALS);
      stmt.setString(1, principals.getPrimaryPrincipal().toString());
      stmt.executeUpdate();
    }
    catch (final Exception e) {
      log.warn("Problem deleting NuGet API-Key", e);
    }
    finally {
      conn.close(stmt);
    }
  }

  /**
   * Works in two phases. First it collects principals whose user lookup throws
   * UserNotFoundException. After the query statement is closed, it deletes each one, each delete
   * using its own statement. Any other exception stops the scan, but the principals already
   * collected are still deleted.
   */
  @Override
  public void purgeApiKeys() {
    ensureStarted();

    final List<PrincipalCollection> principalsToRemove = new ArrayList<PrincipalCollection>();

    // Find principals for which there is no user
    PreparedStatement stmt = null;
    try {
      stmt = conn.prepare(GET_ALL_PRINCIPALS);
      final ResultSet results = stmt.executeQuery();
      while (results.next()) {
        final PrincipalCollection principals = (PrincipalCollection) results.getObject(1);
        try {
          principalsHelper.getUserStatus(principals);
        }
        catch (final UserNotFoundException ignore) {
          principalsToRemove.add(principals);
        }
      }
    }
    catch (final Exception e) {
      log.warn("Problem purging NuGet API-Keys", e);
    }
    finally {
      conn.close(stmt);
    }

    // remove them
    for (PrincipalCollection principals : principalsToRemove) {
      deleteApiKey(principals);
    }
  }

  @Override
  public List<NugetApiKeyRecord> records() {
    ensureStarted();

    List<NugetApiKeyRecord> records = new ArrayList<>();

    PreparedStatement stmt = null;
    try {
      stmt = conn.prepare(GET_ALL_PRINCIPALS_AND_KEYS);
      // The result set closes here, before the statement is closed in finally.
      try (ResultSet results = stmt.executeQuery()) {
        while (results.next()) {
          PrincipalCollection principals = (PrincipalCollection) results.getObject(1);
          char[] apiKey = results.getString(2).toCharArray();
          records.add(new NugetApiKeyRecord(principals, apiKey));
        }
      }
    }
    catch (Exception e) {
      log.error("Problem retrieving NuGet API-Key records", e);
      // Throwables.propagate rethrows unchecked errors as they are and wraps checked ones in
      // RuntimeException. A failure therefore never returns a partial list.
      Throwables.propagate(e);
    }
    finally {
      conn.close(stmt);
    }

    return records;
  }
}
