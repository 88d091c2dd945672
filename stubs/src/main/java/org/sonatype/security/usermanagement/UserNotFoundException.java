// Stand-in for the host program's security API (not the real one): no user of that id.
package org.sonatype.security.usermanagement;

public class UserNotFoundException
    extends Exception
{
  public UserNotFoundException(final String userId) {
    super("User not found: " + userId);
  }
}
