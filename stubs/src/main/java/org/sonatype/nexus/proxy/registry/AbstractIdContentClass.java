// Stand-in for the host program's API (not the real one): a content class known by its id.
package org.sonatype.nexus.proxy.registry;

public abstract class AbstractIdContentClass
    implements ContentClass
{
}
