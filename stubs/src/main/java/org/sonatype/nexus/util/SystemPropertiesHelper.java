// Stand-in for the host program's API (not the real one): reads system properties.
package org.sonatype.nexus.util;

public final class SystemPropertiesHelper
{
  public static boolean getBoolean(final String key, final boolean defaultValue) {
    String value = System.getProperty(key);
    return null == value ? defaultValue : Boolean.parseBoolean(value);
  }
}
