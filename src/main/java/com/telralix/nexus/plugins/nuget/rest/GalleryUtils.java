/*
 * Converts exceptions and strings into Restlet responses for the NuGet endpoints.
 * throwResourceException is the central mapper from proxy, parser, I/O and argument exceptions to
 * HTTP statuses, and it throws on every path. xmlErrorMessage and htmlErrorMessage call it, catch
 * the resulting ResourceException, and render it as an OData or HTML error body. They leave the
 * response status untouched when the forceSuccess query parameter is true. text, html, xml and
 * file wrap content as UTF-8 string representations or as a downloadable stored file.
 */
package com.telralix.nexus.plugins.nuget.rest;

import com.google.common.base.Strings;
import com.telralix.nexus.plugins.nuget.odata.ODataUtils;

import java.io.IOException;

import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.slf4j.Logger;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.IllegalRequestException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.NoSuchResourceStoreException;
import org.sonatype.nexus.proxy.RepositoryNotAvailableException;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;
import org.sonatype.nexus.rest.AbstractResourceStoreContentPlexusResource;
import org.sonatype.nexus.rest.NoSuchRepositoryAccessException;
import org.sonatype.nexus.rest.StorageFileItemRepresentation;
import org.sonatype.nexus.web.ErrorStatusRuntimeException;

/**
 * Gallery utils.
 */
public final class GalleryUtils
{
  /**
   * Generates OData XML error markup for exceptions, carefully observing the 'forceSuccess' query parameter.
   */
  public static Object xmlErrorMessage(final Request request, final Response response, final Logger log, final Exception cause) {
    // Stays null when forceSuccess suppresses the status, and the OData body then reports code
    // 200.
    Status status = null;
    String error = "unknown";
    try {
      // Called only for the ResourceException it throws; the catch below does all the rendering.
      throwResourceException(request, response, log, cause);
    }
    catch (ResourceException e) {
      Reference ref = request.getResourceRef();
      log.debug("Error handling: " + ref, cause);
      // Boolean.parseBoolean accepts only "true", ignoring case; an absent parameter gives null,
      // which parses as false, so the mapped status is applied.
      if (!Boolean.parseBoolean(ref.getQueryAsForm().getFirstValue("forceSuccess"))) {
        status = e.getStatus();
        response.setStatus(status);
      }
      error = Strings.nullToEmpty(e.getMessage());
      // Any message mentioning SQL is replaced by a generic OData syntax message; for example,
      // "SQL error near x" becomes "Bad Request - Error in query syntax.".
      if (error.contains("SQL")) {
        error = "Bad Request - Error in query syntax.";
      }
    }
    // For example, a 404 under forceSuccess=true keeps the HTTP status as it was and produces a
    // body with code 200 and the 404 message.
    return ODataUtils.error(null != status ? status.getCode() : 200, error);
  }

  /**
   * Generates some markup for exceptions, carefully observing the 'forceSuccess' query parameter.
   */
  public static Object htmlErrorMessage(final Request request, final Response response, final Logger log, final Exception cause) {
    String error = "unknown";
    try {
      throwResourceException(request, response, log, cause);
    }
    catch (ResourceException e) {
      Reference ref = request.getResourceRef();
      log.debug("Error handling: " + ref, cause);
      if (!Boolean.parseBoolean(ref.getQueryAsForm().getFirstValue("forceSuccess"))) {
        response.setStatus(e.getStatus());
      }
      // The message may be null; String.valueOf below turns it into the text "null" rather than
      // failing.
      error = e.getMessage();
    }
    // The message is escaped first and then the escaped form of <br/> is restored, so "a<br/>b<c"
    // renders as "a<br/>b&lt;c"; this keeps the line break in NUGET_REALM_MESSAGE.
    return html("<html><body><error>" + escapeHtml(String.valueOf(error)).replace("&lt;br/&gt;", "<br/>")
        + "</error></body></html>");
  }

