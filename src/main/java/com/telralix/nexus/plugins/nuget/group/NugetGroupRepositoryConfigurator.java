/*
 * Supplies the singleton group configurator injected into NugetGroupRepository and adds nothing to
 * the base behaviour.
 */
package com.telralix.nexus.plugins.nuget.group;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.repository.AbstractGroupRepositoryConfigurator;

@Named
@Singleton
public final class NugetGroupRepositoryConfigurator
    extends AbstractGroupRepositoryConfigurator
{
}
