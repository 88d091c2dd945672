// Stand-in for the host program's API (not the real one): content resources and their access challenge.
package org.sonatype.nexus.rest;

import org.apache.shiro.SecurityUtils;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.sonatype.nexus.proxy.AccessDeniedException;

public abstract class AbstractResourceStoreContentPlexusResource
    extends AbstractNexusPlexusResource
{
  /**
   * 401 asks an anonymous caller to log in; a logged-in caller that was denied gets 403.
   */
  public static void challengeIfNeeded(final Request request, final Response response, final AccessDeniedException cause) {
    response.setStatus(SecurityUtils.getSubject().isAuthenticated()
        ? Status.CLIENT_ERROR_FORBIDDEN : Status.CLIENT_ERROR_UNAUTHORIZED);
  }
}
