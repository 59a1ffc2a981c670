package nl.meltenor.confluence.plugins.testing;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.lib.Repository;

/**
 * Serves one repository over smart HTTP on 127.0.0.1: open under /git/, behind Basic auth with
 * the given user and password under /auth/.
 */
public final class GitHttpServer implements AutoCloseable {

    private final org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server();
    /**
     * No port is set, so the bound port is known only after start, through getPort.
     */
    private final ServerConnector connector = new ServerConnector(server);

    public GitHttpServer(Repository repository, String user, String password) throws Exception {
        connector.setHost("127.0.0.1");
        server.addConnector(connector);

        GitServlet gitServlet = new GitServlet();
        // The requested name is ignored, so any path under /git/ or /auth/ serves this repository.
        // JGit closes the repository after each request, so the open count is raised first to keep
        // the caller's repository usable.
        gitServlet.setRepositoryResolver((request, name) -> {
            repository.incrementOpen();
            return repository;
        });
        // The header is compared as an exact string, so one with other casing or spacing is
        // refused.
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        Filter basicAuth = (request, response, chain) -> {
            if (expected.equals(((HttpServletRequest) request).getHeader("Authorization"))) {
                chain.doFilter(request, response);
            } else {
                ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"git\"");
                ((HttpServletResponse) response).sendError(401);
            }
        };

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(gitServlet), "/*");
        context.addFilter(new FilterHolder(basicAuth), "/auth/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
