/*
 * Keeps NuGet package rows in the PACKAGES table, one per repository id, package id and version,
 * and renders them as OData Atom XML. put and delete recompute ISLATESTVERSION for the whole
 * package id after each change, using the MAX_VERSION aggregate registered at start. count, feed,
 * entry and locate restrict rows to the given repository names and translate $filter and $orderby
 * through the OData expression parser into SQL over the alias P. Each public method calls
 * ensureStarted before touching the database; doStart creates the table, then the aggregate, then
 * runs the migrations. All SQL goes through select and update, which bind positional values and
 * release the statement.
 */
package com.telralix.nexus.plugins.nuget.odata;

import com.google.common.collect.Iterables;
import com.telralix.nexus.plugins.nuget.NugetGallery;
import com.telralix.nexus.plugins.nuget.NugetStoreRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.odata4j.expression.ExpressionParser;
import org.odata4j.expression.OrderByExpression;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

/**
 * {@link NugetGallery} kept in the PACKAGES table of the OData database.
 */
@Singleton
@Named("odata")
final class ODataNugetGallery
    extends LifecycleSupport
    implements NugetGallery
{
  /**
   * The OData properties of a package: name (upper-cased, its PACKAGES column), column type and EDM type.
   */
  private static final String[][] PROPERTIES = {
      {"Id", "VARCHAR_IGNORECASE NOT NULL", null},
      {"Version", "VARCHAR NOT NULL", null},
      {"Title", "VARCHAR", null},
      {"Authors", "VARCHAR", null},
      {"Description", "VARCHAR", null},
      {"Summary", "VARCHAR", null},
      {"ReleaseNotes", "VARCHAR", null},
      {"Copyright", "VARCHAR", null},
      {"Language", "VARCHAR", null},
      {"Tags", "VARCHAR", null},
      {"LicenseUrl", "VARCHAR", null},
      {"ProjectUrl", "VARCHAR", null},
      {"IconUrl", "VARCHAR", null},
      {"RequireLicenseAcceptance", "BOOLEAN", "Edm.Boolean"},
      {"Dependencies", "VARCHAR", null},
      {"PackageSize", "BIGINT", "Edm.Int64"},
      {"PackageHash", "VARCHAR", null},
      {"PackageHashAlgorithm", "VARCHAR", null},
      {"DownloadCount", "INT", "Edm.Int32"},
      {"Created", "TIMESTAMP", "Edm.DateTime"},
      {"Published", "TIMESTAMP", "Edm.DateTime"},
      {"LastUpdated", "TIMESTAMP", "Edm.DateTime"},
      {"IsLatestVersion", "BOOLEAN", "Edm.Boolean"}};

  /**
   * The first primary key is the location; migrations 7 and 8 replace it by repository, id and version.
   */
  private static final String CREATE_PACKAGES = "CREATE TABLE IF NOT EXISTS PACKAGES (REPOSITORYID VARCHAR NOT NULL, "
      + "LOCATION VARCHAR NOT NULL, " + columnDefinitions() + "PRIMARY KEY (REPOSITORYID, LOCATION))";

  /**
   * Registers MaxVersionFunction, by its class name, as the SQL aggregate used by UPDATE_LATEST.
   */
  private static final String CREATE_MAX_VERSION =
      "CREATE AGGREGATE IF NOT EXISTS MAX_VERSION FOR \"" + MaxVersionFunction.class.getName() + "\"";

  /**
   * Flags true every row of that repository and id whose VERSION equals the aggregate's result,
   * and false all others. The parameters are repositoryId and id, twice. ID ignores case, so "Foo"
   * and "foo" share one latest flag.
   */
  private static final String UPDATE_LATEST = "UPDATE PACKAGES SET ISLATESTVERSION = (VERSION = "
      + "(SELECT MAX_VERSION(VERSION) FROM PACKAGES WHERE REPOSITORYID=? AND ID=?)) WHERE REPOSITORYID=? AND ID=?";

  /**
   * The feed root declares these namespaces once; a standalone entry carries them itself.
   */
  private static final String NAMESPACES = " xmlns=\"http://www.w3.org/2005/Atom\""
      + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
      + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"";

  private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";

  /**
   * find() accepts the key anywhere in the service path, and the values cannot contain a quote;
   * for example, "Packages(Id='Foo',Version='1.0')" gives Foo and 1.0.
   */
  private static final Pattern ENTRY_PATH = Pattern.compile("Packages\\(Id='([^']*)',Version='([^']*)'\\)");

  private final ODataConnection conn;

  private final ODataMigrations migrations;

  @Inject
  ODataNugetGallery(final ODataConnection conn, final ODataMigrations migrations) {
    this.conn = conn;
    this.migrations = migrations;
  }

  /**
   * PROPERTIES is declared before CREATE_PACKAGES, so it is already initialized when this static
   * call runs. Each part ends in ", ", for example "ID VARCHAR_IGNORECASE NOT NULL, ", so the key
   * clause can follow directly.
   */
  private static String columnDefinitions() {
    final StringBuilder columns = new StringBuilder();
    for (String[] property : PROPERTIES) {
      columns.append(property[0].toUpperCase()).append(' ').append(property[1]).append(", ");
    }
    return columns.toString();
  }

  @Override
  protected void doStart() throws Exception {
    update(CREATE_PACKAGES);
    update(CREATE_MAX_VERSION);
    // The migrations run last because they alter the table created above.
    new NugetODataGalleryMigrator().migrateAll(conn, migrations.getMigrations());
  }

  @Override
  public boolean put(final String repositoryId, final Map<String, String> attributes) {
    ensureStarted();
    final List<String> columns = new ArrayList<>();
    final List<Object> values = new ArrayList<>();
    // Only attributes present under their upper-case column names are written. Absent ones keep
    // their stored value on update and are null on insert, and unknown keys are ignored.
    for (String[] property : PROPERTIES) {
      final String column = property[0].toUpperCase();
      if (attributes.containsKey(column)) {
        columns.add(column);
        final String value = attributes.get(column);
        // TIMESTAMP columns receive parsed OData text, such as "2013-05-01T12:30:00.000", as a
        // Timestamp; null passes through unchanged.
        values.add("TIMESTAMP".equals(property[1]) && null != value ? new Timestamp(ODataUtils.datetime(value)) : value);
      }
    }
    // LOCATION is always written, even when the attributes hold none.
    columns.add("LOCATION");
    values.add(attributes.get("LOCATION"));
    final String id = attributes.get("ID");

    final List<Object> updateValues = new ArrayList<>(values);
    Collections.addAll(updateValues, repositoryId, id, attributes.get("VERSION"));
    // The update is tried first, and zero affected rows means no row exists yet for that
    // repository, id and version. For example, columns ID, VERSION and LOCATION give "ID=?,
    // VERSION=?, LOCATION=?".
    final boolean added = 0 == update("UPDATE PACKAGES SET " + String.join("=?, ", columns)
        + "=? WHERE REPOSITORYID=? AND ID=? AND VERSION=?", updateValues.toArray());
    if (added) {
      // repositoryId is prepended so that the values line up with the column list of the INSERT.
      values.add(0, repositoryId);
      update("INSERT INTO PACKAGES (REPOSITORYID, " + String.join(", ", columns) + ") VALUES ("
          + String.join(", ", Collections.nCopies(values.size(), "?")) + ")", values.toArray());
    }
    // The latest flag is recomputed after both an update and an insert.
    update(UPDATE_LATEST, repositoryId, id, repositoryId, id);
    return added;
  }

  @Override
  public boolean delete(final String repositoryId, final String path) {
    ensureStarted();
    // The id is read before the delete so that the latest flag can be recomputed for it
    // afterwards.
    final List<Map<String, Object>> rows =
        select("SELECT ID FROM PACKAGES WHERE REPOSITORYID=? AND LOCATION=?", repositoryId, path);
    if (rows.isEmpty()) {
      return false;
    }
    update("DELETE FROM PACKAGES WHERE REPOSITORYID=? AND LOCATION=?", repositoryId, path);
    final Object id = rows.get(0).get("ID");
    update(UPDATE_LATEST, repositoryId, id, repositoryId, id);
    return true;
  }

  @Override
  public String[] identify(final String path) {
    ensureStarted();
    // The lookup is not limited to a repository; only the first matching row is used, and null is
    // returned when there is none.
    final List<Map<String, Object>> rows = select("SELECT ID, VERSION FROM PACKAGES WHERE LOCATION=?", path);
    return rows.isEmpty() ? null
        : new String[]{(String) rows.get(0).get("ID"), (String) rows.get(0).get("VERSION")};
  }

  @Override
  public int drop(final String repositoryId) {
    ensureStarted();
    // The timestamp is removed too, so latestUpdate returns 0 afterwards; the result counts only
    // PACKAGES rows.
    update("DELETE FROM LASTUPDATES WHERE REPOSITORYID=?", repositoryId);
    return update("DELETE FROM PACKAGES WHERE REPOSITORYID=?", repositoryId);
  }

  @Override
  public long latestUpdate(final String repositoryId) {
    ensureStarted();
    final List<Map<String, Object>> rows =
        select("SELECT LASTUPDATED FROM LASTUPDATES WHERE REPOSITORYID=?", repositoryId);
    // Returns 0 both for a repository without a row and for a stored null.
    return rows.isEmpty() || null == rows.get(0).get("LASTUPDATED") ? 0
        : ((Timestamp) rows.get(0).get("LASTUPDATED")).getTime();
  }

  @Override
  public void setLatestUpdate(final String repositoryId, final long timestamp) {
    ensureStarted();
    // MERGE with KEY inserts or replaces the single row of this repository.
    update("MERGE INTO LASTUPDATES (REPOSITORYID, LASTUPDATED) KEY (REPOSITORYID) VALUES (?, ?)",
        repositoryId, new Timestamp(timestamp));
  }

  @Override
  public int count(final Iterable<String> names, final String filter, final String baseUrl) {
    ensureStarted();
    final List<Object> values = new ArrayList<>();
    // repositories binds the names into values, while the filter is inlined as SQL text. baseUrl
    // plays no part in the count.
    final String sql = "SELECT COUNT(*) AS N FROM PACKAGES P WHERE " + repositories(names, values) + where(filter);
    return ((Number) select(sql, values.toArray()).get(0).get("N")).intValue();
  }

  @Override
  public String feed(final Iterable<String> names, final String baseUrl, final String servicePath, final String query) {
    ensureStarted();
    final Map<String, String> options = options(query);
    final List<Object> values = new ArrayList<>();
    // The values list fills in the same order as the placeholders: repository names first, then
    // LIMIT and OFFSET.
    final StringBuilder sql = new StringBuilder("SELECT * FROM PACKAGES P WHERE ").append(repositories(names, values))
        .append(where(options.get("$filter")));
    if (null != options.get("$orderby")) {
      final List<String> orders = new ArrayList<>();
      for (OrderByExpression order : ExpressionParser.parseOrderBy(options.get("$orderby"))) {
        // Each term becomes a column expression, with DESC added only for descending order, so
        // ascending is the default.
        orders.add(generator().toJpql(order.getExpression())
            + (order.getDirection() == OrderByExpression.Direction.DESCENDING ? " DESC" : ""));
      }
      sql.append(" ORDER BY ").append(String.join(", ", orders));
    }
    sql.append(" LIMIT ? OFFSET ?");
    // Without $top the row count is effectively unlimited; a non-numeric $top or $skip throws
    // NumberFormatException.
    values.add(null == options.get("$top") ? Integer.MAX_VALUE : Integer.parseInt(options.get("$top")));
    values.add(null == options.get("$skip") ? 0 : Integer.parseInt(options.get("$skip")));

    final StringBuilder xml = new StringBuilder(XML_HEADER).append("<feed xml:base=\"").append(ODataUtils.escape(baseUrl))
        .append('"').append(NAMESPACES).append("><title type=\"text\">Packages</title><id>")
        .append(ODataUtils.escape(baseUrl + '/' + servicePath)).append("</id><updated>")
        .append(ODataUtils.datetime(System.currentTimeMillis())).append("Z</updated>");
    for (Map<String, Object> row : select(sql.toString(), values.toArray())) {
      // Entries get no namespaces because the feed element above declares them.
      entry(xml, baseUrl, row, "");
    }
    return xml.append("</feed>").toString();
  }

  @Override
  public String entry(final Iterable<String> names, final String baseUrl, final String servicePath, final String query) {
    ensureStarted();
    final Matcher key = ENTRY_PATH.matcher(servicePath);
    if (!key.find()) {
      throw new IllegalArgumentException("Not a package entry: " + servicePath);
    }
    final List<Object> values = new ArrayList<>();
    // ID compares without case, while VERSION must match exactly.
    final String sql = "SELECT * FROM PACKAGES P WHERE " + repositories(names, values) + " AND ID=? AND VERSION=?";
    Collections.addAll(values, key.group(1), key.group(2));
    final List<Map<String, Object>> rows = select(sql, values.toArray());
    if (rows.isEmpty()) {
      throw new IllegalArgumentException("No package " + servicePath);
    }
    // Only the first matching row is rendered, with the namespaces on the entry itself.
    return entry(new StringBuilder(XML_HEADER), baseUrl, rows.get(0), NAMESPACES).toString();
  }

  @Override
  public String locate(final Iterable<String> names, final String repositoryId, final String path) {
    ensureStarted();
    // A repository outside the allowed names yields null without any query.
    if (!Iterables.contains(names, repositoryId)) {
      return null;
    }
    final NugetStoreRequest request;
    try {
      request = new NugetStoreRequest(path, false, false);
    }
    catch (IllegalArgumentException e) {
      // A path that NugetStoreRequest cannot parse also yields null.
      return null;
    }
    final List<Map<String, Object>> rows = select("SELECT LOCATION FROM PACKAGES WHERE REPOSITORYID=? AND ID=? AND VERSION=?",
        repositoryId, request.getId(), request.getVersion());
    return rows.isEmpty() ? null : (String) rows.get(0).get("LOCATION");
  }

  /////////////////////////////////////////////////////////////////////////////

  private static ODataJPQLGenerator generator() {
    return new ODataJPQLGenerator("ID", "P", null);
  }

  private static String where(final String filter) {
    // The filter is wrapped in parentheses so that an OR inside it cannot widen the repository
    // restriction; a null or empty filter adds nothing.
    return null == filter || filter.isEmpty() ? "" : " AND (" + generator().toJpql(ExpressionParser.parse(filter)) + ')';
  }

  private static String repositories(final Iterable<String> names, final List<Object> values) {
    final List<String> marks = new ArrayList<>();
    for (String name : names) {
      marks.add("?");
      values.add(name);
    }
    // With no names the condition is FALSE, so no rows match; an empty "IN ()" would not be valid
    // SQL.
    return marks.isEmpty() ? "FALSE" : "REPOSITORYID IN (" + String.join(", ", marks) + ')';
  }

  /**
   * The decoded query options of a query string, e.g. "$filter" and "$top".
   */
  private static Map<String, String> options(final String query) {
    final Map<String, String> options = new HashMap<>();
    // For example, "$top=10&$skip=20" gives $top→10 and $skip→20. Parts without '=' or with an
    // empty name are skipped, later duplicates overwrite earlier ones, and '+' decodes to a space.
    for (String option : null == query ? new String[0] : query.split("&")) {
      final int eq = option.indexOf('=');
      if (eq > 0) {
        options.put(URLDecoder.decode(option.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(option.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return options;
  }

  /**
   * Appends a package's Atom entry: its id and content links under the base URL, then its properties.
   */
  private static StringBuilder entry(final StringBuilder xml, final String baseUrl, final Map<String, Object> row,
                                     final String namespaces)
  {
    final String id = (String) row.get("ID");
    final String version = (String) row.get("VERSION");
    // The key is built unescaped and escaped only where it is written out.
    final String key = "Packages(Id='" + id + "',Version='" + version + "')";
    xml.append("<entry").append(namespaces).append("><id>").append(ODataUtils.escape(baseUrl + '/' + key))
        .append("</id><title type=\"text\">").append(ODataUtils.escape(id)).append("</title>")
        .append("<link rel=\"edit\" title=\"V2FeedPackage\" href=\"").append(ODataUtils.escape(key)).append("\"/>")
        .append("<content type=\"application/zip\" src=\"")
        .append(ODataUtils.escape(baseUrl + "/package/" + id + '/' + version)).append("\"/><m:properties>");
    for (String[] property : PROPERTIES) {
      // Row values are looked up under the upper-cased property name, the column's name.
      final Object value = row.get(property[0].toUpperCase());
      xml.append("<d:").append(property[0]);
      // Only non-string properties carry an EDM type.
      if (null != property[2]) {
        xml.append(" m:type=\"").append(property[2]).append('"');
      }
      if (null == value) {
        xml.append(" m:null=\"true\"/>");
      }
      else {
        // Timestamps become OData datetime text; other values use toString, so a Boolean prints as
        // "true".
        final String text = value instanceof Timestamp ? ODataUtils.datetime(((Timestamp) value).getTime()) : value.toString();
        xml.append('>').append(ODataUtils.escape(text)).append("</d:").append(property[0]).append('>');
      }
    }
    return xml.append("</m:properties></entry>");
  }

  private static void bind(final PreparedStatement stmt, final Object... values) throws SQLException {
    for (int i = 0; i < values.length; i++) {
      // JDBC parameters are 1-based, so values[0] binds the first '?'.
      stmt.setObject(i + 1, values[i]);
    }
  }

  private List<Map<String, Object>> select(final String sql, final Object... values) {
    final PreparedStatement stmt = conn.prepare(sql);
    try {
      bind(stmt, values);
      final List<Map<String, Object>> rows = new ArrayList<>();
      try (ODataResults results = new ODataResults(log, stmt.executeQuery())) {
        while (results.hasNext()) {
          // Each row is copied into its own HashMap.
          rows.add(new HashMap<>(results.next()));
        }
      }
      return rows;
    }
    catch (SQLException e) {
      // SQL failures become unchecked, so the NugetGallery methods need no throws clause.
      throw new IllegalStateException("Problem querying the NuGet gallery", e);
    }
    finally {
      // The statement is released even when binding or execution fails.
      conn.close(stmt);
    }
  }

  private int update(final String sql, final Object... values) {
    final PreparedStatement stmt = conn.prepare(sql);
    try {
      bind(stmt, values);
      // The affected-row count is what put relies on to decide between update and insert.
      return stmt.executeUpdate();
    }
    catch (SQLException e) {
      throw new IllegalStateException("Problem updating the NuGet gallery", e);
    }
    finally {
      conn.close(stmt);
    }
  }
}
