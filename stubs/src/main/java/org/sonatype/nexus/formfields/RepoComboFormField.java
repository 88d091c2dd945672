// Stand-in for the host program's API (not the real one): a form field choosing a repository.
package org.sonatype.nexus.formfields;

public class RepoComboFormField
    extends FormField
{
  public RepoComboFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }
}
