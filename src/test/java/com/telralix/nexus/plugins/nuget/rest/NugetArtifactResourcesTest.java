/*
 * Checks the NuGet artifact upload, download and redirect resources, and the repository event
 * handling around them. It runs launcher commands against the repositories releases, all and the
 * shadow virtual. Each test starts a fresh host, writes two package files, Foo 1.0 and Bar 2.0,
 * into the temp folder and logs in as admin. Outcomes are checked three ways: the command's
 * printed answer, the file under storage/<repository><path>, and gallery counts.
 */
package com.telralix.nexus.plugins.nuget.rest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
import static org.junit.Assert.assertTrue;

/**
 * Upload, download, redirect, group, shadow and rebuild, run as the launcher runs them.
 */
public class NugetArtifactResourcesTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Launcher launcher;

  private NugetGallery gallery;

  private String foo;

  private String bar;

  @Before
  public void start() throws Exception {
    launcher = TestSupport.start(folder.getRoot(), "");
    gallery = launcher.bean(NugetGallery.class, "odata");
    foo = TestSupport.write(folder.newFile("Foo.1.0.nupkg"), TestSupport.nupkg("Foo", "1.0")).getPath();
    bar = TestSupport.write(folder.newFile("Bar.2.0.nupkg"), TestSupport.nupkg("Bar", "2.0")).getPath();
    launcher.run("login admin admin123");
  }

  @After
  public void stop() {
    launcher.stop();
  }

  /**
   * Counts gallery entries of one repository. The empty base URL is enough because only the count
   * is read.
   */
  private int count(final String repositoryId, final String filter) {
    return gallery.count(Arrays.asList(repositoryId), filter, "");
  }

  /**
   * Location on disk of a stored item, under the work folder's storage directory.
   */
  private File stored(final String repositoryId, final String path) {
    return new File(folder.getRoot(), "storage/" + repositoryId + path);
  }

  @Test
  public void uploadStoresAtThePackagePathWithAGalleryEntry() throws Exception {
    // The form field r names the target repository. The package is stored at
    // /Id/Version/Id-Version.nupkg whatever the uploaded file was called.
    assertEquals("200\n<html><body></body></html>", launcher.run("UPLOAD /artifact/nuget/content r=releases " + foo));
    assertArrayEquals(TestSupport.nupkg("Foo", "1.0"), Files.readAllBytes(stored("releases", "/Foo/1.0/Foo-1.0.nupkg").toPath()));
    assertEquals(1, count("releases", "Id eq 'Foo' and Version eq '1.0'"));
  }

  @Test
  public void uploadErrors() throws Exception {
    // With the file given before r=releases, the upload answers 400.
    assertTrue(launcher.run("UPLOAD /artifact/nuget/content " + foo + " r=releases").startsWith("400\n"));
    assertEquals("400\n<html><body><error>This is not a NuGet hosted repository!</error></body></html>",
        launcher.run("UPLOAD /artifact/nuget/content r=all " + foo));
    // A .nupkg that is not a zip is refused with 400.
    final String text = TestSupport.write(folder.newFile("Text.nupkg"), "no zip".getBytes()).getPath();
    assertTrue(launcher.run("UPLOAD /artifact/nuget/content r=releases " + text).startsWith("400\n"));
    launcher.run("logout");
    assertEquals("401", launcher.run("UPLOAD /artifact/nuget/content r=releases " + foo));
    // None of the failed uploads left a gallery entry behind.
    assertEquals(0, count("releases", null));
  }

  @Test
  public void downloadAndRedirectThroughGroupAndShadow() throws Exception {
    launcher.run("UPLOAD /artifact/nuget/content r=releases " + foo);
    final File out = new File(folder.getRoot(), "out.nupkg");
    for (String repository : new String[]{"releases", "all", "virtual"}) {
      // The same package downloads through the hosted repository, the group and the shadow. A GET
      // with an output path saves the body there and reports the download name.
      assertEquals("200\nSaved Foo-1.0.nupkg to " + out,
          launcher.run("GET /artifact/nuget/content?r=" + repository + "&a=Foo&v=1.0 " + out));
      assertArrayEquals(TestSupport.nupkg("Foo", "1.0"), Files.readAllBytes(out.toPath()));
    }
    final String location = "http://localhost/nexus/content/repositories/releases/Foo/1.0/Foo-1.0.nupkg";
    // The redirect answers 307 and points at the content URL in releases, under the launcher's
    // fixed base URL.
    assertEquals("307\nLocation: " + location + "\nIf you are not automatically redirected use this url: " + location,
        launcher.run("GET /artifact/nuget/redirect?r=all&a=Foo&v=1.0"));
  }

  @Test
  public void downloadErrors() throws Exception {
    launcher.run("UPLOAD /artifact/nuget/content r=releases " + foo);
    // A missing v or r gives a bare 400. An unknown version or repository gives 404 with a
    // message.
    assertEquals("400", launcher.run("GET /artifact/nuget/content?r=all&a=Foo"));
    assertEquals("400", launcher.run("GET /artifact/nuget/redirect?a=Foo&v=1.0"));
    assertTrue(launcher.run("GET /artifact/nuget/content?r=all&a=Foo&v=2.0").startsWith("404\n"));
    assertTrue(launcher.run("GET /artifact/nuget/content?r=none&a=Foo&v=1.0").startsWith("404\n"));
  }

  @Test
  public void shadowFollowsItsMaster() throws Exception {
    final String path = "/any/path/Bar.2.0.nupkg";
    // Stored at an arbitrary path in the master, the package still appears in the shadow at its
    // /Id/Version path with a gallery entry. Deleting it from the master removes both.
    launcher.run("PUT releases " + path + ' ' + bar);
    assertTrue(stored("virtual", "/Bar/2.0/Bar-2.0.nupkg").isFile());
    assertEquals(1, count("virtual", "Id eq 'Bar'"));

    launcher.run("DELETE releases " + path);
    assertFalse(stored("virtual", "/Bar/2.0/Bar-2.0.nupkg").exists());
    assertEquals(0, count("virtual", null));
    assertEquals(0, count("releases", null));

    launcher.run("PUT releases " + path + ' ' + bar);
    // After the shadow's entries are dropped, a sync rebuilds them from the master. Removing the
    // repository clears them again.
    gallery.drop("virtual");
    assertEquals("200", launcher.run("SYNC virtual"));
    assertEquals(1, count("virtual", "Id eq 'Bar'"));

    assertEquals("200", launcher.run("REMOVE virtual"));
    assertEquals(0, count("virtual", null));
  }

  @Test
  public void rebuildMatchesTheStoredPackagesAgain() throws Exception {
    launcher.run("UPLOAD /artifact/nuget/content r=releases " + foo);
    // Bar is stored under a segment starting with a dot, and the rebuild is expected to leave no
    // entry for it.
    launcher.run("PUT releases /.hidden/Bar.2.0.nupkg " + bar);
    gallery.delete("releases", "releases:/Foo/1.0/Foo-1.0.nupkg");

    // The rebuild restores the deleted Foo entry from its stored file. Run again without
    // repositoryId, it restores it for releases too.
    assertTrue(launcher.run("TASK RebuildNugetFeedTask repositoryId=releases").startsWith("200\n"));
    assertEquals(1, count("releases", "Id eq 'Foo'"));
    assertEquals(0, count("releases", "Id eq 'Bar'"));

    gallery.delete("releases", "releases:/Foo/1.0/Foo-1.0.nupkg");
    launcher.run("TASK RebuildNugetFeedTask");
    assertEquals(1, count("releases", null));
  }
}
