// Stand-in for the host program's API (not the real one): the storage does not support the operation.
package org.sonatype.nexus.proxy.storage;

public class UnsupportedStorageOperationException
    extends Exception
{
  public UnsupportedStorageOperationException(final String message) {
    super(message);
  }
}
