// Stand-in for the Restlet 1.1 API (not the real library): a text body.
package org.restlet.resource;

import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;

public class StringRepresentation
    extends Representation
{
  private final String text;

  private final CharacterSet characterSet;

  /**
   * Ignores the language argument, whereas Restlet records it among the representation's
   * languages.
   */
  public StringRepresentation(final CharSequence text, final MediaType mediaType, final Object language,
                              final CharacterSet characterSet)
  {
    super(mediaType);
    this.text = text.toString();
    this.characterSet = characterSet;
  }

  public String getText() {
    return text;
  }

  @Override
  public void write(final OutputStream out) throws IOException {
    out.write(text.getBytes(characterSet.toCharset()));
  }
}
