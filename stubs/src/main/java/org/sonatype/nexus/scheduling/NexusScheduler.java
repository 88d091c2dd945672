// Stand-in for the host program's API (not the real one): keeps tasks by id and runs them.
package org.sonatype.nexus.scheduling;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class NexusScheduler
{
  private final Map<String, ScheduledTask<?>> tasks = new LinkedHashMap<>();

  private int lastId;

  /**
   * Stores the task under a new id and runs it once, now.
   */
  public <T> ScheduledTask<T> submit(final String name, final AbstractNexusRepositoriesTask<T> task) throws Exception {
    task.setId(String.valueOf(++lastId));
    final ScheduledTask<T> scheduled = new ScheduledTask<>(name, task);
    tasks.put(task.getId(), scheduled);
    // Runs the task on the calling thread before returning, unlike Nexus, which runs submitted
    // tasks on its own threads.
    task.call();
    return scheduled;
  }

  public ScheduledTask<?> getTaskById(final String id) {
    return tasks.get(id);
  }

  public <T> void updateSchedule(final ScheduledTask<T> task) {
    tasks.put(task.getId(), new ScheduledTask<>(task.getName(), task.getTask()));
  }
}
