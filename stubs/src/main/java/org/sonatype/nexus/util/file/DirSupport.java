// Stand-in for the host program's API (not the real one): directory helpers.
package org.sonatype.nexus.util.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DirSupport
{
  public static void mkdir(final Path dir) throws IOException {
    Files.createDirectories(dir);
  }
}
