// Stand-in for the host program's API (not the real one): a component that is started and stopped.
package org.sonatype.sisu.goodies.lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LifecycleSupport
{
  protected final Logger log = LoggerFactory.getLogger(getClass());

  private boolean started;

  public final synchronized void start() throws Exception {
    if (!started) {
      doStart();
      started = true;
    }
  }

  public final synchronized void stop() throws Exception {
    if (started) {
      started = false;
      doStop();
    }
  }

  protected void doStart() throws Exception {
  }

  protected void doStop() throws Exception {
  }

  protected void ensureStarted() {
    if (!started) {
      throw new IllegalStateException(getClass().getSimpleName() + " is not started");
    }
  }
}
