// Stand-in for the host program's API (not the real one): a walk's settings.
package org.sonatype.nexus.proxy.walker;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public class DefaultWalkerContext
    implements WalkerContext
{
  private final Repository repository;

  private final ResourceStoreRequest request;

  private final WalkerFilter filter;

  private final List<WalkerProcessor> processors = new ArrayList<>();

  public DefaultWalkerContext(final Repository repository, final ResourceStoreRequest request, final WalkerFilter filter) {
    this.repository = repository;
    this.request = request;
    this.filter = filter;
  }

  @Override
  public Repository getRepository() {
    return repository;
  }

  @Override
  public ResourceStoreRequest getResourceStoreRequest() {
    return request;
  }

  @Override
  public WalkerFilter getFilter() {
    return filter;
  }

  @Override
  public List<WalkerProcessor> getProcessors() {
    return processors;
  }
}
