// Stand-in for the host program's API (not the real one): a stored file.
package org.sonatype.nexus.proxy.item;

import java.io.IOException;
import java.io.InputStream;

public interface StorageFileItem
    extends StorageItem
{
  InputStream getInputStream() throws IOException;

  long getModified();
}
