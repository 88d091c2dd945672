// Stand-in for the host program's API (not the real one): a REST resource, called by the launcher.
package org.sonatype.nexus.rest;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.fileupload.FileItem;
import org.restlet.Context;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

public abstract class AbstractNexusPlexusResource
{
  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Inject
  private RepositoryRegistry repositoryRegistry;

  private boolean modifiable;

  public abstract String getResourceUri();

  public abstract PathProtectionDescriptor getResourceProtection();

  public abstract Object getPayloadInstance();

  public boolean isModifiable() {
    return modifiable;
  }

  public void setModifiable(final boolean modifiable) {
    this.modifiable = modifiable;
  }

  public boolean acceptsUpload() {
    return false;
  }

  public List<Variant> getVariants() {
    return new ArrayList<>();
  }

  public Object get(final Context context, final Request request, final Response response, final Variant variant)
      throws ResourceException
  {
    throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
  }

  public Object post(final Context context, final Request request, final Response response, final Object payload)
      throws ResourceException
  {
    throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
  }

  public Object upload(final Context context, final Request request, final Response response, final List<FileItem> files)
      throws ResourceException
  {
    throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
  }

  protected Logger getLogger() {
    return logger;
  }

  protected RepositoryRegistry getUnprotectedRepositoryRegistry() {
    return repositoryRegistry;
  }

  protected Reference getContextRoot(final Request request) {
    return request.getRootRef();
  }

  protected Reference createReference(final Reference base, final String relPart) {
    final String root = base.toString();
    return new Reference(root.endsWith("/") ? root + relPart : root + '/' + relPart);
  }

  protected Reference createRepositoryReference(final Request request, final String repositoryId, final String path) {
    return createReference(getContextRoot(request), "content/repositories/" + repositoryId + path);
  }

  protected String getValidRemoteIPAddress(final Request request) {
    // This stub takes only the connection's address, while Nexus also considers forwarding headers
    // such as X-Forwarded-For.
    return request.getClientInfo().getAddress();
  }

  /**
   * Whether the path should be served from local storage only; this host has local storage alone.
   */
  protected boolean isLocal(final Request request, final String path) {
    // This stub ignores both arguments, while Nexus decides from the request, for example from an
    // isLocal query parameter.
    return true;
  }
}
