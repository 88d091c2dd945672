package com.telralix.nexus.plugins.nuget.odata;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.sonatype.nexus.proxy.item.RepositoryItemUid;

/**
 * OData text forms shared by the gallery, the feed tasks and the REST resources.
 */
public final class ODataUtils
{
  /**
   * OData datetime text, always in UTC and with milliseconds, e.g. "2013-05-01T12:30:00.000".
   */
  private static final DateTimeFormatter DATETIME =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

  /**
   * The OData XML error document for the given status code and message; the message is escaped.
   */
  public static String error(final int code, final String message) {
    return "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>"
        + "<error xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">"
        + "<code>" + code + "</code><message xml:lang=\"en-US\">" + escape(message) + "</message></error>";
  }

  /**
   * Escapes the XML-significant characters of the given text.
   */
  static String escape(final String text) {
    // '&' goes first so that the entities made by the later replacements are not escaped again.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * @return the OData datetime text of the given millis
   */
  public static String datetime(final long millis) {
    // The formatter's UTC zone is what lets it format an Instant.
    return DATETIME.format(Instant.ofEpochMilli(millis));
  }

  /**
   * @return the millis of an OData datetime text in UTC, with or without fraction and trailing 'Z'
   */
  public static long datetime(final String text) {
    // LocalDateTime.parse rejects an offset, so a trailing Z is cut and the text is read as UTC:
    // "2013-05-01T12:30:00Z" gives 1367411400000.
    final String local = text.endsWith("Z") ? text.substring(0, text.length() - 1) : text;
    return LocalDateTime.parse(local).toInstant(ZoneOffset.UTC).toEpochMilli();
  }

  /**
   * @return the gallery LOCATION of a stored item: its repository id and path
   */
  public static String toSQL(final RepositoryItemUid uid) {
    return location(uid.getRepository().getId(), uid.getPath());
  }

  static String location(final String repositoryId, final String path) {
    // E.g. repository "releases" and path "/a.nupkg" give "releases:/a.nupkg".
    return repositoryId + ':' + path;
  }
}
