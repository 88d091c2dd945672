/*
 * Exercises the odata NugetGallery bean against its H2 database in a temporary work folder: schema
 * migrations on start, recovery from a corrupt database file, latest-version tracking, OData
 * filtering, ordering and paging in feeds, and the deletion, dropping and lookup of entries. Each
 * test boots a fresh host through TestSupport.start and stops it afterwards, and two tests restart
 * it on the same folder to see what survives. Entries are put as attribute maps built by pkg,
 * whose LOCATION is the repository id, a colon and an Id/Version/Id-Version.nupkg path.
 */
package com.telralix.nexus.plugins.nuget.odata;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.telralix.nexus.plugins.nuget.NugetGallery;
import com.telralix.nexus.plugins.nuget.TestSupport;
import host.Launcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ODataNugetGalleryTest
{
  private static final List<String> RELEASES = Arrays.asList("releases");

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Launcher launcher;

  private NugetGallery gallery;

  @Before
  public void start() throws Exception {
    launcher = TestSupport.start(folder.getRoot(), "http://localhost:1/");
    gallery = launcher.bean(NugetGallery.class, "odata");
  }

  @After
  public void stop() {
    launcher.stop();
  }

  /**
   * Builds the smallest attribute map these tests put. Its LOCATION is what identify, delete and
   * locate are later matched against.
   */
  private static Map<String, String> pkg(final String id, final String version) {
    final Map<String, String> attributes = new HashMap<>();
    attributes.put("ID", id);
    attributes.put("VERSION", version);
    attributes.put("LOCATION", "releases:/" + id + '/' + version + '/' + id + '-' + version + ".nupkg");
    attributes.put("LASTUPDATED", "2013-05-01T12:30:00.000");
    return attributes;
  }

  /**
   * Reads the migration log through the h2 connection bean and returns the row count and the
   * lowest and highest version applied. The statement is closed in finally through the connection,
   * so a failing query does not leave it open.
   */
  private int[] versionHistory() throws Exception {
    final ODataConnection conn = launcher.bean(ODataConnection.class, "h2");
    final PreparedStatement stmt = conn.prepare("SELECT COUNT(*), MIN(VERSION), MAX(VERSION) FROM VERSION_HISTORY");
    try {
      final ResultSet results = stmt.executeQuery();
      // An aggregate query with no GROUP BY always yields exactly one row, so the result of next
      // is not checked.
      results.next();
      return new int[]{results.getInt(1), results.getInt(2), results.getInt(3)};
    }
    finally {
      conn.close(stmt);
    }
  }

  @Test
  public void startAppliesTheMigrationsOnce() throws Exception {
    assertTrue(new File(folder.getRoot(), "nuget/odata.h2.db").isFile());
    // The expected log on a new folder is nine rows spanning versions 1 to 9.
    assertArrayEquals(new int[]{9, 1, 9}, versionHistory());
    gallery.put("releases", pkg("Foo", "1.0"));
    launcher.stop();

    launcher = TestSupport.start(folder.getRoot(), "http://localhost:1/");
    gallery = launcher.bean(NugetGallery.class, "odata");
    // After a restart on the same folder the log is unchanged, so no migration ran again, and the
    // entry put before the stop is still counted.
    assertArrayEquals(new int[]{9, 1, 9}, versionHistory());
    assertEquals(1, gallery.count(RELEASES, null, "http://localhost/"));
  }

  @Test
  public void corruptDatabaseIsMovedAsideAndStartsEmpty() throws Exception {
    gallery.put("releases", pkg("Foo", "1.0"));
    launcher.stop();
    // Overwrites the database file while the host is stopped, so the next start cannot open it.
    Files.write(new File(folder.getRoot(), "nuget/odata.h2.db").toPath(), new byte[4096]);

    launcher = TestSupport.start(folder.getRoot(), "http://localhost:1/");
    gallery = launcher.bean(NugetGallery.class, "odata");
    // Exactly one file named odata.corrupt.* is expected beside the new database, which is fully
    // migrated but holds no entries.
    assertEquals(1, new File(folder.getRoot(), "nuget").list((dir, name) -> name.startsWith("odata.corrupt.")).length);
    assertArrayEquals(new int[]{9, 1, 9}, versionHistory());
    assertEquals(0, gallery.count(RELEASES, null, "http://localhost/"));
  }

  @Test
  public void putKeepsTheHighestVersionLatest() {
    // Versions compare numerically per segment, so 1.10 ranks above 1.9. Putting an existing id
    // and version again returns false, and the same id in another repository is a separate entry.
    assertTrue(gallery.put("releases", pkg("Foo", "1.9")));
    assertTrue(gallery.put("releases", pkg("Foo", "1.10")));
    assertFalse(gallery.put("releases", pkg("Foo", "1.9")));
    assertTrue(gallery.put("other", pkg("Foo", "1.2")));

    // Only repositories in the given list feed the result, and the content src is the base URL
    // followed by package/Id/Version.
    final String feed = gallery.feed(RELEASES, "http://localhost/nuget", "Packages", "$filter=IsLatestVersion");
    assertTrue(feed, feed.contains("<d:Version>1.10</d:Version>"));
    assertFalse(feed, feed.contains("<d:Version>1.9</d:Version>"));
    assertTrue(feed, feed.contains("<content type=\"application/zip\" src=\"http://localhost/nuget/package/Foo/1.10\"/>"));
    assertEquals(1, gallery.count(RELEASES, "IsLatestVersion", "http://localhost/nuget"));
    // Latest is tracked per repository, so Foo is latest once in releases and once in other.
    assertEquals(2, gallery.count(Arrays.asList("releases", "other"), "IsLatestVersion", "http://localhost/nuget"));
  }

  @Test
  public void feedFiltersOrdersAndPages() {
    gallery.put("releases", pkg("Foo", "1.0"));
    gallery.put("releases", pkg("Foo", "2.0"));
    gallery.put("releases", pkg("Foo", "3.0"));
    gallery.put("releases", pkg("Bar", "1.0"));

    // The query is URL-encoded as a client would send it. Foo sorted descending is 3.0, 2.0, 1.0,
    // and skipping one and taking one leaves 2.0.
    final String feed = gallery.feed(RELEASES, "http://localhost/nuget", "Packages",
        "$filter=Id%20eq%20'Foo'&$orderby=Version%20desc&$skip=1&$top=1");
    assertTrue(feed, feed.contains("<d:Version>2.0</d:Version>"));
    // Splitting on <entry> gives one more piece than there are entries.
    assertEquals(1, feed.split("<entry>").length - 1);
    assertEquals(3, gallery.count(RELEASES, "Id eq 'Foo'", "http://localhost/nuget"));
    // Applying tolower to Id makes the match case-insensitive.
    assertEquals(3, gallery.count(RELEASES, "tolower(Id) eq 'foo'", "http://localhost/nuget"));
    assertTrue(gallery.entry(RELEASES, "http://localhost/nuget", "Packages(Id='Bar',Version='1.0')", "")
        .contains("<id>http://localhost/nuget/Packages(Id='Bar',Version='1.0')</id>"));
  }

  @Test
  public void identifyDeleteDropAndLatestUpdate() {
    final String location = "releases:/Foo/1.0/Foo-1.0.nupkg";
    gallery.put("releases", pkg("Foo", "1.0"));
    gallery.put("releases", pkg("Foo", "2.0"));
    // identify maps a stored location back to its id and version.
    assertArrayEquals(new String[]{"Foo", "1.0"}, gallery.identify(location));
    gallery.setLatestUpdate("releases", 1367411400000L);
    assertEquals(1367411400000L, gallery.latestUpdate("releases"));

    // Deleting the latest version, 2.0, makes 1.0 latest again, so IsLatestVersion still counts
    // one. A second delete of the same location finds nothing and returns false.
    assertTrue(gallery.delete("releases", "releases:/Foo/2.0/Foo-2.0.nupkg"));
    assertFalse(gallery.delete("releases", "releases:/Foo/2.0/Foo-2.0.nupkg"));
    assertEquals(1, gallery.count(RELEASES, "IsLatestVersion", "http://localhost/"));

    // drop returns the number of entries removed, one after the delete, and also resets the stored
    // latest-update time to 0.
    assertEquals(1, gallery.drop("releases"));
    assertNull(gallery.identify(location));
    assertEquals(0, gallery.latestUpdate("releases"));
  }

  @Test
  public void locateFindsThePackageInReadableRepositories() {
    gallery.put("releases", pkg("Foo", "1.0"));
    // locate resolves a path within the named repository only when that repository is in the
    // readable list. For an unknown path or an unreadable repository it gives null.
    assertEquals("releases:/Foo/1.0/Foo-1.0.nupkg", gallery.locate(RELEASES, "releases", "/Foo/1.0/Foo-1.0.nupkg"));
    assertNull(gallery.locate(RELEASES, "releases", "/Foo/2.0/Foo-2.0.nupkg"));
    assertNull(gallery.locate(Arrays.asList("other"), "releases", "/Foo/1.0/Foo-1.0.nupkg"));
  }
}
