// Stand-in for the host program's API (not the real one): a number form field.
package org.sonatype.nexus.formfields;

public class NumberTextFormField
    extends FormField
{
  public NumberTextFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }
}
