// Stand-in for the host program's API (not the real one): describes a kind of scheduled task.
package org.sonatype.nexus.tasks.descriptors;

public abstract class AbstractScheduledTaskDescriptor
{
  public abstract String getId();

  public abstract String getName();
}
