/*
 * Extracts gallery attributes from a NuGet package's bytes. nuspec scans the zip for a .nuspec
 * entry at its root, and metadata parses that entry into upper-case keys plus a DEPENDENCIES
 * string. header keeps only ID and VERSION. consumeItem reads the stored item into memory once, so
 * the same bytes serve both the parse and the size and SHA-512 hash; it then adds LOCATION and
 * dates. Any input that is not a readable package surfaces as IllegalArgumentException.
 */
package com.telralix.nexus.plugins.nuget.odata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the metadata of a NuGet package (a zip holding a .nuspec) into gallery attributes.
 */
public final class NuspecSplicer
{
  /**
   * The .nuspec metadata elements the gallery keeps, under their upper-case keys.
   */
  private static final String[] METADATA = {"id", "version", "title", "authors", "description", "summary",
      "releaseNotes", "copyright", "language", "tags", "licenseUrl", "projectUrl", "iconUrl",
      "requireLicenseAcceptance"};

  /**
   * @return the package's ID and VERSION
   * @throws IllegalArgumentException if the stream is no NuGet package
   */
  public static Map<String, String> header(final InputStream input) throws IOException {
    // The whole .nuspec is parsed even though only two keys are kept; both are present because
    // metadata throws without them.
    final Map<String, String> metadata = nuspec(input);
    final Map<String, String> header = new HashMap<>();
    header.put("ID", metadata.get("ID"));
    header.put("VERSION", metadata.get("VERSION"));
    return header;
  }

  /**
   * @return the gallery attributes of a stored package: its metadata, LOCATION, size, hash and dates
   * @throws IllegalArgumentException if the item is no NuGet package
   */
  public static Map<String, String> consumeItem(final StorageFileItem item) throws IOException {
    final byte[] content;
    try (InputStream input = item.getInputStream()) {
      // The bytes are needed twice, for the zip parse and for the size and hash, and the stream
      // can be read only once.
      content = input.readAllBytes();
    }
    final Map<String, String> attributes = nuspec(new ByteArrayInputStream(content));
    attributes.put("LOCATION", ODataUtils.toSQL(item.getRepositoryItemUid()));
    // The size is that of the whole package, not of the .nuspec.
    attributes.put("PACKAGESIZE", String.valueOf(content.length));
    try {
      // The 64-byte SHA-512 digest becomes 88 Base64 characters.
      attributes.put("PACKAGEHASH", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(content)));
    }
    catch (NoSuchAlgorithmException e) {
      // The checked exception is turned into an unchecked one so that the method keeps its
      // signature.
      throw new IllegalStateException(e);
    }
    attributes.put("PACKAGEHASHALGORITHM", "SHA512");
    // One modification time fills all three dates, because the item carries no separate creation
    // or publish time.
    final String modified = ODataUtils.datetime(item.getModified());
    attributes.put("CREATED", modified);
    attributes.put("PUBLISHED", modified);
    attributes.put("LASTUPDATED", modified);
    return attributes;
  }

  private static Map<String, String> nuspec(final InputStream input) throws IOException {
    final ZipInputStream zip = new ZipInputStream(input);
    try {
      for (ZipEntry entry = zip.getNextEntry(); null != entry; entry = zip.getNextEntry()) {
        // Only entries at the zip root count, so a .nuspec inside a folder is ignored; the first
        // match wins.
        if (!entry.getName().contains("/") && entry.getName().endsWith(".nuspec")) {
          // The zip stream is positioned at this entry's data, so the parser reads just the
          // .nuspec.
          return metadata(zip);
        }
      }
    }
    catch (IOException e) {
      // Both a corrupt zip and trouble reading the underlying stream are reported as "not a
      // package".
      throw new IllegalArgumentException("Not a NuGet package: " + e.getMessage(), e);
    }
    // This is also reached for a stream that is not a zip at all, because such a stream yields no
    // entries.
    throw new IllegalArgumentException("Not a NuGet package: it holds no .nuspec");
  }

  private static Map<String, String> metadata(final InputStream nuspec) {
    final Element metadata;
    try {
      // The factory is not namespace-aware, so getElementsByTagName matches the unprefixed nuspec
      // tags by name despite their default namespace.
      final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(nuspec).getDocumentElement();
      // This is null when the document has no metadata element; the loop below handles that case.
      metadata = (Element) root.getElementsByTagName("metadata").item(0);
    }
    catch (Exception e) {
      throw new IllegalArgumentException("Not a NuGet package: unreadable .nuspec", e);
    }
    final Map<String, String> attributes = new HashMap<>();
    for (String name : METADATA) {
      final NodeList nodes = null == metadata ? null : metadata.getElementsByTagName(name);
      if (null != nodes && nodes.getLength() > 0) {
        // For example, "releaseNotes" is stored as "RELEASENOTES", matching the gallery column;
        // only the first match per name counts.
        attributes.put(name.toUpperCase(), nodes.item(0).getTextContent().trim());
      }
    }
    // Because a missing metadata element leaves ID absent, metadata is known to be non-null below.
    if (null == attributes.get("ID") || null == attributes.get("VERSION")) {
      throw new IllegalArgumentException("Not a NuGet package: the .nuspec names no id and version");
    }
    // Dependencies in the feed's form: id:version:targetFramework, joined by '|'.
    final List<String> dependencies = new ArrayList<>();
    // This collects every dependency element under metadata, whether it is listed flat or inside
    // framework groups.
    final NodeList nodes = metadata.getElementsByTagName("dependency");
    for (int i = 0; i < nodes.getLength(); i++) {
      final Element dependency = (Element) nodes.item(i);
      final Node parent = dependency.getParentNode();
      // The parent is a group element carrying targetFramework, or a plain dependencies element,
      // for which getAttribute gives "". For example, Dep [1.0,) becomes "Dep:[1.0,):".
      final String framework = parent instanceof Element ? ((Element) parent).getAttribute("targetFramework") : "";
      dependencies.add(dependency.getAttribute("id") + ':' + dependency.getAttribute("version") + ':' + framework);
    }
    // A package without dependencies stores "" rather than leaving the key out.
    attributes.put("DEPENDENCIES", String.join("|", dependencies));
    return attributes;
  }
}
