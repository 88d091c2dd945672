// Stand-in for the host program's API (not the real one): a group's member ids from its external configuration.
package org.sonatype.nexus.proxy.repository;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.plexus.util.xml.Xpp3Dom;

public abstract class AbstractGroupRepositoryConfiguration
{
  private final Xpp3Dom configuration;

  protected AbstractGroupRepositoryConfiguration(final Xpp3Dom configuration) {
    this.configuration = configuration;
  }

  public List<String> getMemberRepositoryIds() {
    final List<String> ids = new ArrayList<>();
    final Xpp3Dom members = null == configuration ? null : configuration.getChild("memberRepositories");
    if (null != members) {
      for (Xpp3Dom member : members.getChildren("memberRepository")) {
        ids.add(member.getValue());
      }
    }
    return ids;
  }
}
