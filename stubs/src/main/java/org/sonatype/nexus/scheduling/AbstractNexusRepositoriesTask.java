// Stand-in for the host program's API (not the real one): a task on one or all repositories, with its parameters.
package org.sonatype.nexus.scheduling;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;

public abstract class AbstractNexusRepositoriesTask<T>
{
  protected final Logger log = LoggerFactory.getLogger(getClass());

  @Inject
  private RepositoryRegistry repositoryRegistry;

  private final Map<String, String> parameters = new HashMap<>();

  private String id;

  protected abstract String getRepositoryFieldId();

  protected abstract T doRun() throws Exception;

  protected abstract String getAction();

  protected abstract String getMessage();

  public T call() throws Exception {
    log.info("{}: {}", getAction(), getMessage());
    return doRun();
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public String getParameter(final String key) {
    return parameters.get(key);
  }

  public void addParameter(final String key, final String value) {
    parameters.put(key, value);
  }

  protected String getRepositoryId() {
    return getParameter(getRepositoryFieldId());
  }

  protected String getRepositoryName() {
    try {
      return repositoryRegistry.getRepository(getRepositoryId()).getName();
    }
    catch (NoSuchRepositoryException e) {
      return getRepositoryId();
    }
  }

  protected RepositoryRegistry getRepositoryRegistry() {
    return repositoryRegistry;
  }

  protected void checkInterruption() {
    if (Thread.currentThread().isInterrupted()) {
      throw new CancellationException(getAction() + " cancelled");
    }
  }
}