  /**
   * The same five-character mapping as the private copy in AbstractNugetArtifactResource.
   */
  private static String escapeHtml(final String text) {
    final StringBuilder buf = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      switch (c) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * Maps the given exception to a resource exception, forwards if already one.
   */
  public static Object throwResourceException(final Request request, final Response response, final Logger log, final Exception cause)
      throws ResourceException
  {
    // Branches are tested in order and the first match wins, so a cause matching several of these
    // types gets the earlier mapping.
    if (cause instanceof ResourceException) {
      throw (ResourceException) cause;
    }
    else if (cause instanceof RepositoryNotAvailableException) {
      // An offline or unavailable repository becomes 503 with the original message.
      throw new ResourceException(Status.SERVER_ERROR_SERVICE_UNAVAILABLE, cause.getMessage());
    }
    else if (cause instanceof IllegalArgumentException) {
      // Client-side problems are logged at info without a stack trace, and server-side I/O
      // problems at warn with one.
      log.info("Illegal argument: {}", cause.getMessage());
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, cause.getMessage());
    }
    else if (cause instanceof IllegalRequestException) {
      log.info("Illegal request: {}", cause.getMessage());
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, cause.getMessage());
    }
    else if (cause instanceof IllegalOperationException) {
      log.info("Illegal operation: {}", cause.getMessage());
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, cause.getMessage());
    }
    else if (cause instanceof StorageException) {
      log.warn("I/O problem!", cause);
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL, cause.getMessage());
    }
    else if (cause instanceof UnsupportedStorageOperationException) {
      throw new ResourceException(Status.CLIENT_ERROR_FORBIDDEN, cause.getMessage());
    }
    else if (cause instanceof NoSuchRepositoryAccessException) {
      // challengeIfNeeded may change the response status, for example to request authentication,
      // and the thrown exception then carries whatever status the response holds afterwards.
      AbstractResourceStoreContentPlexusResource.challengeIfNeeded(request, response,
          new AccessDeniedException(cause.getMessage()));
      throw new ResourceException(response.getStatus());
    }
    else if (cause instanceof NoSuchResourceStoreException) {
      throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND, cause.getMessage());
    }
    else if (cause instanceof ItemNotFoundException) {
      throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND, cause.getMessage());
    }
    else if (cause instanceof AccessDeniedException) {
      AbstractResourceStoreContentPlexusResource.challengeIfNeeded(request, response, (AccessDeniedException) cause);
      throw new ResourceException(response.getStatus());
    }
    else if (cause instanceof XmlPullParserException) {
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, cause.getMessage());
    }
    else if (cause instanceof IOException) {
      log.warn("I/O error!", cause);
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL, cause.getMessage());
    }
    else if (cause instanceof ErrorStatusRuntimeException) {
      ErrorStatusRuntimeException ex = (ErrorStatusRuntimeException) cause;
      // Keeps the runtime exception's own code, reason phrase and message, and attaches it as the
      // cause.
      throw new ResourceException(new Status(ex.getResponseCode(), ex.getReasonPhrase(), ex.getMessage(), null), cause);
    }
    else  {
      // The fallback is 500; a cause with a null message is logged as "Unknown problem".
      log.warn(null != cause.getMessage() ? cause.getMessage() : "Unknown problem", cause);
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL, cause.getMessage());
    }
  }

  /////////////////////////////////////////////////////////////////////////////

  public static Representation text(final String text) {
    // The null argument is the language; every helper here fixes the charset to UTF-8.
    return new StringRepresentation(text, MediaType.TEXT_PLAIN, null, CharacterSet.UTF_8);
  }

  public static Representation html(final String html) {
    return new StringRepresentation(html, MediaType.TEXT_HTML, null, CharacterSet.UTF_8);
  }

  public static Representation xml(final String xml) {
    return new StringRepresentation(xml, MediaType.APPLICATION_XML, null, CharacterSet.UTF_8);
  }

  /**
   * Wraps a stored file as a downloadable representation.
   */
  public static Representation file(final StorageFileItem file) {
    // Marks the item for download under its stored name, so clients save it under that file name.
    final Representation representation = new StorageFileItemRepresentation(file);
    representation.setDownloadable(true);
    representation.setDownloadName(file.getName());
    return representation;
  }
}
