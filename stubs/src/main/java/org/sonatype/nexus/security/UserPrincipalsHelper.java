// Stand-in for the host program's API (not the real one): checks that principals still belong to a configured user.
package org.sonatype.nexus.security;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.security.SecuritySystem;
import org.sonatype.security.usermanagement.UserNotFoundException;

@Named
@Singleton
public class UserPrincipalsHelper
{
  private final SecuritySystem securitySystem;

  @Inject
  public UserPrincipalsHelper(final SecuritySystem securitySystem) {
    this.securitySystem = securitySystem;
  }

  /**
   * Only checks that the user exists and returns nothing, unlike Nexus, which returns the user's
   * status.
   */
  public void getUserStatus(final PrincipalCollection principals) throws UserNotFoundException {
    final String userId = String.valueOf(principals.getPrimaryPrincipal());
    if (!securitySystem.hasUser(userId)) {
      throw new UserNotFoundException(userId);
    }
  }
}
