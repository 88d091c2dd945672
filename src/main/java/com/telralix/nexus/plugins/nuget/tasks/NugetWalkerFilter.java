/*
 * Limits a repository walk to .nupkg items and skips every collection whose name starts with a
 * dot.
 */
package com.telralix.nexus.plugins.nuget.tasks;

import com.telralix.nexus.plugins.nuget.NugetUtils;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * NuGet {@link WalkerFilter}.
 */
public final class NugetWalkerFilter
    implements WalkerFilter
{
  public boolean shouldProcessRecursively(final WalkerContext context, final StorageCollectionItem coll) {
    // Returning false stops the walk from descending, so nothing beneath a dot-named folder is
    // visited.
    return !coll.getName().startsWith(".");
  }

  public boolean shouldProcess(final WalkerContext context, final StorageItem item) {
    return NugetUtils.isNupkg(item);
  }
}
