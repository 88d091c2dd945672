// Stand-in for the Restlet 1.1 API (not the real library): a character set.
package org.restlet.data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharacterSet
{
  public static final CharacterSet UTF_8 = new CharacterSet(StandardCharsets.UTF_8);

  private final Charset charset;

  public CharacterSet(final Charset charset) {
    this.charset = charset;
  }

  public Charset toCharset() {
    return charset;
  }
}
