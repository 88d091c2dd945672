// Stand-in for the host program's API (not the real one): starts components in order, stops them in reverse.
package org.sonatype.sisu.goodies.lifecycle.internal;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

public class LifecycleManagerImpl
{
  private final List<LifecycleSupport> components = new ArrayList<>();

  public void add(final LifecycleSupport component) {
    components.add(component);
  }

  public void start() throws Exception {
    for (LifecycleSupport component : components) {
      component.start();
    }
  }

  public void stop() throws Exception {
    for (int i = components.size() - 1; i >= 0; i--) {
      components.get(i).stop();
    }
  }

  public void clear() {
    components.clear();
  }
}
