/*
 * Decides where Git clones live on disk. Repositories of file-protocol servers resolve inside the
 * server's host path. Other repositories resolve inside a per-server folder, named by server ID,
 * under the plugin root in the Confluence home. The home is the shared home when clustered and the
 * local home otherwise, so every node resolves the same folder.
 */
package nl.meltenor.confluence.plugins.gitplugin.git.providers;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.GitAddonException;

@Named
public class LocalDirectoryProvider {
    private final BootstrapManager bootstrapManager;
    private final ClusterManager clusterManager;

    private static final String ROOT = "meltenor-git-plugin-repositories";

    @Inject
    public LocalDirectoryProvider(@ComponentImport BootstrapManager bootstrapManager, @ComponentImport ClusterManager clusterManager) {
        this.bootstrapManager = Preconditions.checkNotNull(bootstrapManager);
        this.clusterManager = Preconditions.checkNotNull(clusterManager);
    }

    /**
     * Resolves the server folder first, so the cluster refusal for file-protocol servers applies
     * here too. For example, server 3 and repository 17 on a non-file protocol give
     * <home>/meltenor-git-plugin-repositories/3/17, while a file server joins its host path with
     * the repository path.
     */
    public File getLocalDirectory(Repository repository) {
        File serverDirectory = getLocalDirectory(repository.getServer());

        if (isFileBasedServer(repository.getServer())) {
            return new File(serverDirectory, repository.getPath());
        }

        String repositoryId = String.valueOf(repository.getID());
        return new File(serverDirectory, repositoryId);
    }

    /**
     * Non-file servers map to <home>/meltenor-git-plugin-repositories/<serverId>. A file-protocol
     * server's host is used directly as a local path. That path is not shared between nodes, so it
     * is refused when clustered.
     */
    public File getLocalDirectory(Server server) {
        if (isFileBasedServer(server)) {
            if (clusterManager.isClustered()) {
                throw new GitAddonException("The file protocol is not supported on clustered Confluence environments");
            }
            return new File(server.getHost());
        }

        String serverId = String.valueOf(server.getID());
        File pluginDirectory = new File(getHomeDirectory(), ROOT);
        return new File(pluginDirectory, serverId);
    }

    private boolean isFileBasedServer(Server server) {
        return Server.ConnectionProtocol.FILE.equals(server.getConnectionProtocol());
    }

    /**
     * Parent of every per-server folder, and the same root that getLocalDirectory(Server) builds
     * on for non-file servers.
     */
    public File getPluginRootDirectory() {
        return new File(getHomeDirectory(), ROOT);
    }

    /**
     * Clustered nodes must see the same clones, hence the shared home; a single node keeps them
     * under its local home.
     */
    private File getHomeDirectory() {
        if (clusterManager.isClustered()) {
            return bootstrapManager.getSharedHome();
        } else {
            return bootstrapManager.getLocalHome();
        }
    }
}
