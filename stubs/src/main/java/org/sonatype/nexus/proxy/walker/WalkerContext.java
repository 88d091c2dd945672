// Stand-in for the host program's API (not the real one): where a walk starts, its filter and processors.
package org.sonatype.nexus.proxy.walker;

import java.util.List;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public interface WalkerContext
{
  Repository getRepository();

  ResourceStoreRequest getResourceStoreRequest();

  WalkerFilter getFilter();

  List<WalkerProcessor> getProcessors();
}
