/*
 * Drives the NuGet API-key REST resource through launcher command lines and checks the key store
 * behind it. Answers come back as the status code, a newline and the body, so the tests compare
 * whole strings. A key must survive a host restart on the same work folder, and keys of users who
 * no longer exist must be purged.
 */
package com.telralix.nexus.plugins.nuget.rest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import com.telralix.nexus.plugins.nuget.TestSupport;
import com.telralix.nexus.plugins.nuget.security.NugetApiKeyRecord;
import com.telralix.nexus.plugins.nuget.security.NugetApiKeyStore;
import host.Launcher;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NugetApiKeysResourceTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Launcher launcher;

  @After
  public void stop() {
    launcher.stop();
  }

  @Test
  public void keyIsMadeOnceReplacedOnPostAndKept() throws Exception {
    launcher = TestSupport.start(folder.getRoot(), "");
    // Before any login the resource answers 401. The guest account lacks the needed permission, so
    // it gets 403.
    assertEquals("401", launcher.run("GET /apikeys/nuget"));
    launcher.run("login guest guest123");
    assertEquals("403", launcher.run("GET /apikeys/nuget"));
    launcher.run("login admin admin123");
    final String key = launcher.run("GET /apikeys/nuget");
    // A key has the 36-character hex-and-dash form of a UUID. It is created on the first GET and
    // returned unchanged by later GETs.
    assertTrue(key, key.matches("200\n[-0-9a-f]{36}"));
    assertEquals(key, launcher.run("GET /apikeys/nuget"));
    // POST replaces the key, and later GETs return the new one.
    final String replaced = launcher.run("POST /apikeys/nuget");
    assertNotEquals(key, replaced);
    assertEquals(replaced, launcher.run("GET /apikeys/nuget"));
    launcher.stop();

    launcher = TestSupport.start(folder.getRoot(), "");
    launcher.run("login admin admin123");
    assertEquals(replaced, launcher.run("GET /apikeys/nuget"));
  }

  @Test
  public void withoutTheRealmThe501KeepsItsLineBreak() throws Exception {
    // The nexus.xml written here has its REMOTE and REALMS placeholders blanked, so the API-key
    // realm is not enabled. POST then answers 501, with the HTML message starting on the line
    // after the status.
    Files.writeString(new File(folder.getRoot(), "nexus.xml").toPath(),
        TestSupport.NEXUS_XML.replace("REMOTE", "").replace("REALMS", ""));
    launcher = TestSupport.start(folder.getRoot(), "");
    launcher.run("login admin admin123");
    final String answer = launcher.run("POST /apikeys/nuget");
    assertTrue(answer, answer.startsWith("501\n<html><body><error>The NuGet API-Key Security Realm is currently"
        + " disabled in Nexus.<br/>Go to Administration"));
  }

  @Test
  public void storeResolvesKeysAndPurgesKeysOfGoneUsers() throws Exception {
    launcher = TestSupport.start(folder.getRoot(), "");
    final NugetApiKeyStore store = launcher.bean(NugetApiKeyStore.class, "odata");
    launcher.run("login admin admin123");
    // substring(4) strips the leading 200 and its newline, leaving the bare key.
    final String key = launcher.run("GET /apikeys/nuget").substring(4);
    assertEquals("admin", store.getPrincipals(key.toCharArray()).getPrimaryPrincipal());
    assertNull(store.getPrincipals("unknown".toCharArray()));

    // Creates a key for a principal that no configured user has. purgeApiKeys removes it and keeps
    // admin's key unchanged.
    store.createApiKey(new SimplePrincipalCollection("ghost", "gone"));
    assertEquals(2, store.records().size());
    store.purgeApiKeys();
    final List<NugetApiKeyRecord> records = store.records();
    assertEquals(1, records.size());
    assertEquals("admin", records.get(0).getPrincipals().getPrimaryPrincipal());
    assertEquals(key, new String(records.get(0).getApiKey()));
  }
}
