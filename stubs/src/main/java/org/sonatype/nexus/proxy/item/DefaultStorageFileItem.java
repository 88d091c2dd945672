// Stand-in for the host program's API (not the real one): a file in a repository's local storage.
package org.sonatype.nexus.proxy.item;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public class DefaultStorageFileItem
    extends AbstractStorageItem
    implements StorageFileItem
{
  private final File file;

  public DefaultStorageFileItem(final Repository repository, final ResourceStoreRequest request, final File file) {
    super(repository, request);
    this.file = file;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return new FileInputStream(file);
  }

  @Override
  public long getModified() {
    return file.lastModified();
  }
}
