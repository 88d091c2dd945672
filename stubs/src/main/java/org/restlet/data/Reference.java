// Stand-in for the Restlet 1.1 API (not the real library): a URI reference.
package org.restlet.data;

public class Reference
{
  private final String uri;

  public Reference(final String uri) {
    this.uri = uri;
  }

  public Form getQueryAsForm() {
    // A fragment stays in the query here, unlike Restlet.
    int query = uri.indexOf('?');
    return new Form(query < 0 ? "" : uri.substring(query + 1));
  }

  @Override
  public String toString() {
    return uri;
  }
}
