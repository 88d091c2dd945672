// Stand-in for the host program's API (not the real one): a shadow keeping links to its master's items.
package org.sonatype.nexus.proxy.repository;

import javax.inject.Inject;

import com.google.common.eventbus.Subscribe;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.events.RepositoryItemEvent;
import org.sonatype.nexus.proxy.events.RepositoryItemEventDelete;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.StorageLinkItem;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.Walker;

public abstract class AbstractShadowRepository
    extends AbstractRepository
    implements ShadowRepository
{
  @Inject
  private Walker walker;

  private Repository masterRepository;

  /**
   * This stub accepts any master and never throws, while Nexus rejects a master whose content
   * class does not suit the shadow.
   */
  public void setMasterRepository(final Repository masterRepository) throws IncompatibleMasterRepositoryException {
    this.masterRepository = masterRepository;
  }

  protected abstract StorageLinkItem createLink(StorageItem item)
      throws UnsupportedStorageOperationException, IllegalOperationException, StorageException;

  protected abstract void deleteLink(StorageItem item)
      throws UnsupportedStorageOperationException, IllegalOperationException, ItemNotFoundException, StorageException;

  /**
   * Follows the master: a stored item gets a link, a deleted one loses it.
   */
  @Subscribe
  public void onItemEvent(final RepositoryItemEvent event) throws Exception {
    if (event.getRepository() == masterRepository) {
      if (event instanceof RepositoryItemEventDelete) {
        deleteLink(event.getItem());
      }
      else {
        createLink(event.getItem());
      }
    }
  }

  @Override
  public void synchronizeWithMaster() {
    final DefaultWalkerContext context = new DefaultWalkerContext(masterRepository, new ResourceStoreRequest("/"), null);
    context.getProcessors().add((ctx, item) -> createLink(item));
    try {
      walker.walk(context);
    }
    catch (Exception e) {
      log.warn("Cannot synchronize " + getId() + " with " + masterRepository.getId(), e);
    }
  }
}
