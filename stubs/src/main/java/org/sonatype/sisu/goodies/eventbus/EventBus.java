// Stand-in for the host program's API (not the real one): the event bus, handing on to Guava's.
package org.sonatype.sisu.goodies.eventbus;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class EventBus
{
  private final com.google.common.eventbus.EventBus bus = new com.google.common.eventbus.EventBus();

  public void register(final Object handler) {
    bus.register(handler);
  }

  public void unregister(final Object handler) {
    bus.unregister(handler);
  }

  public void post(final Object event) {
    bus.post(event);
  }
}
