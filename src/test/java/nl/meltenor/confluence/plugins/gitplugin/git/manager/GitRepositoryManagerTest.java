/*
 * Tests GitRepositoryManager on its own, without the host fixture. It covers cloning over HTTP,
 * over HTTP with credentials and over SSH with a passphrase-protected key. It also covers reading
 * files by branch, tag or commit, listing refs, commits and directories, and getting branch,
 * commit and path back from web URLs. The last tests cover change tracking by time and commit
 * details. setUp builds the manager on a BootstrapManager whose local and shared homes are both
 * temp/home, so clones land under that folder. It also makes a FILE repository, "local", that
 * reads the sample repository in place without cloning.
 */
package nl.meltenor.confluence.plugins.gitplugin.git.manager;

import com.atlassian.confluence.setup.BootstrapManager;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto.CommitInformation;
import nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto.GitInformation;
import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.BranchNotFoundException;
import nl.meltenor.confluence.plugins.gitplugin.git.CredentialsProviderFactory;
import nl.meltenor.confluence.plugins.gitplugin.git.FileDetails;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryInitializationException;
import nl.meltenor.confluence.plugins.gitplugin.git.progress.TaskProgressStore;
import nl.meltenor.confluence.plugins.gitplugin.git.providers.LocalDirectoryProvider;
import nl.meltenor.confluence.plugins.gitplugin.git.providers.RepositoryUrlProvider;
import nl.meltenor.confluence.plugins.gitplugin.macro.MacroFunctions;
import nl.meltenor.confluence.plugins.testing.GitHttpServer;
import nl.meltenor.confluence.plugins.testing.SampleRepository;

