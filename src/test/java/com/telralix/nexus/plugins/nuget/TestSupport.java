/*
 * Test helpers that write a host configuration, start the host, and build minimal .nupkg bytes.
 * start writes nexus.xml only when it is absent, so a later start over the same work directory
 * reuses the existing file. The REMOTE and REALMS placeholders are replaced on that first write.
 */
package com.telralix.nexus.plugins.nuget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Launcher;

/**
 * Shared by the tests: packages made as a user would, and the host started over DESIGN's nexus.xml.
 */
public final class TestSupport
{
  /**
   * Declares four repositories: "releases" without remote storage, so hosted; "remote", a proxy
   * whose URL replaces REMOTE; "all", a group over releases; and "virtual", a shadow of releases.
   * It also declares two users, one with every permission and one with artifact access only.
   */
  public static final String NEXUS_XML = "<nexus><repositories>"
      + "<repository><id>releases</id><providerRole>org.sonatype.nexus.proxy.repository.Repository</providerRole>"
      + "<providerHint>nuget-proxy</providerHint></repository>"
      + "<repository><id>remote</id><providerRole>org.sonatype.nexus.proxy.repository.Repository</providerRole>"
      + "<providerHint>nuget-proxy</providerHint><remoteStorage><url>REMOTE</url></remoteStorage></repository>"
      + "<repository><id>all</id><providerRole>org.sonatype.nexus.proxy.repository.GroupRepository</providerRole>"
      + "<providerHint>nuget-group</providerHint><externalConfiguration><memberRepositories>"
      + "<memberRepository>releases</memberRepository></memberRepositories></externalConfiguration></repository>"
      + "<repository><id>virtual</id><providerRole>org.sonatype.nexus.proxy.repository.ShadowRepository</providerRole>"
      + "<providerHint>nuget-shadow</providerHint><externalConfiguration><masterRepositoryId>releases"
      + "</masterRepositoryId></externalConfiguration></repository></repositories>"
      + "<security><realms>REALMS</realms><users>"
      + "<user><id>admin</id><password>admin123</password><permission>*</permission></user>"
      + "<user><id>guest</id><password>guest123</password><permission>nexus:artifact</permission></user>"
      + "</users></security></nexus>";

  /**
   * Starts the host over work/nexus.xml, written first when missing, with the API-key realm active.
   */
  public static Launcher start(final File work, final String remoteUrl) throws Exception {
    final File config = new File(work, "nexus.xml");
    if (!config.exists()) {
      Files.writeString(config.toPath(), NEXUS_XML.replace("REMOTE", remoteUrl)
          .replace("REALMS", "<realm>X-NuGet-ApiKey</realm>"));
    }
    // The host is booted over the work directory first and only then started.
    final Launcher launcher = Launcher.boot(work);
    launcher.start();
    return launcher;
  }

  /**
   * A .nupkg with a .nuspec naming the id and version, and one library file.
   */
  public static byte[] nupkg(final String id, final String version) throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // The .nuspec sits at the zip root, named after the id, so NuspecSplicer finds it; the
      // library under lib/ is ignored.
      zip.putNextEntry(new ZipEntry(id + ".nuspec"));
      // The id and version are inserted unescaped, so they must be plain XML text. The single
      // dependency later reads "Dep:[1.0,):".
      zip.write(("<?xml version=\"1.0\"?><package xmlns=\"http://schemas.microsoft.com/packaging/2011/08/nuspec.xsd\">"
          + "<metadata><id>" + id + "</id><version>" + version + "</version><authors>Tester</authors>"
          + "<description>The " + id + " package</description>"
          + "<dependencies><dependency id=\"Dep\" version=\"[1.0,)\"/></dependencies></metadata></package>")
          .getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("lib/net45/" + id + ".dll"));
      zip.write(new byte[]{1, 2, 3});
    }
    // The bytes are taken only after try-with-resources has closed the zip, because closing writes
    // the central directory without which the archive is unreadable.
    return bytes.toByteArray();
  }

  public static File write(final File file, final byte[] content) throws IOException {
    // Any existing file is overwritten, and the file is returned so that calls can be chained.
    Files.write(file.toPath(), content);
    return file;
  }
}
