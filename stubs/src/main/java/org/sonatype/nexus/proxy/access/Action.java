// Stand-in for the host program's API (not the real one): what a request does to an item.
package org.sonatype.nexus.proxy.access;

public enum Action
{
  read
}
