// Stand-in for the host program's API (not the real one): a field of a task's form.
package org.sonatype.nexus.formfields;

public abstract class FormField
{
  private final String id;

  protected FormField(final String id, final String label, final String helpText, final boolean required) {
    this.id = id;
  }

  /**
   * The value is dropped here; the host's field keeps it.
   */
  public FormField withInitialValue(final Object initialValue) {
    return this;
  }
}
