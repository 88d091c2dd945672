package com.telralix.nexus.plugins.nuget;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;

public final class NugetUtils
{
    /**
     * @param path The repository path of the actual package.
     * @return flag indicating whether is a possible nuget package
     */
    public static boolean isNupkg(final String path) {
        // Suffix check only, so any path ending in .nupkg or .nar counts.
        return path.endsWith(".nupkg") || path.endsWith(".nar");
    }

    /**
     * @param storageItem The item being requested.
     * @return flag indicating whether the request is for a nuget package
     */
    public static boolean isNupkg(final StorageItem storageItem) {
        // Directories and other non-file items are never treated as packages, whatever their path.
        return storageItem instanceof StorageFileItem && isNupkg(storageItem.getPath());
    }
}
