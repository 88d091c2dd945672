// Stand-in for the Restlet 1.1 API (not the real library): the decoded parameters of a query.
package org.restlet.data;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Form
{
  private final List<String[]> parameters = new ArrayList<>();

  public Form(final String query) {
    for (String pair : query.split("&")) {
      if (!pair.isEmpty()) {
        int eq = pair.indexOf('=');
        String name = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        parameters.add(new String[]{decode(name), decode(value)});
      }
    }
  }

  private static String decode(final String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }

  public String getFirstValue(final String name) {
    for (String[] parameter : parameters) {
      if (parameter[0].equals(name)) {
        return parameter[1];
      }
    }
    return null;
  }
}
