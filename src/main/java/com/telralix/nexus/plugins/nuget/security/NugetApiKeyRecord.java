/*
 * Pairs a principal collection with its API key characters. The array is kept and returned as
 * given, so a caller's changes to it show through.
 */
package com.telralix.nexus.plugins.nuget.security;

import org.apache.shiro.subject.PrincipalCollection;

/**
 * A stored NuGet API key and the principals owning it.
 */
public final class NugetApiKeyRecord
{
  private final PrincipalCollection principals;

  private final char[] apiKey;

  public NugetApiKeyRecord(final PrincipalCollection principals, final char[] apiKey) {
    this.principals = principals;
    this.apiKey = apiKey;
  }

  public PrincipalCollection getPrincipals() {
    return principals;
  }

  public char[] getApiKey() {
    return apiKey;
  }
}
