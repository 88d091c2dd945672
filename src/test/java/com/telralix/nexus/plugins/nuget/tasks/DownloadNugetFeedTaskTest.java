/*
 * Runs the feed download task against a small HTTP server on a loopback port. The server serves a
 * two-page OData feed from the pages map, answers 503 for any other path and records every request
 * URI. The task is enabled by a system property before the host boots with that server as the
 * remote URL. The tests check the requests made, what lands in the gallery and the task parameters
 * printed afterwards.
 */
package com.telralix.nexus.plugins.nuget.tasks;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.plugins.nuget.NugetGallery;
import com.telralix.nexus.plugins.nuget.TestSupport;
import com.telralix.nexus.plugins.nuget.odata.ODataUtils;
import host.Launcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Downloads a two-page feed served on a free loopback port.
 */
public class DownloadNugetFeedTaskTest
{
  private static final String FEED = "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
      + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
      + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">%s</feed>";

  /**
   * One feed entry, whose title is the id, followed by Version and LastUpdated. The three dates
   * used differ in their fraction and zone suffix.
   */
  private static final String ENTRY = "<entry><title type=\"text\">%s</title><m:properties><d:Version>%s</d:Version>"
      + "<d:Summary m:null=\"true\"/><d:LastUpdated m:type=\"Edm.DateTime\">%s</d:LastUpdated></m:properties></entry>";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final List<String> requests = new ArrayList<>();

  private final Map<String, String> pages = new HashMap<>();

  private HttpServer server;

  private Launcher launcher;

  @Before
  public void start() throws Exception {
    System.setProperty(DownloadNugetFeedTask.class.getName() + ".enabled", "true");
    // Port 0 lets the system choose a free port, which is read back below to build the remote URL.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().toString());
      final String page = pages.get(exchange.getRequestURI().getPath());
      final byte[] body = null == page ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
      // Unknown paths get 503 with an empty body, which the retry test relies on after clearing
      // the pages.
      exchange.sendResponseHeaders(null == page ? 503 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    final String remote = "http://localhost:" + server.getAddress().getPort() + '/';
    // The first page links to page2 with a relative href, and the task is expected to follow it.
    pages.put("/Packages", String.format(FEED, String.format(ENTRY, "Foo", "1.0", "2013-01-01T00:00:00")
        + String.format(ENTRY, "Foo", "2.0", "2013-02-01T10:00:00.5") + "<link rel=\"next\" href=\"page2\"/>"));
    pages.put("/page2", String.format(FEED, String.format(ENTRY, "Bar", "1.0", "2013-03-01T00:00:00Z")));
    launcher = TestSupport.start(folder.getRoot(), remote);
  }

  @After
  public void stop() {
    launcher.stop();
    server.stop(0);
  }

  @Test
  public void downloadsAllPagesThenOnlyNewerOnes() throws Exception {
    final NugetGallery gallery = launcher.bean(NugetGallery.class, "odata");
    // This entry is not in the remote feed. With clearCache=true it is gone afterwards, so the
    // count is the three downloaded entries rather than four.
    gallery.put("remote", new HashMap<>(Map.of("ID", "Old", "VERSION", "0.1", "LOCATION", "remote:/old")));
    // The printed task parameters show clearCache set back to false after the run.
    assertTrue(launcher.run("TASK DownloadNugetFeedTask repositoryId=remote allVersions=true clearCache=true")
        .matches("200\nTask \\d+ \\{.*clearCache=false.*"));
    assertEquals(Arrays.asList("/Packages?$orderby=LastUpdated", "/page2"), requests);
    assertEquals(3, gallery.count(Arrays.asList("remote"), null, ""));
    // Foo 2.0 and Bar 1.0 are the two latest versions.
    assertEquals(2, gallery.count(Arrays.asList("remote"), "IsLatestVersion", ""));
    // The stored latest update is the newest LastUpdated seen, Bar's, with its Z dropped.
    assertEquals(ODataUtils.datetime("2013-03-01T00:00:00"), gallery.latestUpdate("remote"));

    requests.clear();
    launcher.run("TASK DownloadNugetFeedTask repositoryId=remote");
    // The second run, without allVersions, asks only for latest versions updated at or after that
    // stored time.
    assertEquals("/Packages?$orderby=LastUpdated&$filter=IsLatestVersion%20and%20LastUpdated%20ge%20"
        + "datetime'2013-03-01T00:00:00.000'", requests.get(0));
  }

  @Test
  public void failsWithTheLastErrorAfterTheRetries() throws Exception {
    pages.clear();
    // With no pages every request fails. retries=2 gives exactly two requests, and the last
    // IOException comes back as a 500 answer.
    final String answer = launcher.run("TASK DownloadNugetFeedTask retries=2");
    assertTrue(answer, answer.startsWith("500\njava.io.IOException: HTTP 503 from"));
    assertEquals(2, requests.size());
  }
}
