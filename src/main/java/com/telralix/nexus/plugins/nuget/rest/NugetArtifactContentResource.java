/*
 * Handles NuGet package upload and download at /artifact/nuget/content. An upload walks the
 * multipart items in order: an "r" form field must come before any file part, and each file is
 * read twice. The first read takes ID and VERSION from its header with NuspecSplicer, and the
 * second stores the bytes in hosted repository r. GET returns the package bytes through getContent
 * with no redirect. Failures during an upload become HTML error bodies.
 */
package com.telralix.nexus.plugins.nuget.rest;

import com.telralix.nexus.plugins.nuget.NugetStoreRequest;
import com.telralix.nexus.plugins.nuget.odata.NuspecSplicer;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.fileupload.FileItem;
import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

/**
 * Nuget artifact content resource.
 */
@Path("/artifact/nuget/content")
@Produces({"*/*"})
@Named("NugetArtifactContentResource")
@Singleton
public final class NugetArtifactContentResource
  extends AbstractNugetArtifactResource
{

  public static final String RESOURCE_URI = "/artifact/nuget/content";

  public NugetArtifactContentResource() {
    // Marks the resource modifiable in the superclass, alongside acceptsUpload, so uploads are
    // handled here.
    setModifiable(true);
  }

  @Override
  public Object getPayloadInstance() {
    return null;
  }

  @Override
  public String getResourceUri() {
    return RESOURCE_URI;
  }

  @Override
  public PathProtectionDescriptor getResourceProtection()
  {
    // Needs basic authentication and the nexus:artifact permission, the same as the redirect
    // resource.
    return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[nexus:artifact]");
  }

  /**
   * A file upload is expected.
   */
  @Override
  public boolean acceptsUpload() {
    return true;
  }

  /**
   * Uploads a nuget artifact.
   */
  @Override
  public Object upload(final Context context,
                       final Request request,
                       final Response response,
                       final List<FileItem> files) throws ResourceException
  {
    try {
      // Holds the most recent "r" field, so a later "r" field changes the target for the files
      // that follow it.
      String r = null; // repository id
      for (final FileItem item : files) {
        if (item.isFormField()) {
          if ("r".equals(item.getFieldName())) {
            r = item.getString();
          }
        }
        else if (r == null) {
          throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        }
        else { // upload file items
          final NugetStoreRequest req;
          // The first stream is used only to parse the header and is closed before getInputStream
          // is called again for the full content.
          try (InputStream input = item.getInputStream()) {
            final Map<String, String> data = NuspecSplicer.header(input);
            // Stored as localOnly; if the header lacks ID or VERSION, null is passed for it.
            req = getNugetStoreRequest(request, true, false, data.get("ID"), data.get("VERSION"));
          }
          // Resolved for each file, so a non-hosted r fails with 400 when its first file is
          // reached.
          Repository repo = getNugetHostRepository(r);
          try (InputStream input = item.getInputStream()) {
            repo.storeItem(req, input, null);
          }
        }
      }
      // Success is an empty HTML page, returned even when no file part was present.
      return GalleryUtils.html("<html><body></body></html>");
    }
    catch (Exception problem) { // NOSONAR
      return GalleryUtils.htmlErrorMessage(request, response, getLogger(), problem);
    }
  }

  /**
   * Retrieves a stored nuget artifact.
   */
  @GET
  @ResourceMethodSignature(
      queryParams = {
          @QueryParam("r"),
          @QueryParam("a"),
          @QueryParam("v")
      },
      output = String.class
  )
  public Object get(final Context context,
                    final Request request,
                    final Response response,
                    final Variant variant) throws ResourceException
  {
    return getContent(false, request, response);
  }
}
