// Stand-in for the Restlet 1.1 API (not the real library): a response body.
package org.restlet.resource;

import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.MediaType;

public abstract class Representation
    extends Variant
{
  private boolean downloadable;

  private String downloadName;

  protected Representation(final MediaType mediaType) {
    super(mediaType);
  }

  public abstract void write(OutputStream out) throws IOException;

  public void setDownloadable(final boolean downloadable) {
    this.downloadable = downloadable;
  }

  public String getDownloadName() {
    return downloadName;
  }

  public void setDownloadName(final String downloadName) {
    this.downloadName = downloadName;
  }
}
