/*
 * Provides the request handling shared by the NuGet REST resources. getNuget and getContent read
 * the r, a and v query parameters: r is resolved to a repository whose content class must be
 * NuGet, and a and v are passed on as the package id and version. getNuget renders a gallery entry
 * as XML, and getContent answers with the package file or a temporary redirect to it.
 * contextualize stamps every store request with the caller's address, user, agent, TLS details and
 * original URL, and getMemberIds narrows a group to the members the caller may read. Missing
 * parameters give 400, and any other failure is mapped to a status by
 * GalleryUtils.throwResourceException.
 */
package com.telralix.nexus.plugins.nuget.rest;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.plugins.nuget.NugetContentClass;
import com.telralix.nexus.plugins.nuget.NugetGallery;
import com.telralix.nexus.plugins.nuget.NugetStoreRequest;
import com.telralix.nexus.plugins.nuget.proxy.NugetHostedRepository;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.RepositoryNotAvailableException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.item.RepositoryItemUid;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.security.SecuritySystem;

/**
 * Abstract nuget artifact resource.
 */
public abstract class AbstractNugetArtifactResource
    extends AbstractNexusPlexusResource
{

  /**
   * Supplies the current subject and the realm list used by contextualize, hasApiKeyRealm,
   * checkApiKeyAccess and currentPrincipals.
   */
  @Inject
  private SecuritySystem securitySystem;

  /**
   * A provider rather than an instance: gallery() calls get() on every use, so each lookup goes
   * through the provider.
   */
  @Inject
  @Named("passthrough")
  private Provider<NugetGallery> gallery;

  protected final NugetGallery gallery() {
    return gallery.get();
  }

  // for UI resources, include HTML as an alternate type
  @Override
  public List<Variant> getVariants() {
    // Mutates the list returned by the superclass, putting HTML first and plain text last; for
    // example, a superclass list [A, B] becomes [HTML, A, B, TEXT].
    final List<Variant> result = super.getVariants();
    result.add(0, new Variant(MediaType.TEXT_HTML));
    result.add(new Variant(MediaType.TEXT_PLAIN));
    return result;
  }

  /////////////////////////////////////////////////////////////////////////////

  /**
   * Nuget OData service implementation.
   */
  protected final Object getNuget(final Request request, final Response response)
      throws ResourceException
  {
    // All three parameters are required; if any is absent the request fails with 400 before any
    // repository is touched.
    final Form query = request.getResourceRef().getQueryAsForm();
    final String r = query.getFirstValue("r");
    final String a = query.getFirstValue("a");
    final String v = query.getFirstValue("v");

    if (r != null && a != null && v != null) {
      // The base URL is the context root plus the NuGet endpoint for r; for example, r =
      // "nuget-group" gives a base ending in service/local/nuget/nuget-group, and links in the
      // entry are built from it.
      final String endpoint = "service/local/nuget/" + r;
      final String base = createReference(getContextRoot(request), endpoint).toString();

      try {
        // getMemberIds resolves r and checks read access before the gallery is queried, so the
        // entry is looked up only across repositories the caller can read.
        return GalleryUtils.xml(gallery().entry(getMemberIds(r, request), base, a, v));
      }
      catch (Exception problem) { // NOSONAR
        // throwResourceException throws on every branch, so this return exists only to satisfy the
        // compiler.
        return GalleryUtils.throwResourceException(request, response, getLogger(), problem);
      }
    }
    else {
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
    }
  }

  /////////////////////////////////////////////////////////////////////////////

  /**
   * Retrieves the nupkg content.
   */
  protected final Object getContent(final boolean redirect, final Request request, final Response response)
      throws ResourceException
  {
    final Form query = request.getResourceRef().getQueryAsForm();
    final String r = query.getFirstValue("r");
    final String a = query.getFirstValue("a");
    final String v = query.getFirstValue("v");

    if (r != null && a != null && v != null) {
      // Built with localOnly and remoteOnly both false, and then the local-only flag is set from
      // isLocal for the computed request path.
      final NugetStoreRequest req = getNugetStoreRequest(request, false, false, a, v);
      req.setRequestLocalOnly(isLocal(request, req.getRequestPath()));

      try {
        // A non-NuGet r fails with 400 in getNugetRepository; retrieval failures such as a missing
        // item reach the catch and are mapped there, for example ItemNotFoundException to 404.
        final StorageItem item = getNugetRepository(r).retrieveItem(req);

        if (redirect) {
          // The redirect target is taken from the repository id and path recorded on the retrieved
          // item, not from r.
          final RepositoryItemUid uid = item.getRepositoryItemUid();
          response.setLocationRef(createRepositoryReference(request, uid.getRepository().getId(), uid.getPath()));
          response.setStatus(Status.REDIRECTION_TEMPORARY);
          // The Location value is escaped before it goes into the HTML body, so characters such as
          // & or < in the URL cannot alter the markup.
          return GalleryUtils.html("If you are not automatically redirected use this url: "
              + escapeHtml(String.valueOf(response.getLocationRef())));
        }
        else {
          // Assumes the item is a file; any other item type throws ClassCastException, which falls
          // through to the generic 500 branch of throwResourceException.
          return GalleryUtils.file((StorageFileItem) item);
        }
      }
      catch (Exception problem) { // NOSONAR
        return GalleryUtils.throwResourceException(request, response, getLogger(), problem);
      }
    }
    else {
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
    }
  }

  /**
   * Escapes the five HTML-significant characters; for example "a&b" becomes "a&amp;b". A null text
   * would throw, so callers pass String.valueOf.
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

  /////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the target repository in the given login context if it's a nuget hosted repository.
   */
  protected final NugetHostedRepository getNugetHostRepository(final String id)
      throws ResourceException, NoSuchRepositoryException
  {
    // An unknown id propagates as NoSuchRepositoryException, which throwResourceException maps to
    // 404.
    final Repository repo = getUnprotectedRepositoryRegistry().getRepository(id);
    // This checks for the hosted facet, not the content class, so only repositories that can adapt
    // to NugetHostedRepository pass; all others get 400.
    if (!repo.getRepositoryKind().isFacetAvailable(NugetHostedRepository.class)) {
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "This is not a NuGet hosted repository!");
    }
    return repo.adaptToFacet(NugetHostedRepository.class);
  }

  /**
   * Returns the target repository in the given context (if it's a nuget repository).
   */
  protected final Repository getNugetRepository(final String id)
      throws ResourceException, NoSuchRepositoryException
  {
    final Repository repo = getUnprotectedRepositoryRegistry().getRepository(id);
    // Accepts a repository of any kind whose content class is NugetContentClass; this is the
    // weaker check used for reads.
    if (!(repo.getRepositoryContentClass() instanceof NugetContentClass)) {
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "This is not a NuGet repository!");
    }
    return repo;
  }

  /////////////////////////////////////////////////////////////////////////////

  /**
   * Returns identifiers for repositories readable in the current context.
   */
  protected final Iterable<String> getMemberIds(final String id, final Request request)
      throws Exception // NOSONAR
  {
    final Repository repository = getNugetRepository(id);
    // A root-path request carrying the caller's context, reused for every access decision below.
    final ResourceStoreRequest rsr = contextualize(request, new ResourceStoreRequest("/"));

    // The repository named by id is checked first, and a failure here propagates, so the whole
    // call fails when the group itself is unavailable or unreadable.
    checkReadAccess(repository, rsr);

    if (repository.getRepositoryKind().isFacetAvailable(GroupRepository.class)) {
      final List<String> ids = new ArrayList<String>();
      final GroupRepository group = repository.adaptToFacet(GroupRepository.class);
      // Members that are unavailable or unreadable are skipped with a debug log instead of failing
      // the call, so the returned list may be empty.
      for (final Repository member : group.getTransitiveMemberRepositories()) {
        try {
          checkReadAccess(member, rsr);
          ids.add(member.getId());
        }
        catch (Exception e) { // NOSONAR
          getLogger().debug("Skipping '" + member.getId() + "'", e);
        }
      }
      return ids;
    }
    else {
      // A non-group repository yields a one-element list holding the id that was passed in.
      return ImmutableList.of(id);
    }
  }

  /////////////////////////////////////////////////////////////////////////////

  protected final NugetStoreRequest getNugetStoreRequest(Request request, boolean localOnly, boolean remoteOnly, final String id, final String version) {
    // localOnly and remoteOnly are passed through unchanged; the request path is derived inside
    // NugetStoreRequest from id and version.
    NugetStoreRequest req = new NugetStoreRequest(id, version, localOnly, remoteOnly);
    getLogger().debug("Created NugetStoreRequest request for " + req.getRequestPath());

    return contextualize(request, req);
  }

  protected final <T extends ResourceStoreRequest> T contextualize(final Request request, final T result) {
    // These request-context entries let later access decisions and logging see who made the
    // request and from where.
    result.getRequestContext().put("request.address", getValidRemoteIPAddress(request));

    final Subject subject = securitySystem.getSubject();
    // Anonymous access, meaning no subject or a null principal, leaves request.user unset rather
    // than storing null.
    if (subject != null && subject.getPrincipal() != null) {
      result.getRequestContext().put("request.user", subject.getPrincipal().toString());
    }

    result.getRequestContext().put("request.agent", request.getClientInfo().getAgent());

    if (request.isConfidential()) {
      result.getRequestContext().put("request.isConfidential", Boolean.TRUE);

      // Client certificates are looked for only on confidential connections, under the attribute
      // name used by Restlet's HTTPS connector, and are stored only when present.
      final List<?> certs = (List<?>) request.getAttributes().get("org.restlet.https.clientCertificates");

      if (certs != null) {
        result.getRequestContext().put("request.certificates", certs);
      }
    }

    // preserve the original request URL in the request context
    result.setRequestUrl(request.getOriginalRef().toString());

    // Returns the same object, typed as T, so callers keep the subtype, for example a
    // NugetStoreRequest.
    return result;
  }

  protected static final void checkReadAccess(final Repository repository, final ResourceStoreRequest request)
      throws AccessDeniedException, RepositoryNotAvailableException
  {
    // Availability is tested before the access decision, so an offline repository yields
    // RepositoryNotAvailableException (503) even when access would also be denied.
    if (!repository.getLocalStatus().shouldServiceRequest()) {
      throw new RepositoryNotAvailableException(repository);
    }
    // Denial is signalled by AccessDeniedException from decide; a normal return means read is
    // allowed.
    repository.getAccessManager().decide(repository, request, Action.read);
  }

  /////////////////////////////////////////////////////////////////////////////

  /**
   * Detects if we have the api-key realm enabled.
   */
  protected final boolean hasApiKeyRealm() {
    // An exact string match against the names of the configured realms.
    return securitySystem.getRealms().contains("X-NuGet-ApiKey");
  }

  /**
   * Ensures user can access the api-key.
   */
  protected final void checkApiKeyAccess() {
    // Shiro's checkPermission throws an AuthorizationException when the permission is missing and
    // returns normally otherwise.
    securitySystem.getSubject().checkPermission("apikey:access");
  }

  /**
   * Returns the identity of the currently logged in user.
   */
  protected final PrincipalCollection currentPrincipals() {
    return securitySystem.getSubject().getPrincipals();
  }
}
