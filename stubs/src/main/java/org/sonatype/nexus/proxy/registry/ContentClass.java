// Stand-in for the host program's API (not the real one): the kind of content a repository holds.
package org.sonatype.nexus.proxy.registry;

public interface ContentClass
{
  String getId();

  String getName();
}
