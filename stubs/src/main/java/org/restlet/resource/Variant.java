// Stand-in for the Restlet 1.1 API (not the real library): a media type a resource can answer in.
package org.restlet.resource;

import org.restlet.data.MediaType;

public class Variant
{
  private final MediaType mediaType;

  public Variant(final MediaType mediaType) {
    this.mediaType = mediaType;
  }
}
