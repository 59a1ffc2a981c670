/*
 * Manages stored Git server configurations, passing storage work to ServerDao and adding guards
 * and cleanup around it. Update and delete both refuse servers whose connection protocol is FILE
 * by throwing GitAddonException before anything changes. Deleting a server runs in three steps:
 * each of its repositories is deleted through RepositoryService, then the server record is
 * removed, then its local directory from LocalDirectoryProvider is removed recursively. A lookup
 * by host that finds nothing is logged as a warning and returned as an empty Optional.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.service;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.configuration.dao.ServerDao;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerAuthentication;
import nl.meltenor.confluence.plugins.gitplugin.core.ServerInfo;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.GitAddonException;
import nl.meltenor.confluence.plugins.gitplugin.git.providers.LocalDirectoryProvider;

import org.eclipse.jgit.util.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ServerServiceImpl implements ServerService {

  private static final Logger LOG = LoggerFactory.getLogger(ServerServiceImpl.class);
  private final ServerDao serverDao;
  private final RepositoryService repositoryService;
  private final LocalDirectoryProvider localDirectoryProvider;

  @Inject
  public ServerServiceImpl(@Nonnull ServerDao serverDao,
      @Nonnull RepositoryService repositoryService, @Nonnull LocalDirectoryProvider localDirectoryProvider) {
    // Each dependency is checked here, so a null argument fails at construction with a
    // NullPointerException rather than on first use.
    this.serverDao = Preconditions.checkNotNull(serverDao);
    this.repositoryService = Preconditions.checkNotNull(repositoryService);
    this.localDirectoryProvider = Preconditions.checkNotNull(localDirectoryProvider);
  }

  @Override
  public Server createServer(final String name, final ServerInfo serverInfo, final ServerAuthentication serverAuthentication) {
    return serverDao.createServer(name, serverInfo, serverAuthentication);
  }

  @Override
  public void update(Server server, final String name, final ServerInfo serverInfo, final ServerAuthentication serverAuthentication) {
    // The protocol check runs before the DAO call, so a FILE server is left unchanged when the
    // exception is thrown.
    if (Server.ConnectionProtocol.FILE.equals(server.getConnectionProtocol())) {
      throw new GitAddonException("'File' based Git servers cannot be updated");
    }
    serverDao.update(server, name, serverInfo, serverAuthentication);
  }

  @Override
  public List<Server> all() {
    return serverDao.findAll();
  }

  @Override
  public Optional<Server> get(int serverId) {
    return serverDao.get(serverId);
  }

  @Override
  public Optional<Server> getByHost(String urlHost) {
    final Optional<Server> server = serverDao.getByHost(urlHost);
    if (!server.isPresent()) {
      LOG.warn("No matching server was found for urlHost: {}", urlHost);
    }
    return server;
  }

  @Override
  public void delete(final Server server) {
    if (Server.ConnectionProtocol.FILE.equals(server.getConnectionProtocol())) {
      throw new GitAddonException("'File' based Git servers cannot be deleted");
    }
    // Repositories are deleted one at a time through the repository service before the server
    // record itself is deleted.
    for (Repository repository : server.getRepositories()) {
      repositoryService.delete(repository.getID());
    }
    serverDao.delete(server);
    // The directory is resolved from the in-memory server object, which is still available after
    // its record has been deleted.
    File directory = localDirectoryProvider.getLocalDirectory(server);
    try {
      // RECURSIVE removes the directory with all of its contents, and SKIP_MISSING keeps an absent
      // directory from raising an error.
      FileUtils.delete(directory, FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
    } catch (IOException e) {
      // Any other IO failure is only logged; by this point the records are already deleted, so the
      // method still returns normally.
      LOG.warn("Could not delete folder on location {}, does it exist?", directory.getAbsoluteFile());
    }
  }

}
