/*
 * Exposes GET /artifact/nuget/redirect, which calls getContent with redirect set, so the reply is
 * a temporary (307) redirect to the stored package in its repository plus a small HTML page with
 * the link, rather than the package bytes. Basic authentication and the nexus:artifact permission
 * are required.
 */
package com.telralix.nexus.plugins.nuget.rest;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

/**
 * Resource endpoint that redirects to stored nuget artifacts.
 */
@Path("/artifact/nuget/redirect")
@Named("NugetArtifactRedirectResource")
@Singleton
public final class NugetArtifactRedirectResource
  extends AbstractNugetArtifactResource
{

  public static final String RESOURCE_URI = "/artifact/nuget/redirect";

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
    // Protected the same way as the content resource, so both ways of fetching a package need the
    // same permission.
    return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[nexus:artifact]");
  }

  /**
   * Redirects to a stored nuget artifact.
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
    // Missing r, a or v gives 400, and a missing package is mapped to 404 by
    // throwResourceException.
    return getContent(true, request, response);
  }
}
