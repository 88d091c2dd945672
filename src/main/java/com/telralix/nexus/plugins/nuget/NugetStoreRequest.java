/*
 * Builds a store request for a NuGet package, either from an id and version or by parsing a
 * repository path, and keeps both values for later lookup.
 */
package com.telralix.nexus.plugins.nuget;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sonatype.nexus.proxy.ResourceStoreRequest;

public final class NugetStoreRequest
    extends ResourceStoreRequest
{
  // <id>/<version>/<id>-<version>.nupkg
  private static final Pattern NUGET_REPO_PATTERN = Pattern.compile("(.*/)?([^/]+)/([^/]+)/\\2-\\3.nupkg");

  private final String id;

  private final String version;

  public NugetStoreRequest(final String id, final String version, final boolean localOnly, final boolean remoteOnly) {
    // For id "Foo" and version "1.0", the path becomes "/Foo/1.0/Foo-1.0.nupkg".
    super('/' + id + '/' + version + '/' + id + '-' + version + ".nupkg", localOnly, remoteOnly);
    this.id = id;
    this.version = version;
  }

  public NugetStoreRequest(final String path, final boolean localOnly, final boolean remoteOnly) {
    super(path, localOnly, remoteOnly);

    Matcher matcher = NUGET_REPO_PATTERN.matcher(path);
    // The folder names must repeat in the file name, so "/x/Foo/1.0/Foo-1.0.nupkg" yields Foo and
    // 1.0, while "/Foo/1.0/Bar-1.0.nupkg" is rejected.
    if (matcher.matches()) {
      this.id = matcher.group(2);
      this.version = matcher.group(3);
    }
    else {
      throw new IllegalArgumentException(path + " does not represent a NuGet package!");
    }
  }

  public String getId() {
    return this.id;
  }

  public String getVersion() {
    return version;
  }
}
