// Stand-in for the host program's API (not the real one): a stored file as a response body.
package org.sonatype.nexus.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;
import org.restlet.resource.Representation;
import org.sonatype.nexus.proxy.item.StorageFileItem;

public class StorageFileItemRepresentation
    extends Representation
{
  private final StorageFileItem file;

  public StorageFileItemRepresentation(final StorageFileItem file) {
    super(MediaType.APPLICATION_OCTET_STREAM);
    this.file = file;
  }

  @Override
  public void write(final OutputStream out) throws IOException {
    try (InputStream in = file.getInputStream()) {
      in.transferTo(out);
    }
  }
}
