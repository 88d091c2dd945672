// Stand-in for the host program's API (not the real one): a failure of the local storage.
package org.sonatype.nexus.proxy;

import java.io.IOException;

public class StorageException
    extends IOException
{
  public StorageException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
