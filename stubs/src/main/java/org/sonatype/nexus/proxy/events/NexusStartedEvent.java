// Stand-in for the host program's API (not the real one): posted once the host has started.
package org.sonatype.nexus.proxy.events;

public class NexusStartedEvent
{
}
