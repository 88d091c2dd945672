// Stand-in for the host program's API (not the real one): posted when the host stops.
package org.sonatype.nexus.proxy.events;

public class NexusStoppedEvent
{
}
