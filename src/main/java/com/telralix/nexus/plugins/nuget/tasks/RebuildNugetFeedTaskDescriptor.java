/*
 * Describes the rebuild task to the scheduler: its id, display name and one repository selector
 * whose id is the parameter RebuildNugetFeedTask reads to pick a hosted repository.
 */
package com.telralix.nexus.plugins.nuget.tasks;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.RepoComboFormField;
import org.sonatype.nexus.tasks.descriptors.AbstractScheduledTaskDescriptor;

/**
 * Descriptor for {@link RebuildNugetFeedTask}.
 */
@Named("RebuildNugetFeed")
@Singleton
public final class RebuildNugetFeedTaskDescriptor
    extends AbstractScheduledTaskDescriptor
{
  public static final String ID = "RebuildNugetFeedTask";

  public static final String REPOSITORY_FIELD_ID = "repositoryId";

  private final List<FormField> formFields = ImmutableList.of( //
      new RepoComboFormField(REPOSITORY_FIELD_ID, "NuGet Hosted Repository",
          "Select the local hosted NuGet repository.", true));

  public String getId() {
    return ID;
  }

  public String getName() {
    return "Rebuild NuGet Feed";
  }

  public List<FormField> formFields() {
    return formFields;
  }
}
