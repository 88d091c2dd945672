// Stand-in for the host program's Aether version API (not the real one): parses versions.
package org.sonatype.aether.version;

public interface VersionScheme
{
  Version parseVersion(String version) throws InvalidVersionSpecificationException;
}
