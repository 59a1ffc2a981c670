package nl.meltenor.confluence.plugins.testing;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.File;

import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.core.Group;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryService;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.ServerService;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerAuthentication;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerInfo;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryInitializationException;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.H2ActiveObjects;
import standin.HostContent;
import standin.HostContext;
import standin.HostIndex;
import standin.PluginDescriptor;
import standin.HostUsers;

/**
 * The stand-in host's services and the plug-in's components in one Spring context, on a new
 * database in the given home folder, with the plug-in's entities migrated.
 */
public final class HostFixture implements AutoCloseable {

    public final File home;
    public final AnnotationConfigApplicationContext context;
    public final H2ActiveObjects activeObjects;
    public final HostContent content;
    public final HostIndex index;

    public HostFixture(File home) {
        this.home = home;
        this.context = HostContext.start(home, "http://localhost:8090", descriptor());
        this.activeObjects = context.getBean(H2ActiveObjects.class);
        this.content = context.getBean(HostContent.class);
        this.index = context.getBean(HostIndex.class);
        // The tables exist before any test runs, so rows can be inserted directly, as
        // UpgradeTasksTest does.
        activeObjects.migrate(Server.class, Repository.class, GitAttachment.class, Group.class);
    }

    private static PluginDescriptor descriptor() {
        try {
            return PluginDescriptor.read("atlassian-plugin.xml");
        } catch (Exception e) {
            // The exception is wrapped as unchecked, so the constructor needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * A new instance of a class the plug-in's descriptor names, made as the host makes it.
     */
    public <T> T create(Class<T> type) {
        // Spring builds and autowires a new instance on each call without registering it as a
        // bean, so two calls give two objects.
        return context.getAutowireCapableBeanFactory().createBean(type);
    }

    /**
     * A server without authentication, made through the plug-in's ServerService.
     */
    public static Server server(ApplicationContext context, String name, Server.ConnectionProtocol protocol, String host, Integer port) {
        // Each call creates another server through ServerService; nothing here looks up an
        // existing one.
        return context.getBean(ServerService.class).createServer(name, new ServerInfo(protocol, host, port),
            new ServerAuthentication(Server.AuthenticationMethod.NO_AUTHENTICATION, null, null, null));
    }

    public Server server(String name, Server.ConnectionProtocol protocol, String host, Integer port) {
        return server(context, name, protocol, host, port);
    }

    /**
     * The repository "Source" of a FILE server "Local" whose folder holds it as "source".
     */
    public static Repository localRepository(ApplicationContext context, File folder) throws RepositoryInitializationException {
        // The folder becomes the FILE server's host and "/source" the repository path. With folder
        // repositories, the plug-in finds the repository in repositories/source.
        Server local = server(context, "Local", Server.ConnectionProtocol.FILE, folder.getPath(), null);
        return context.getBean(RepositoryService.class).create(local, "Source", "/source");
    }

    public Repository localRepository(File folder) throws RepositoryInitializationException {
        return localRepository(context, folder);
    }

    public void login(String user) {
        // Only the calling thread sees this user.
        AuthenticatedUserThreadLocal.set(bean(HostUsers.class).getUser(user));
    }

    public File clone(Repository repository) {
        // Only builds the path: for example, server 1 and repository 2 give
        // home/meltenor-git-plugin-repositories/1/2. It doesn't check that the clone exists.
        return new File(home, "meltenor-git-plugin-repositories/" + repository.getServer().getID() + "/" + repository.getID());
    }

    @Override
    public void close() {
        // The user is cleared first, so a later test on the same thread does not start logged in.
        AuthenticatedUserThreadLocal.set(null);
        context.close();
    }
}
