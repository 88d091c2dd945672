// The host's part, a stand-in (not the real host program): boots the plug-in, creates the repositories of
// <work>/nexus.xml and runs commands, one a line, the way the host would call the plug-in.
package host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.eclipse.sisu.BeanEntry;
import org.eclipse.sisu.inject.BeanLocator;
import org.eclipse.sisu.space.BeanScanning;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.ParameterKeys;
import org.eclipse.sisu.wire.WireModule;
import org.restlet.Context;
import org.restlet.data.ClientInfo;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.NoSuchResourceStoreException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.events.NexusStartedEvent;
import org.sonatype.nexus.proxy.events.NexusStoppedEvent;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.ShadowRepository;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.nexus.scheduling.AbstractNexusRepositoriesTask;
import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.nexus.scheduling.ScheduledTask;
import org.sonatype.nexus.tasks.descriptors.AbstractScheduledTaskDescriptor;
import org.sonatype.security.SecuritySystem;
import org.sonatype.sisu.goodies.eventbus.EventBus;

public final class Launcher
{
  /**
   * Base of the request URLs the resources see; nothing listens there.
   */
  private static final String ROOT = "http://localhost/nexus/";

  private static final Pattern PERMISSION = Pattern.compile("perms\\[([^\\]]+)\\]");

  private final Injector injector;

  private final File work;

  private Launcher(final Injector injector, final File work) {
    this.injector = injector;
    this.work = work;
  }

