/*
 * Ties the OData components to Nexus start and stop events. This eagerly created singleton
 * registers itself on the event bus. On start it adds the connection, API key store and gallery to
 * its own lifecycle manager and starts them. On stop it unregisters, stops and clears them.
 */
package com.telralix.nexus.plugins.nuget.odata;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.eclipse.sisu.EagerSingleton;
import org.sonatype.nexus.proxy.events.NexusStartedEvent;
import org.sonatype.nexus.proxy.events.NexusStoppedEvent;
import org.sonatype.sisu.goodies.eventbus.EventBus;
import org.sonatype.sisu.goodies.lifecycle.internal.LifecycleManagerImpl;

@Named
@EagerSingleton
public class ODataNugetLifecycleHandler
    extends LifecycleManagerImpl
{
  private final EventBus eventBus;
  /**
   * Providers delay creating the components until the started event arrives.
   */
  private final Provider<H2ODataConnection> connectionProvider;
  private final Provider<ODataNugetApiKeys> apiKeysProvider;
  private final Provider<ODataNugetGallery> galleryProvider;

  @Inject
  public ODataNugetLifecycleHandler(
      final EventBus eventBus,
      final Provider<H2ODataConnection> connectionProvider,
      final Provider<ODataNugetApiKeys> apiKeysProvider,
      final Provider<ODataNugetGallery> galleryProvider)
  {
    this.eventBus = Preconditions.checkNotNull(eventBus);
    this.connectionProvider = Preconditions.checkNotNull(connectionProvider);
    this.apiKeysProvider = Preconditions.checkNotNull(apiKeysProvider);
    this.galleryProvider = Preconditions.checkNotNull(galleryProvider);

    // Registering in the constructor of an eager singleton means the handler is already listening
    // when the started event is posted.
    eventBus.register(this);
  }

  @Subscribe
  public void on(final NexusStartedEvent event)
      throws Exception
  {
    // The connection is added first, ahead of the API key store whose doStart prepares statements
    // through it.
    add(connectionProvider.get());
    add(apiKeysProvider.get());
    add(galleryProvider.get());

    start();
  }

  @Subscribe
  public void on(final NexusStoppedEvent event)
      throws Exception
  {
    // Unregistering first means no further events reach the handler while it shuts down. clear()
    // then drops the components it had added.
    eventBus.unregister(this);

    stop();
    clear();
  }
}
