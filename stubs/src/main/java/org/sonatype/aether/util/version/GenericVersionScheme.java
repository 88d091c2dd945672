// Stand-in for the host program's Aether version API (not the real one): hands on to Eclipse Aether.
package org.sonatype.aether.util.version;

import org.sonatype.aether.version.InvalidVersionSpecificationException;
import org.sonatype.aether.version.Version;
import org.sonatype.aether.version.VersionScheme;

public class GenericVersionScheme
    implements VersionScheme
{
  private final org.eclipse.aether.util.version.GenericVersionScheme scheme =
      new org.eclipse.aether.util.version.GenericVersionScheme();

  @Override
  public Version parseVersion(final String version) throws InvalidVersionSpecificationException {
    try {
      return new GenericVersion(scheme.parseVersion(version));
    }
    catch (org.eclipse.aether.version.InvalidVersionSpecificationException e) {
      throw new InvalidVersionSpecificationException(e.getMessage(), e);
    }
  }

  /**
   * Unlike Aether's, equals here is identity, so same versions differ.
   */
  private static final class GenericVersion
      implements Version
  {
    private final org.eclipse.aether.version.Version version;

    private GenericVersion(final org.eclipse.aether.version.Version version) {
      this.version = version;
    }

    @Override
    public int compareTo(final Version other) {
      return version.compareTo(((GenericVersion) other).version);
    }

    @Override
    public String toString() {
      return version.toString();
    }
  }
}
