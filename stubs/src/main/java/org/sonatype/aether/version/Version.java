// Stand-in for the host program's Aether version API (not the real one): a parsed version.
package org.sonatype.aether.version;

public interface Version
    extends Comparable<Version>
{
}
