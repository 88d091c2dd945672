// Stand-in for the host program's security API (not the real one): configured users over Shiro, and the active realms.
package org.sonatype.security;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.config.Ini;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.text.IniRealm;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

@Named
@Singleton
public class SecuritySystem
{
  private final Map<String, String> users = new LinkedHashMap<>();

  private final Map<String, List<String>> permissions = new LinkedHashMap<>();

  private final List<String> realms = new ArrayList<>();

  public void addUser(final String userId, final String password, final List<String> userPermissions) {
    users.put(userId, password);
    permissions.put(userId, userPermissions);
  }

  public void addRealm(final String realm) {
    realms.add(realm);
  }

  /**
   * Puts the configured users in force for this thread: each user has a role of its own holding its permissions.
   */
  public void start() {
    final Ini ini = new Ini();
    final Ini.Section userSection = ini.addSection(IniRealm.USERS_SECTION_NAME);
    final Ini.Section roleSection = ini.addSection(IniRealm.ROLES_SECTION_NAME);
    for (Map.Entry<String, String> user : users.entrySet()) {
      userSection.put(user.getKey(), user.getValue() + ", " + user.getKey());
      roleSection.put(user.getKey(), String.join(", ", permissions.get(user.getKey())));
    }
    ThreadContext.remove();
    final DefaultSecurityManager securityManager = new DefaultSecurityManager(new IniRealm(ini));
    ((DefaultSessionManager) securityManager.getSessionManager()).setSessionValidationSchedulerEnabled(false);
    SecurityUtils.setSecurityManager(securityManager);
  }

  public boolean hasUser(final String userId) {
    return users.containsKey(userId);
  }

  public List<String> getRealms() {
    return realms;
  }

  public Subject getSubject() {
    return SecurityUtils.getSubject();
  }
}