  public static void main(final String[] args) throws Exception {
    final Launcher launcher = boot(new File(args[0]));
    launcher.start();
    final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); null != line; line = in.readLine()) {
      if (!line.isBlank()) {
        System.out.println(launcher.run(line));
      }
    }
    launcher.stop();
  }

  /**
   * Boots Sisu over the plug-in and the stand-in; parameters are the system properties and the work folder.
   */
  public static Launcher boot(final File work) {
    final Map<String, String> parameters = new HashMap<>();
    System.getProperties().forEach((key, value) -> parameters.put(String.valueOf(key), String.valueOf(value)));
    parameters.put("nexus-work", work.getAbsolutePath());
    final Injector injector = Guice.createInjector(new WireModule(
        new SpaceModule(new URLClassSpace(Launcher.class.getClassLoader()), BeanScanning.INDEX),
        binder -> binder.bind(ParameterKeys.PROPERTIES).toInstance(parameters)));
    return new Launcher(injector, work);
  }

  /**
   * The bean of that role and hint: a new instance unless its class is a singleton.
   */
  public <T> T bean(final Class<T> role, final String hint) {
    final Key<T> key = null == hint ? Key.get(role) : Key.get(role, Names.named(hint));
    for (BeanEntry<Annotation, T> entry : injector.getInstance(BeanLocator.class).locate(key)) {
      return role.cast(injector.getInstance(entry.getImplementationClass()));
    }
    return injector.getInstance(key);
  }

  public <T> List<T> beans(final Class<T> role) {
    final List<T> beans = new ArrayList<>();
    for (BeanEntry<Annotation, T> entry : injector.getInstance(BeanLocator.class).locate(Key.get(role))) {
      beans.add(entry.getValue());
    }
    return beans;
  }

  /**
   * Reads nexus.xml into the security stand-in and the registry, then posts NexusStartedEvent.
   */
  public void start() throws Exception {
    final Xpp3Dom nexus;
    try (Reader reader = new FileReader(new File(work, "nexus.xml"), StandardCharsets.UTF_8)) {
      nexus = Xpp3DomBuilder.build(reader);
    }
    final SecuritySystem security = bean(SecuritySystem.class, null);
    final Xpp3Dom securityConfig = nexus.getChild("security");
    for (Xpp3Dom realm : children(securityConfig, "realms", "realm")) {
      security.addRealm(realm.getValue());
    }
    for (Xpp3Dom user : children(securityConfig, "users", "user")) {
      final List<String> permissions = new ArrayList<>();
      for (Xpp3Dom permission : user.getChildren("permission")) {
        permissions.add(permission.getValue());
      }
      security.addUser(user.getChild("id").getValue(), user.getChild("password").getValue(), permissions);
    }
    security.start();
    final RepositoryRegistry registry = bean(RepositoryRegistry.class, null);
    for (Xpp3Dom config : children(nexus, "repositories", "repository")) {
      final String id = config.getChild("id").getValue();
      try {
        final Class<?> role = Class.forName(config.getChild("providerRole").getValue());
        final Repository repository = (Repository) bean(role, config.getChild("providerHint").getValue());
        final Xpp3Dom remote = config.getChild("remoteStorage");
        repository.configure(new CRepository(id, null == remote ? null : remote.getChild("url").getValue(),
            config.getChild("externalConfiguration")));
        registry.addRepository(repository);
      }
      catch (Exception e) {
        System.err.println("Repository " + id + " not created: " + e);
      }
    }
    bean(EventBus.class, null).post(new NexusStartedEvent());
  }

  public void stop() {
    bean(EventBus.class, null).post(new NexusStoppedEvent());
  }

  private static Xpp3Dom[] children(final Xpp3Dom parent, final String list, final String item) {
    final Xpp3Dom child = null == parent ? null : parent.getChild(list);
    return null == child ? new Xpp3Dom[0] : child.getChildren(item);
  }

  /**
   * Runs one command and returns what it prints: the status code, a Location where set, then the body.
   */
  public String run(final String line) {
    final String[] words = line.trim().split("\\s+");
    try {
      final RepositoryRegistry registry = bean(RepositoryRegistry.class, null);
      switch (words[0]) {
        case "login":
          SecurityUtils.getSubject().login(new UsernamePasswordToken(words[1], words[2]));
          return "200";
        case "logout":
          SecurityUtils.getSubject().logout();
          return "200";
        case "GET":
        case "POST":
        case "UPLOAD":
          return call(words);
        case "PUT":
          try (InputStream in = new FileInputStream(words[3])) {
            registry.getRepository(words[1]).storeItem(new ResourceStoreRequest(words[2]), in, null);
          }
          return "200";
        case "DELETE":
          registry.getRepository(words[1]).deleteItem(false, new ResourceStoreRequest(words[2]));
          return "200";
        case "TASK":
          return task(words);
        case "SYNC":
          registry.getRepositoryWithFacet(words[1], ShadowRepository.class).synchronizeWithMaster();
          return "200";
        case "REMOVE":
          registry.removeRepository(words[1]);
          return "200";
        default:
          return "400\nUnknown command: " + words[0];
      }
    }
    catch (AuthenticationException e) {
      return "401\n" + e.getMessage();
    }
    catch (NoSuchResourceStoreException | ItemNotFoundException e) {
      return "404\n" + e.getMessage();
    }
    catch (Exception e) {
      return "500\n" + e;
    }
  }

  private String call(final String[] words) throws Exception {
    final String uri = words[1];
    final String path = uri.split("\\?")[0];
    AbstractNexusPlexusResource resource = null;
    for (AbstractNexusPlexusResource candidate : beans(AbstractNexusPlexusResource.class)) {
      if (candidate.getResourceUri().equals(path)) {
        resource = candidate;
      }
    }
    if (null == resource) {
      return "404\nNo resource at " + path;
    }
    final String filters = resource.getResourceProtection().getFilterExpression();
    final Subject subject = SecurityUtils.getSubject();
    if (filters.contains("authcBasic") && !subject.isAuthenticated()) {
      return "401";
    }
    for (Matcher permission = PERMISSION.matcher(filters); permission.find(); ) {
      if (!subject.isPermitted(permission.group(1))) {
        return "403";
      }
    }
    final Request request = new Request(new Reference(ROOT), new Reference(ROOT + uri.substring(1)),
        new ClientInfo("host.Launcher", "localhost"));
    final Response response = new Response();
    Object body;
    try {
      if ("GET".equals(words[0])) {
        body = resource.get(new Context(), request, response, null);
      }
      else if ("POST".equals(words[0])) {
        body = resource.post(new Context(), request, response, null);
      }
      else {
        body = resource.upload(new Context(), request, response, parts(words));
      }
    }
    catch (ResourceException e) {
      response.setStatus(e.getStatus());
      body = e.getMessage();
    }
    final StringBuilder out = new StringBuilder().append(response.getStatus().getCode());
    if (null != response.getLocationRef()) {
      out.append("\nLocation: ").append(response.getLocationRef());
    }
    if (body instanceof StringRepresentation) {
      out.append('\n').append(((StringRepresentation) body).getText());
    }
    else if (body instanceof Representation) {
      final Representation representation = (Representation) body;
      if ("GET".equals(words[0]) && words.length > 2) {
        try (OutputStream file = new FileOutputStream(words[2])) {
          representation.write(file);
        }
        out.append("\nSaved ").append(representation.getDownloadName()).append(" to ").append(words[2]);
      }
      else {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        representation.write(bytes);
        out.append('\n').append(bytes.toString(StandardCharsets.ISO_8859_1));
      }
    }
    else if (null != body) {
      out.append('\n').append(body);
    }
    return out.toString();
  }

  /**
   * Multipart parts: name=value is a form field, anything else a file to send.
   */
  private static List<FileItem> parts(final String[] words) throws Exception {
    final DiskFileItemFactory factory = new DiskFileItemFactory();
    final List<FileItem> parts = new ArrayList<>();
    for (int i = 2; i < words.length; i++) {
      final File file = new File(words[i]);
      final boolean field = !file.isFile() && words[i].contains("=");
      final FileItem part = field
          ? factory.createItem(words[i].substring(0, words[i].indexOf('=')), "text/plain", true, null)
          : factory.createItem("file", "application/octet-stream", false, file.getName());
      try (OutputStream out = part.getOutputStream()) {
        out.write(field ? words[i].substring(words[i].indexOf('=') + 1).getBytes(StandardCharsets.UTF_8)
            : Files.readAllBytes(file.toPath()));
      }
      parts.add(part);
    }
    return parts;
  }

  /**
   * Creates the task named by the descriptor of that id, sets its parameters and runs it once through the scheduler.
   */
  private String task(final String[] words) throws Exception {
    for (AbstractScheduledTaskDescriptor descriptor : beans(AbstractScheduledTaskDescriptor.class)) {
      if (descriptor.getId().equals(words[1])) {
        final AbstractNexusRepositoriesTask<?> task = bean(AbstractNexusRepositoriesTask.class, descriptor.getId());
        for (int i = 2; i < words.length; i++) {
          task.addParameter(words[i].substring(0, words[i].indexOf('=')), words[i].substring(words[i].indexOf('=') + 1));
        }
        final NexusScheduler scheduler = bean(NexusScheduler.class, null);
        final ScheduledTask<?> scheduled = scheduler.submit(descriptor.getName(), task);
        return "200\nTask " + scheduled.getId() + ' ' + scheduler.getTaskById(scheduled.getId()).getTaskParams();
      }
    }
    return "404\nNo task " + words[1];
  }
}
