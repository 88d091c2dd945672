/*
 * Checks the package-metadata helpers: converting the feed's date text to and from epoch
 * milliseconds, reading id and version from a package's bytes, turning a stored file item into a
 * map of upper-case gallery attributes, and refusing bytes that are not a package. The attribute
 * test boots a host only to get a repository whose id, all, becomes the prefix of LOCATION.
 */
package com.telralix.nexus.plugins.nuget.odata;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;

import com.telralix.nexus.plugins.nuget.TestSupport;
import host.Launcher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.DefaultStorageFileItem;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;

import static org.junit.Assert.assertEquals;

public class NuspecSplicerTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void datetimeRoundTripsInTheFeedsTextForm() {
    // The text form carries milliseconds and no zone marker, and the 250 ms of the epoch value
    // appear as the .250 fraction.
    assertEquals("2013-05-01T12:30:00.250", ODataUtils.datetime(1367411400250L));
    assertEquals(1367411400250L, ODataUtils.datetime("2013-05-01T12:30:00.250"));
    // A trailing Z is accepted, and text with no fraction reads as whole seconds, so the last
    // three digits are 000.
    assertEquals(1367411400000L, ODataUtils.datetime("2013-05-01T12:30:00Z"));
  }

  @Test
  public void readsHeaderAndGalleryAttributes() throws Exception {
    final byte[] nupkg = TestSupport.nupkg("Foo", "1.0");
    final Map<String, String> header = NuspecSplicer.header(new ByteArrayInputStream(nupkg));
    assertEquals("Foo", header.get("ID"));
    assertEquals("1.0", header.get("VERSION"));

    final Repository repository = Launcher.boot(folder.getRoot()).bean(GroupRepository.class, "nuget-group");
    repository.configure(new CRepository("all", null, null));
    final File file = TestSupport.write(folder.newFile(), nupkg);
    // Fixing the file's modification time makes LASTUPDATED predictable: it is this instant in
    // text form, ending .000 because the value is whole seconds.
    file.setLastModified(1367411400000L);
    final Map<String, String> attributes = NuspecSplicer.consumeItem(
        new DefaultStorageFileItem(repository, new ResourceStoreRequest("/x/Foo.nupkg"), file));
    assertEquals("Foo", attributes.get("ID"));
    assertEquals("Tester", attributes.get("AUTHORS"));
    assertEquals("Dep:[1.0,):", attributes.get("DEPENDENCIES"));
    // LOCATION is the repository id, a colon and the request path.
    assertEquals("all:/x/Foo.nupkg", attributes.get("LOCATION"));
    // PACKAGESIZE is the byte length of the stored file, written as decimal text.
    assertEquals(String.valueOf(nupkg.length), attributes.get("PACKAGESIZE"));
    assertEquals("2013-05-01T12:30:00.000", attributes.get("LASTUPDATED"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void rejectsWhatIsNoPackage() throws Exception {
    NuspecSplicer.header(new ByteArrayInputStream("just text".getBytes()));
  }
}
