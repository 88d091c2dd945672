// Stand-in for the host program's API (not the real one): a field of a task's form.
package org.sonatype.nexus.formfields;

public abstract class FormField
{
  private final String id;

  private final String label;

  private final String helpText;

  private final boolean required;

  private Object initialValue;

  protected FormField(final String id, final String label, final String helpText, final boolean required) {
    this.id = id;
    this.label = label;
    this.helpText = helpText;
    this.required = required;
  }

  public FormField withInitialValue(final Object initialValue) {
    this.initialValue = initialValue;
    return this;
  }

  public String getId() {
    return id;
  }
}
