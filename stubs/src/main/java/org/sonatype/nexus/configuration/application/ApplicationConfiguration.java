// Stand-in for the host program's API (not the real one): the working directories under the work folder.
package org.sonatype.nexus.configuration.application;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class ApplicationConfiguration
{
  private final File workingDirectory;

  @Inject
  public ApplicationConfiguration(@Named("${nexus-work}") final String workingDirectory) {
    this.workingDirectory = new File(workingDirectory);
  }

  public File getWorkingDirectory(final String key) {
    return new File(workingDirectory, key);
  }
}
