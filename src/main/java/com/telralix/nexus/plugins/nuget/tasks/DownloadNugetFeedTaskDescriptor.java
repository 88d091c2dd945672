/*
 * Describes the feed download task to the scheduler: its id, display name and the form fields
 * whose ids DownloadNugetFeedTask reads as run parameters.
 */
package com.telralix.nexus.plugins.nuget.tasks;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.formfields.RepoComboFormField;
import org.sonatype.nexus.tasks.descriptors.AbstractScheduledTaskDescriptor;

/**
 * Descriptor for {@link DownloadNugetFeedTask}.
 */
@Named("DownloadNugetFeed")
@Singleton
public final class DownloadNugetFeedTaskDescriptor
    extends AbstractScheduledTaskDescriptor
{
  public static final String ID = "DownloadNugetFeedTask";

  public static final String REPOSITORY_FIELD_ID = "repositoryId";

  public static final String CLEAR_CACHE_FIELD_ID = "clearCache";

  public static final String ALL_VERSIONS_FIELD_ID = "allVersions";

  public static final String RETRIES_FIELD_ID = "retries";

  /**
   * The retries field starts at 3, the same value doRun falls back to when the parameter is
   * missing or unparsable. Both checkboxes are built with false as their last argument.
   */
  private final List<FormField> formFields = ImmutableList.of( //
      new RepoComboFormField(REPOSITORY_FIELD_ID, "NuGet Proxy Repository",
          "Select the remote NuGet proxy repository.", true), //
      new CheckboxFormField(CLEAR_CACHE_FIELD_ID, "Clear feed cache?",
          "Clear cache and re-fetch content? (one-time)", false), //
      new CheckboxFormField(ALL_VERSIONS_FIELD_ID, "Fetch all versions?",
          "Get all versions, not just latest release?", false), //
      new NumberTextFormField(RETRIES_FIELD_ID, "Retries", "Number of retries in case of a download failure", false)
          .withInitialValue(3));

  public String getId() {
    return ID;
  }

  public String getName() {
    return "Download NuGet Feed (DEPRECATED)";
  }

  public List<FormField> formFields() {
    return formFields;
  }
}
