package com.telralix.nexus.plugins.nuget.security;

import java.util.List;

import org.apache.shiro.subject.PrincipalCollection;

/**
 * Keeps one NuGet API key per user.
 */
public interface NugetApiKeyStore
{
  /**
   * @return a new key for the principals, replacing any earlier one
   */
  char[] createApiKey(PrincipalCollection principals);

  /**
   * @return the principals' key, or null if they have none
   */
  char[] getApiKey(PrincipalCollection principals);

  /**
   * @return the principals owning the key, or null if the key is unknown
   */
  PrincipalCollection getPrincipals(char[] apiKey);

  /**
   * Removes the principals' key, if any.
   */
  void deleteApiKey(PrincipalCollection principals);

  /**
   * Deletes the keys of users that no longer exist.
   */
  void purgeApiKeys();

  /**
   * Every stored key together with its principals.
   */
  List<NugetApiKeyRecord> records();
}