import org.apache.commons.io.IOUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.junit.ssh.SshTestGitServer;
import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static nl.meltenor.confluence.plugins.testing.TestEntities.entity;
import static nl.meltenor.confluence.plugins.testing.TestEntities.repository;
import static nl.meltenor.confluence.plugins.testing.TestEntities.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GitRepositoryManagerTest {

    /**
     * A new folder per test holds the sample repository, the home and any keys.
     */
    @TempDir
    File temp;

    private SampleRepository source;
    private GitRepositoryManager manager;
    /**
     * The FILE repository: temp's absolute path as host plus "/source" leads to the sample
     * repository folder.
     */
    private Repository local;

    @BeforeEach
    void setUp() throws Exception {
        source = new SampleRepository(new File(temp, "source"));
        File home = new File(temp, "home");
        BootstrapManager bootstrapManager = new BootstrapManager() {
            @Override
            public File getLocalHome() {
                return home;
            }

            @Override
            public File getSharedHome() {
                return home;
            }
        };
        manager = new GitRepositoryManager(new LocalDirectoryProvider(bootstrapManager, () -> false),
            new RepositoryUrlProvider(), new CredentialsProviderFactory(), new TaskProgressStore());
        // A FILE server: the repository is the user's own folder, host plus path.
        local = repository(1, server(1, Server.ConnectionProtocol.FILE, temp.getAbsolutePath(), null), "/source");
    }

    @AfterEach
    void tearDown() {
        source.close();
    }

    /**
     * Clones live under home/meltenor-git-plugin-repositories/<id>/<id>; for id 2 that is
     * ".../2/2".
     */
    private File clone(int id) {
        return new File(temp, "home/meltenor-git-plugin-repositories/" + id + "/" + id);
    }

    @Test
    void clonesOverHttpAndUpdateGivesTheChangesOfEachAttachment() throws Exception {
        try (GitHttpServer http = new GitHttpServer(source.git.getRepository(), "user", "secret")) {
            // entity builds a record from property and value pairs. The readme attachment uses a
            // full ref and is pinned at the readme commit; the feature attachment uses a short
            // branch name.
            GitAttachment readme = entity(GitAttachment.class, "ID", 1, "filePath", "README.md",
                "branch", "refs/heads/main", "commitId", source.readme.getName());
            GitAttachment feature = entity(GitAttachment.class, "ID", 2, "filePath", "feature.txt",
                "branch", "feature/x", "commitId", source.feature.getName());
            // The repository carries both attachments, so update can report changes for each of
            // them.
            Repository repository = entity(Repository.class, "ID", 2, "name", "source", "path", "/git/source.git",
                "server", server(2, Server.ConnectionProtocol.HTTP, "localhost", http.getPort()),
                "gitAttachments", new GitAttachment[]{readme, feature});

            // create clones over HTTP into clone(2).
            manager.create(repository);
            assertTrue(new File(clone(2), "HEAD").isFile());
            // An empty branch gives the tip of the default branch, main, which is the readme
            // commit.
            assertEquals(source.readme.getName(), manager.getCommitId(repository, ""));

            String next = source.commit(4000, "Change the readme, drop the guide", "README.md", "# Title v3\n", "docs/guide.md", null).getName();
            // For each attachment, update returns the diff entries on its branch since its
            // recorded commit. These cover every changed path on the branch, so the readme
            // attachment also gets the deletion of docs/guide.md.
            Map<GitAttachment, List<DiffEntry>> changes = manager.update(repository);

            assertEquals(next, manager.getLatestCommit(repository, "main"));
            assertEquals(Set.of("MODIFY README.md", "DELETE docs/guide.md"), describe(changes.get(readme)));
            // The feature branch had no new commits, so its attachment maps to an empty list.
            assertEquals(Set.of(), describe(changes.get(feature)));

            // Deleting a cloned repository removes its clone, but deleting the FILE repository
            // leaves the user's own folder and its .git in place.
            manager.delete(repository);
            assertFalse(clone(2).exists());
            manager.delete(local);
            assertTrue(new File(temp, "source/.git").isDirectory());
        }
    }

    /**
     * Uses the old path, which for a DELETE entry is the removed file's path.
     */
    private static Set<String> describe(List<DiffEntry> entries) {
        return entries.stream().map(entry -> entry.getChangeType() + " " + entry.getOldPath()).collect(Collectors.toSet());
    }

    @Test
    void clonesWithUserAndPasswordAndAFailedCloneLeavesNothingBehind() throws Exception {
        try (GitHttpServer http = new GitHttpServer(source.git.getRepository(), "user", "secret")) {
            // The username and password set on this server are the ones the HTTP server accepts
            // for its "/auth" path.
            Server withCredentials = server(3, Server.ConnectionProtocol.HTTP, "localhost", http.getPort());
            withCredentials.setUsername("user");
            withCredentials.setPassword("secret");
            Repository allowed = repository(3, withCredentials, "/auth/source.git");
            manager.create(allowed);
            // Branches come back by full ref name.
            assertEquals(Set.of("refs/heads/feature/x", "refs/heads/main"), Set.copyOf(manager.getBranches(allowed)));

            // The same path without credentials is refused. The failed clone throws
            // RepositoryInitializationException and leaves no folder for id 4.
            Repository refused = repository(4, server(4, Server.ConnectionProtocol.HTTP, "localhost", http.getPort()), "/auth/source.git");
            assertThrows(RepositoryInitializationException.class, () -> manager.create(refused));
            assertFalse(clone(4).exists());
        }
    }

    @Test
    void clonesOverSshWithAKeyFileAndItsPassphrase() throws Exception {
        File keys = new File(temp, "keys");
        keys.mkdirs();
        // A 2048-bit RSA user key is written with its private half encrypted by the passphrase and
        // its public half labelled "git".
        KeyPair userKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        userKey.writePrivateKey(new File(keys, "id_rsa").getPath(), "passphrase".getBytes(StandardCharsets.UTF_8));
        userKey.writePublicKey(new File(keys, "id_rsa.pub").getPath(), "git");
        // A separate key pair serves as the SSH server's host key.
        KeyPairGenerator hostKeys = KeyPairGenerator.getInstance("RSA");
        hostKeys.initialize(2048);
        // The instance initializer binds the test server to the IPv4 loopback address before it
        // starts; the Server record below connects to "localhost".
        SshTestGitServer ssh = new SshTestGitServer("git", new File(keys, "id_rsa.pub").toPath(), source.git.getRepository(), hostKeys.generateKeyPair()) {
            {
                server.setHost("127.0.0.1");
            }
        };
        // start returns the port the server listens on.
        int port = ssh.start();
        // The user's SSH configuration accepts the new host key of the test server.
        File userHome = new File(temp, "user-home");
        new File(userHome, ".ssh").mkdirs();
        Files.write(new File(userHome, ".ssh/config").toPath(), "Host *\n  StrictHostKeyChecking no\n".getBytes(StandardCharsets.UTF_8));
        // FS.DETECTED's user home is global state. It is swapped for the folder with the
        // permissive SSH config, and the finally block puts it back and stops the server.
        File previousHome = FS.DETECTED.userHome();
        FS.DETECTED.setUserHome(userHome);
        try {
            Server server = server(6, Server.ConnectionProtocol.SSH, "localhost", port);
            server.setAuthenticationMethod(Server.AuthenticationMethod.SELECT_PRIVATE_KEY);
            server.setUsername("git");
            server.setSshKey(new File(keys, "id_rsa").getPath());
            // With SELECT_PRIVATE_KEY, the password field carries the passphrase that unlocks the
            // key file.
            server.setPassword("passphrase");
            Repository repository = repository(6, server, "/source.git");

            manager.create(repository);

            // The clone over SSH worked, and main's tip is the readme commit.
            assertEquals(source.readme.getName(), manager.getCommitId(repository, "main"));
        } finally {
            FS.DETECTED.setUserHome(previousHome);
            ssh.stop();
        }
    }

    @Test
    void readsAFileByBranchTagOrCommit() throws Exception {
        // The short branch name reads main's tip.
        assertEquals("# Title v2\n", read("main", null, "README.md"));
        // A remote-tracking ref works as well, and a leading slash on the path is accepted.
        assertEquals("# Title v2\n", read("refs/remotes/origin/main", null, "/README.md"));
        // An empty branch falls back to main.
        assertEquals("# Title v2\n", read("", null, "README.md"));
        // A tag resolves to its commit, which has the first readme.
        assertEquals("# Title\nline 2\nline 3\n", read("refs/tags/v1.0", null, "README.md"));
        // An explicit commit id takes precedence over the branch tip.
        assertEquals("# Title\nline 2\nline 3\n", read("main", source.initial.getName(), "README.md"));

        FileDetails details = manager.getFileDetails(local, "feature/x", null, "feature.txt");
        // The commit id compares equal to the feature commit as an object id.
        assertEquals(source.feature, details.getCommitId());
        // The file size is given in bytes: feature.txt holds 8.
        assertEquals(8, details.getFileSize());
    }

    /**
     * Reads the file through the FILE repository and decodes its stream as UTF-8.
     */
    private String read(String branch, String commitId, String path) throws Exception {
        return IOUtils.toString(manager.getFileDetails(local, branch, commitId, path).getFileContents(), StandardCharsets.UTF_8);
    }

    @Test
    void refusesAnUnknownBranchAndAMissingFile() {
        // An unknown branch throws BranchNotFoundException. A missing path, or one that names a
        // directory, throws FileNotFoundException.
        assertThrows(BranchNotFoundException.class, () -> manager.getFileDetails(local, "unknown", null, "README.md"));
        assertThrows(FileNotFoundException.class, () -> manager.getFileDetails(local, "main", null, "missing.md"));
        assertThrows(FileNotFoundException.class, () -> manager.getFileDetails(local, "main", null, "docs"));
    }

    @Test
    void listsRefsByFullNameAndNormalizesThem() throws Exception {
        assertEquals(Set.of("refs/heads/feature/x", "refs/heads/main"), Set.copyOf(manager.getBranches(local)));
        // Tags are listed by full name as well.
        assertEquals(List.of("refs/tags/v1.0"), manager.getTags(local));
        // normalizeRef strips "refs/heads/", "refs/tags/" or "refs/remotes/origin/", and leaves a
        // name that is already short as it is.
        assertEquals("feature/x", manager.normalizeRef("refs/heads/feature/x"));
        assertEquals("v1.0", manager.normalizeRef("refs/tags/v1.0"));
        assertEquals("main", manager.normalizeRef("refs/remotes/origin/main"));
        assertEquals("main", manager.normalizeRef("main"));
    }

    @Test
    void pagesCountsAndSearchesTheCommitsOfABranch() throws Exception {
        // The arguments are a page size of 2 and page 1, newest first: the readme and app commits.
        // Page 2 holds the remaining initial commit.
        Collection<String> firstPage = manager.getCommits(local, "main", 2, 1);
        assertEquals(List.of(source.readme.getName(), source.app.getName()), firstPage);
        assertEquals(List.of(source.initial.getName()), manager.getCommits(local, "main", 2, 2));
        // The returned collection can be changed by the caller.
        assertTrue(firstPage.add("3"));
        // main has three commits in all.
        assertEquals(3, manager.getCommitsCount(local, "main"));

        // An 8-character prefix finds the app commit even in upper case, so matching ignores case.
        assertEquals(source.app.getName(), manager.getSearchedCommit(local, "main", source.app.getName().substring(0, 8).toUpperCase()));
        // A commit that exists only on the feature branch is not found on main, giving null.
        assertNull(manager.getSearchedCommit(local, "main", source.feature.getName().substring(0, 8)));
    }

    @Test
    void listsTheEntriesOfADirectory() throws Exception {
        // "/" and "" both mean the root. Directories end in a slash, and entries come back in this
        // order.
        assertEquals(List.of("README.md", "docs/", "src/"), manager.listFilesInDirectory(local, "main", null, "/"));
        assertEquals(List.of("README.md", "docs/", "src/"), manager.listFilesInDirectory(local, "main", null, ""));
        // listFilesInDirectory gives paths from the repository root, such as "docs/guide.md".
        assertEquals(List.of("docs/guide.md", "docs/img/"), manager.listFilesInDirectory(local, "main", null, "docs"));
        // getRepositoryDirectory gives names relative to the directory and accepts surrounding
        // slashes.
        assertEquals(List.of("guide.md", "img/"), manager.getRepositoryDirectory(local, "main", null, "/docs/"));
        // A null path means the root; the v1.0 tag has no src directory yet.
        assertEquals(List.of("README.md", "docs/"), manager.getRepositoryDirectory(local, "v1.0", null, null));
        // Listing a file instead of a directory throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> manager.listFilesInDirectory(local, "main", null, "README.md"));
    }

    @Test
    void readsBranchCommitAndPathBackFromEachWebUrlForm() throws Exception {
        try (GitHttpServer http = new GitHttpServer(source.git.getRepository(), "user", "secret")) {
            // Through the hosts file, github.com is this machine; the other hosts share the clone.
            Repository github = repository(5, server(5, Server.ConnectionProtocol.HTTP, "github.com", http.getPort()), "/git/source.git");
            // Only the github.com repository is cloned; the Bitbucket and GitLab records reuse id
            // 5 and so read that clone.
            manager.create(github);
            Repository bitbucket = repository(5, server(5, Server.ConnectionProtocol.HTTPS, "bitbucket.org", null), "/team/source.git");
            Repository gitlab = repository(5, server(5, Server.ConnectionProtocol.HTTPS, "gitlab.com", null), "/group/source.git");
            // MacroFunctions builds each host's web URL, which readBack then parses back.
            MacroFunctions urls = new MacroFunctions(new RepositoryUrlProvider());
            // Expected prefixes in readBack's "branch commit " form.
            String feature = "refs/heads/feature/x " + source.feature.getName() + " ";
            String main = "refs/heads/main " + source.readme.getName() + " ";

            // A full ref survives the round trip, and the commit comes back as that branch's tip.
            assertEquals(feature + "feature.txt", readBack(github, urls.resolveSourceUri(github, "refs/heads/feature/x", "feature.txt", "file")));
            // The short tag "v1.0" comes back as "refs/tags/v1.0" with the initial commit, and a
            // folder path has no trailing slash.
            assertEquals("refs/tags/v1.0 " + source.initial.getName() + " docs", readBack(github, urls.resolveSourceUri(github, "v1.0", "docs", "folder")));
            assertEquals(main + "docs/guide.md", readBack(bitbucket, urls.resolveSourceUri(bitbucket, "main", "docs/guide.md", "file")));
            // A short branch name comes back as its full ref.
            assertEquals(feature + "feature.txt", readBack(gitlab, urls.resolveSourceUri(gitlab, "feature/x", "feature.txt", "file")));
            assertEquals(main + "docs/img", readBack(gitlab, urls.resolveSourceUri(gitlab, "main", "docs/img", "folder")));
            // The "plain" query parameter and the line anchor are ignored when reading back.
            assertEquals(main + "src/App.java", readBack(github, "https://github.com/owner/source/blob/main/src/App.java?plain=1#L2"));

            String byCommit = readBack(github, "https://github.com/owner/source/blob/" + source.app.getName() + "/src/App.java");
            // Only the commit and path are checked for a URL carrying a commit id in place of a
            // branch.
            assertTrue(byCommit.endsWith(" " + source.app.getName() + " src/App.java"), byCommit);
            // A ref that matches nothing gives an empty map.
            assertEquals(Map.of(), manager.lookForCommitIdFromUrl(github, "https://github.com/owner/source/blob/unknown/README.md"));
        }
    }

    /**
     * Derives branch and commit first, then the path, into one GitInformation, and joins them as
     * "branch commit path".
     */
    private String readBack(Repository repository, String url) throws Exception {
        GitInformation information = new GitInformation();
        manager.deriveBranchAndCommitIdFromUrl(information, repository, url);
        manager.derivePathFromUrl(information, repository, url);
        return information.getBranch() + " " + information.getCommitId() + " " + information.getPath();
    }

    @Test
    void givesTheLastCommitTimeAndThePathsChangedSince() throws Exception {
        // The newest commit across the sample repository is at 3_000_000.
        assertEquals(3_000_000L, manager.getLastCommitTimeStamp(local));
        // Paths changed after 2_000_000 are README.md on main and feature.txt on the feature
        // branch, so all branches count.
        assertEquals(Set.of("README.md", "feature.txt"), manager.getChangedFilePaths(local, 2_000_000L));
        // From 0, every path ever touched is listed, including the removed guide and the image.
        assertEquals(Set.of("README.md", "docs/guide.md", "docs/img/logo.svg", "src/App.java", "feature.txt"),
            manager.getChangedFilePaths(local, 0L));
        // A commit exactly at the given time is not counted: at 3_000_000 the result is empty.
        assertEquals(Set.of(), manager.getChangedFilePaths(local, 3_000_000L));
    }

    @Test
    void describesTheLastCommitThatChangedAPath() throws Exception {
        // Fills the passed object with the last commit on main that touched src/App.java. The
        // title is the message's first line and the description its remainder. isHead is false
        // because main has a later commit.
        CommitInformation app = manager.getCommitInformation(local, "main", null, "src/App.java", new CommitInformation());
        assertEquals("Ann Author", app.getAuthor());
        assertEquals(source.app.getName(), app.getCommitid());
        assertEquals("Add the app", app.getTitle());
        assertEquals("With a longer description.", app.getDescription());
        assertFalse(app.isHead());

        CommitInformation readme = manager.getCommitInformation(local, "refs/heads/main", null, "README.md", new CommitInformation());
        assertEquals(source.readme.getName(), readme.getCommitid());
        // The readme commit's message has no body, so the description is null; it is main's tip,
        // so isHead is true.
        assertNull(readme.getDescription());
        assertTrue(readme.isHead());

        // A pinned commit id describes that commit even though newer ones changed the file, and it
        // is not the head.
        CommitInformation old = manager.getCommitInformation(local, "main", source.initial.getName(), "README.md", new CommitInformation());
        assertEquals(source.initial.getName(), old.getCommitid());
        assertFalse(old.isHead());
    }
}
