/*
 * Pulls a remote NuGet OData Atom feed into a consumer, one HTTP page at a time. cachePackageFeed
 * starts at the proxy's remote URL plus the query. read fetches and parses each page, with
 * retries. entries turns each Atom entry into a map of upper-case property keys plus a LOCATION in
 * the proxy. next finds the page's next link. Each page is parsed fully before any of its entries
 * reaches the consumer, and nothing is kept between calls.
 */
package com.telralix.nexus.plugins.nuget.feed;

import com.telralix.nexus.plugins.nuget.NugetStoreRequest;
import com.telralix.nexus.plugins.nuget.odata.ODataConsumer;
import com.telralix.nexus.plugins.nuget.odata.ODataUtils;
import com.telralix.nexus.plugins.nuget.proxy.NugetProxyRepository;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.item.RepositoryItemUid;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a remote NuGet OData Atom feed, page by page.
 */
@Named
@Singleton
public class NugetFeedFetcher
{
  /**
   * Namespace of the Atom entry and title elements.
   */
  private static final String ATOM = "http://www.w3.org/2005/Atom";

  /**
   * Namespace of the m:properties element and of the m:null attribute.
   */
  private static final String METADATA = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";

  private static final Logger log = LoggerFactory.getLogger(NugetFeedFetcher.class);

  /**
   * Hands the properties of each entry of the feed at the proxy's remote URL plus the query to the consumer, under
   * upper-case keys with the LOCATION the package would have in the proxy; follows the feed's next links if told to.
   * A page that fails is tried up to {@code retries} times, then the last error is thrown.
   */
  public void cachePackageFeed(final NugetProxyRepository proxy, final String query, final int retries,
                               final boolean followNext, final ODataConsumer consumer) throws IOException
  {
    // The remote URL ends with '/', so the query is appended directly; for example, "Packages()"
    // gives "<remote>Packages()".
    String url = proxy.getRemoteUrl() + query;
    while (null != url) {
      // If a page still fails after its retries, the walk stops there, but entries from earlier
      // pages have already been consumed.
      final Element feed = read(url, retries);
      for (Map<String, String> entry : entries(proxy, feed)) {
        consumer.consume(entry);
      }
      // next resolves the link against the current page's URL, and a null result ends the loop.
      url = followNext ? next(url, feed) : null;
    }
  }

  private static Element read(final String url, final int retries) throws IOException {
    // When retries is zero or negative the loop never runs and this exception is thrown, so
    // callers always get either a document or an exception.
    IOException failure = new IOException("No try to read " + url);
    for (int attempt = 1; attempt <= retries; attempt++) {
      try {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A non-200 status becomes an IOException, which the catch below counts as one failed try.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
        }
        try (InputStream in = connection.getInputStream()) {
          final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          // Without namespace awareness, getElementsByTagNameNS finds nothing and getLocalName
          // returns null, so no entries or properties would be read.
          factory.setNamespaceAware(true);
          return factory.newDocumentBuilder().parse(in).getDocumentElement();
        }
      }
      catch (IOException e) {
        failure = e;
      }
      catch (Exception e) {
        // Parser and configuration errors are wrapped so that the method throws only IOException.
        failure = new IOException("Unreadable feed at " + url, e);
      }
      // Every failed try is logged, including the last one, before it is rethrown.
      log.warn("Try {} of {} to read {} failed: {}", attempt, retries, url, failure.toString());
    }
    throw failure;
  }

  private static List<Map<String, String>> entries(final NugetProxyRepository proxy, final Element feed) {
    final List<Map<String, String>> entries = new ArrayList<>();
    // The search covers all descendants and returns them in document order.
    final NodeList nodes = feed.getElementsByTagNameNS(ATOM, "entry");
    for (int i = 0; i < nodes.getLength(); i++) {
      final Element entry = (Element) nodes.item(i);
      final Map<String, String> fields = new HashMap<>();
      // the package id may stand only in the entry's title
      final NodeList title = entry.getElementsByTagNameNS(ATOM, "title");
      if (title.getLength() > 0) {
        // The title is stored first so that a d:Id property, upper-cased to "ID", overrides it
        // below.
        fields.put("ID", title.item(0).getTextContent().trim());
      }
      final NodeList properties = entry.getElementsByTagNameNS(METADATA, "properties");
      // Only the children of the first m:properties element are visited, and whitespace text nodes
      // are skipped by the Element check.
      for (Node property = properties.getLength() > 0 ? properties.item(0).getFirstChild() : null; null != property;
           property = property.getNextSibling()) {
        // Properties marked m:null="true" are left out, so their key is absent rather than mapped
        // to empty text.
        if (property instanceof Element && !"true".equals(((Element) property).getAttributeNS(METADATA, "null"))) {
          // For example, d:Version is stored as "VERSION", the same key the gallery uses for its
          // column.
          fields.put(property.getLocalName().toUpperCase(), property.getTextContent());
        }
      }
      final String path = new NugetStoreRequest(fields.get("ID"), fields.get("VERSION"), false, false).getRequestPath();
      // toSQL yields "repositoryId:path", so a proxy with id "remote" gets "remote:" followed by
      // the request path.
      fields.put("LOCATION", ODataUtils.toSQL(new RepositoryItemUid(proxy, path)));
      entries.add(fields);
    }
    return entries;
  }

  private static String next(final String url, final Element feed) throws IOException {
    // Only direct children of the feed are checked, so links inside entries are ignored, and the
    // first rel="next" link wins.
    for (Node child = feed.getFirstChild(); null != child; child = child.getNextSibling()) {
      if (child instanceof Element && "link".equals(child.getLocalName())
          && "next".equals(((Element) child).getAttribute("rel"))) {
        // A relative href such as "Packages?$skip=100" is resolved against the page URL, so it
        // replaces that URL's last path segment and query.
        return new URL(new URL(url), ((Element) child).getAttribute("href")).toString();
      }
    }
    return null;
  }
}
