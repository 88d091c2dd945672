// Stand-in for the host program's API (not the real one): a group, retrieving through its members in order.
package org.sonatype.nexus.proxy.repository;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.item.StorageItem;

public abstract class AbstractGroupRepository
    extends AbstractRepository
    implements GroupRepository
{
  private List<Repository> memberRepositories = new ArrayList<>();

  public void setMemberRepositories(final List<Repository> memberRepositories) {
    this.memberRepositories = memberRepositories;
  }

  @Override
  public List<Repository> getTransitiveMemberRepositories() {
    final List<Repository> result = new ArrayList<>();
    for (Repository member : memberRepositories) {
      if (member.getRepositoryKind().isFacetAvailable(GroupRepository.class)) {
        result.addAll(member.adaptToFacet(GroupRepository.class).getTransitiveMemberRepositories());
      }
      else {
        result.add(member);
      }
    }
    return result;
  }

  @Override
  public StorageItem retrieveItem(final ResourceStoreRequest request) throws ItemNotFoundException, StorageException {
    for (Repository member : getTransitiveMemberRepositories()) {
      try {
        return member.retrieveItem(request);
      }
      catch (ItemNotFoundException e) {
        // try the next member
      }
    }
    throw new ItemNotFoundException(request);
  }
}
