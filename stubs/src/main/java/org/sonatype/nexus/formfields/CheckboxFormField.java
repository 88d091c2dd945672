// Stand-in for the host program's API (not the real one): a yes/no form field.
package org.sonatype.nexus.formfields;

public class CheckboxFormField
    extends FormField
{
  public CheckboxFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }
}
