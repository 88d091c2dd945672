// Stand-in for the host program's API (not the real one): a repository whose items live in <work>/storage/<id>/.
package org.sonatype.nexus.proxy.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.inject.Inject;

import org.codehaus.plexus.util.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.Configurator;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.configuration.model.CRepositoryExternalConfigurationHolderFactory;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.access.AccessManager;
import org.sonatype.nexus.proxy.events.RepositoryItemEventDelete;
import org.sonatype.nexus.proxy.events.RepositoryItemEventStore;
import org.sonatype.nexus.proxy.item.DefaultStorageCollectionItem;
import org.sonatype.nexus.proxy.item.DefaultStorageFileItem;
import org.sonatype.nexus.proxy.item.DefaultStorageLinkItem;
import org.sonatype.nexus.proxy.item.RepositoryItemUid;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.StorageLinkItem;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.sisu.goodies.eventbus.EventBus;

public abstract class AbstractRepository
    implements Repository
{
  /**
   * A link is stored as a file holding this marker, then the target's repository id and path.
   */
  private static final String LINK = "LINK:";

  protected final Logger log = LoggerFactory.getLogger(getClass());

  @Inject
  private EventBus eventBus;

  @Inject
  private ApplicationConfiguration applicationConfiguration;

  @Inject
  private RepositoryRegistry repositoryRegistry;

  private CRepository configuration;

  @Override
  public String getId() {
    return configuration.getId();
  }

  @Override
  public String getName() {
    // In this stub the name is always the id, while in Nexus the name is a separate configured
    // value.
    return getId();
  }

  public CRepository getCurrentConfiguration() {
    return configuration;
  }

  @Override
  public <F> F adaptToFacet(final Class<F> facet) {
    // This stub casts without checking the repository kind, so an unsupported facet throws
    // ClassCastException here, unlike Nexus, which returns null.
    return facet.cast(this);
  }

  @Override
  public LocalStatus getLocalStatus() {
    // This stub always reports in service, while Nexus reports the configured status, which can be
    // out of service.
    return LocalStatus.IN_SERVICE;
  }

  @Override
  public AccessManager getAccessManager() {
    // The manager returned here allows every request, unlike the Nexus one, which can deny access.
    return (repository, request, action) -> { };
  }

  protected Configurator getConfigurator() {
    return null;
  }

  protected CRepositoryExternalConfigurationHolderFactory<?> getExternalConfigurationHolderFactory() {
    return null;
  }

  @Override
  public void configure(final CRepository config) throws Exception {
    this.configuration = config;
    file("/").mkdirs();
    if (null != getConfigurator()) {
      getConfigurator().configure(this, getExternalConfigurationHolderFactory().createExternalConfigurationHolder(config));
    }
  }

  private File file(final String path) {
    return new File(applicationConfiguration.getWorkingDirectory("storage/" + getId()), path);
  }

  @Override
  public StorageItem retrieveItem(final ResourceStoreRequest request) throws ItemNotFoundException, StorageException {
    final StorageItem item = localItem(request);
    if (item instanceof StorageLinkItem) {
      final RepositoryItemUid target = ((StorageLinkItem) item).getTarget();
      return target.getRepository().retrieveItem(new ResourceStoreRequest(target.getPath()));
    }
    return item;
  }

  /**
   * The item stored at the request's path, links not followed.
   */
  private StorageItem localItem(final ResourceStoreRequest request) throws ItemNotFoundException, StorageException {
    final File file = file(request.getRequestPath());
    if (file.isDirectory()) {
      return new DefaultStorageCollectionItem(this, request, file);
    }
    if (!file.isFile()) {
      throw new ItemNotFoundException(request);
    }
    try (InputStream in = new FileInputStream(file)) {
      if (LINK.equals(new String(in.readNBytes(LINK.length()), StandardCharsets.ISO_8859_1))) {
        final String[] target = new String(in.readAllBytes(), StandardCharsets.UTF_8).split(":", 2);
        final RepositoryItemUid uid = new RepositoryItemUid(repositoryRegistry.getRepository(target[0]), target[1]);
        return new DefaultStorageLinkItem(this, request, true, false, uid);
      }
    }
    catch (IOException | NoSuchRepositoryException e) {
      throw new StorageException("Cannot read " + file, e);
    }
    return new DefaultStorageFileItem(this, request, file);
  }

  /**
   * This stub ignores the attributes argument.
   */
  @Override
  public void storeItem(final ResourceStoreRequest request, final InputStream input, final Map<String, String> attributes)
      throws StorageException
  {
    final File file = file(request.getRequestPath());
    try {
      file.getParentFile().mkdirs();
      Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e) {
      throw new StorageException("Cannot store " + file, e);
    }
    eventBus.post(new RepositoryItemEventStore(this, new DefaultStorageFileItem(this, request, file)));
  }

  @Override
  public void storeItem(final boolean fromTask, final StorageItem item) throws StorageException {
    // In this stub only link items can be stored this way, since any other item fails this cast,
    // while Nexus stores files and collections through this method too.
    final RepositoryItemUid target = ((StorageLinkItem) item).getTarget();
    final File file = file(item.getPath());
    try {
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), (LINK + target.getRepository().getId() + ':' + target.getPath()).getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      throw new StorageException("Cannot store " + file, e);
    }
    eventBus.post(new RepositoryItemEventStore(this, item));
  }

  @Override
  public void deleteItem(final boolean fromTask, final ResourceStoreRequest request)
      throws ItemNotFoundException, StorageException
  {
    final StorageItem item = localItem(request);
    try {
      FileUtils.forceDelete(file(request.getRequestPath()));
    }
    catch (IOException e) {
      throw new StorageException("Cannot delete " + item, e);
    }
    eventBus.post(new RepositoryItemEventDelete(this, item));
  }
}
