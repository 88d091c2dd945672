package com.telralix.nexus.plugins.nuget;

import java.util.Map;

/**
 * NuGet gallery component exposes a means of storing, retrieving and querying packages.
 *
 */
public interface NugetGallery
{
    /**
     * @param names The names of the repositories the search will be performed upon.
     * @param filter The query filter of the request.
     * @param baseUrl A base URL which will be used to generate the urls in the response.
     * @return The number of found packages.
     */
    int count(Iterable<String> names, String filter, String baseUrl);

    /**
     * @param names The names of the repositories the search will be performed upon.
     * @param baseUrl A base URL which will be used to generate the urls in the response.
     * @param servicePath The service path, derived from the request.
     * @param query The query string from the request.
     * @return The Atom feed of found packages.
     */
    String feed(Iterable<String> names, String baseUrl, String servicePath, String query);

    /**
     *
     * @param names The names of the repositories the search will be performed upon.
     * @param baseUrl A base URL which will be used to generate the urls in the response.
     * @param servicePath The service path, derived from the request.
     * @param query The query string from the request.
     * @return A single package as an Atom feed.
     */
    String entry(Iterable<String> names, String baseUrl, String servicePath, String query);

    /**
     * Locate a specific package.
     * @param names The names of the repositories the search will be performed upon.
     * @param repositoryId The artifact's repository ID.
     * @param path The repository path of the actual package.
     * @return The absolute path to the package or null if not found or can't be accessed.
     */
    String locate(Iterable<String> names, String repositoryId, String path);

    /**
     * Retrieve the coordinates for a package by its properties.
     * @param path The repository path of the actual package.
     * @return the coordinates components, or null if the path does not identify a known package.
     */
    String[] identify(String path);

    /**
     * Store NuGet package entry coordinates and metadata, or update.
     * @param repositoryId The artifact's repository ID.
     * @param attributes The package's coordinates and metadata.
     * @return true if added, false if updated
     */
    boolean put(String repositoryId, Map<String, String> attributes);

    /**
     * Delete an entry from gallery.
     * @param path The repository path of the actual package.
     * @param repositoryId The artifact's repository ID.
     * @return true if removed, false if not found
     */
    boolean delete(String repositoryId, String path);

    /**
     * @return The timestamp of the latest update caught by the gallery or 0 if no updates yet.
     */
    long latestUpdate(String repositoryId);

    /**
     * Updates the timestamp of the latest gallery data feed update.
     * <p>
     * If indexation fails, it's more appropriate to leave the latest update
     *  to its current value.
     *
     * @param timestamp The new timestamp to force, which is normally the
     *                  last operation's date.
     */
    void setLatestUpdate(String repositoryId, long timestamp);

   /**
    * Drop NuGet gallery and index for repository.
    * <p>
    * Note: This will force a reindex the next time it is used.
    * @return the number of rows of the gallery
    */
    int drop(String repositoryId);
}
