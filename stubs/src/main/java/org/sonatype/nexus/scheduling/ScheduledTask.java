// Stand-in for the host program's API (not the real one): a task as the scheduler stores it.
package org.sonatype.nexus.scheduling;

import java.util.HashMap;
import java.util.Map;

public class ScheduledTask<T>
{
  private final String name;

  private final AbstractNexusRepositoriesTask<T> task;

  private final Map<String, String> taskParams;

  public ScheduledTask(final String name, final AbstractNexusRepositoriesTask<T> task) {
    this.name = name;
    this.task = task;
    this.taskParams = new HashMap<>(task.getParameters());
  }

  public String getId() {
    return task.getId();
  }

  public String getName() {
    return name;
  }

  public AbstractNexusRepositoriesTask<T> getTask() {
    return task;
  }

  /**
   * The parameters as stored when scheduled or last updated.
   */
  public Map<String, String> getTaskParams() {
    return taskParams;
  }
}
