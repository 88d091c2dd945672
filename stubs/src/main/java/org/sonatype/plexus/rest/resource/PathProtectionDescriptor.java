// Stand-in for the host program's API (not the real one): the security filters guarding a resource path.
package org.sonatype.plexus.rest.resource;

public class PathProtectionDescriptor
{
  private final String pathPattern;

  private final String filterExpression;

  public PathProtectionDescriptor(final String pathPattern, final String filterExpression) {
    this.pathPattern = pathPattern;
    this.filterExpression = filterExpression;
  }

  public String getPathPattern() {
    return pathPattern;
  }

  public String getFilterExpression() {
    return filterExpression;
  }
}
