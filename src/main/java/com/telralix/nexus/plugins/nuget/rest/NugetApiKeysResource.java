/*
 * Serves the current user's NuGet API key at /apikeys/nuget: GET returns the existing key or
 * creates one when none exists, and POST always creates a new one. Both answer 501 with
 * NUGET_REALM_MESSAGE unless the X-NuGet-ApiKey realm is enabled. Every failure is rendered as an
 * HTML error body by htmlErrorMessage. The path needs basic authentication and the apikey:access
 * permission.
 */
package com.telralix.nexus.plugins.nuget.rest;

import com.telralix.nexus.plugins.nuget.security.NugetApiKeyStore;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

/**
 * Nuget api-key resource.
 */
@Path("/apikeys/nuget")
@Produces({"application/xml", "application/json"})
@Named("NugetApiKeysResource")
@Singleton
public final class NugetApiKeysResource
  extends AbstractNugetArtifactResource
{

  public static final String RESOURCE_URI = "/apikeys/nuget";

  public static final String NUGET_REALM_MESSAGE =
      "The NuGet API-Key Security Realm is currently disabled in Nexus.<br/>" +
      "Go to Administration \u2192 Server \u2192 Security Settings to enable it.";

  // The key store is obtained through its provider on every call instead of being held.
  @Inject
  private Provider<NugetApiKeyStore> keyStore;

  @Override
  public boolean isModifiable() {
    return true;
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
    // A filter chain: basic authentication first, then the apikey:access permission.
    return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[apikey:access]");
  }

  /**
   * Returns the existing 1st api key for the associated principal, or generates one.
   */
  @GET
  @ResourceMethodSignature(output = String.class)
  public Object get(final Context context,
                    final Request request,
                    final Response response,
                    final Variant variant) throws ResourceException
  {
    try {
      // Thrown inside the try, so it reaches htmlErrorMessage and becomes a 501 HTML error, or a
      // 200 when forceSuccess is true.
      if (!hasApiKeyRealm()) {
        throw new ResourceException(Status.SERVER_ERROR_NOT_IMPLEMENTED, NUGET_REALM_MESSAGE);
      }

      char[] apiKey = keyStore.get().getApiKey(currentPrincipals());
      // A null key means none exists yet for these principals; only in that case is one created.
      if (null == apiKey) {
        apiKey = keyStore.get().createApiKey(currentPrincipals());
      }
      // The key's characters are copied into a String to form the plain-text body.
      return GalleryUtils.text(new String(apiKey));
    }
    catch (Exception problem) { // NOSONAR
      return GalleryUtils.htmlErrorMessage(request, response, getLogger(), problem);
    }
  }

  /**
   * Forces the regeneration of a new api key.
   */
  @POST
  @ResourceMethodSignature(output = String.class)
  public Object post(final Context context,
                     final Request request,
                     final Response response,
                     final Object payload) throws ResourceException
  {
    try {
      if (!hasApiKeyRealm()) {
        throw new ResourceException(Status.SERVER_ERROR_NOT_IMPLEMENTED, NUGET_REALM_MESSAGE);
      }

      // Unlike GET, this creates a key without looking for an existing one.
      return GalleryUtils.text(new String(keyStore.get().createApiKey(currentPrincipals())));
    }
    catch (Exception problem) { // NOSONAR
      return GalleryUtils.htmlErrorMessage(request, response, getLogger(), problem);
    }
  }
}
