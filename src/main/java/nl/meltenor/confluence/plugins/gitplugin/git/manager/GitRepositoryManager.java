/*
 * Keeps a local copy of each configured Git repository and answers questions about its files, refs
 * and history for the rest of the plugin. A FILE server's repository is opened where it lives; any
 * other is cloned bare by create, refreshed by fetch in update and removed by delete, with reset
 * chaining delete and create. Every query opens the repository through open, turns a branch, tag
 * or commit id into a commit with resolveCommit, and then walks trees, logs or diffs from that
 * commit. Web URLs pasted by users are split by readUrl into ref, commit id and path against the
 * refs present locally. Nothing is held between calls except the injected providers, so each
 * public method opens and closes its own Git handle.
 */
package nl.meltenor.confluence.plugins.gitplugin.git.manager;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.I18nMessage;
import nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto.CommitInformation;
import nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto.GitInformation;
import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.BranchNotFoundException;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.GitAddonException;
import nl.meltenor.confluence.plugins.gitplugin.git.CredentialsConfigurationSessionFactory;
import nl.meltenor.confluence.plugins.gitplugin.git.CredentialsProviderFactory;
import nl.meltenor.confluence.plugins.gitplugin.git.FileDetails;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.ListRepositoryBranchesException;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryInitializationException;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryUpdateException;
import nl.meltenor.confluence.plugins.gitplugin.git.progress.TaskProgressMonitor;
import nl.meltenor.confluence.plugins.gitplugin.git.progress.TaskProgressStore;
import nl.meltenor.confluence.plugins.gitplugin.git.providers.LocalDirectoryProvider;
import nl.meltenor.confluence.plugins.gitplugin.git.providers.RepositoryUrlProvider;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.TagOpt;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.FileUtils;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JGit implementation of the repository manager. A repository of a FILE server is the user's own
 * repository and is used where it is; any other repository is kept as a bare clone, holding every
 * branch and tag of its remote, in the folder the LocalDirectoryProvider names.
 */
@Named
public class GitRepositoryManager implements VCSRepositoryManager {

    private static final Logger LOG = LoggerFactory.getLogger(GitRepositoryManager.class);

    /**
     * Resolves to "refs/remotes/origin/", the last place refName looks for a short branch name.
     */
    private static final String R_ORIGIN = Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/";

    /**
     * The ref prefixes a branch name may carry, in the order a short name is looked up.
     */
    private static final String[] REF_PREFIXES = {Constants.R_HEADS, Constants.R_TAGS, R_ORIGIN};

    /**
     * The segments before the ref in the web URLs of GitLab, GitHub and Bitbucket, GitLab's first
     * because they hold GitHub's.
     */
    private static final String[] URL_VIEW_SEGMENTS = {"/-/blob/", "/-/tree/", "/blob/", "/tree/", "/src/"};

    /**
     * Matches a whole URL segment of 7 to 40 hex digits, so "deadbeef" may be read as a commit id
     * but "main" never is.
     */
    private static final Pattern COMMIT_ID = Pattern.compile("[0-9a-fA-F]{7,40}");

    /**
     * Every method finds its repository folder through localDirectoryProvider, so the folder it
     * returns for a repository must stay the same between create, the queries and delete.
     */
    private final LocalDirectoryProvider localDirectoryProvider;
    private final RepositoryUrlProvider repositoryUrlProvider;
    private final CredentialsProviderFactory credentialsProviderFactory;
    private final TaskProgressStore taskProgressStore;

    @Inject
    public GitRepositoryManager(@Nonnull LocalDirectoryProvider localDirectoryProvider,
                                @Nonnull RepositoryUrlProvider repositoryUrlProvider,
                                @Nonnull CredentialsProviderFactory credentialsProviderFactory,
                                @Nonnull TaskProgressStore taskProgressStore) {
        // A missing collaborator fails here with a NullPointerException rather than later inside a
        // Git call.
        this.localDirectoryProvider = Preconditions.checkNotNull(localDirectoryProvider);
        this.repositoryUrlProvider = Preconditions.checkNotNull(repositoryUrlProvider);
        this.credentialsProviderFactory = Preconditions.checkNotNull(credentialsProviderFactory);
        this.taskProgressStore = Preconditions.checkNotNull(taskProgressStore);
    }

    /**
     * The short name of a ref: "refs/heads/main", "refs/tags/v1" and "refs/remotes/origin/main"
     * give "main", "v1" and "main". Other names, null included, come back as they are.
     */
    public String normalizeRef(String ref) {
        // The first prefix that matches is cut, so "refs/remotes/origin/feature/x" gives
        // "feature/x", keeping the slashes of the branch name itself.
        if (ref != null) {
            for (String prefix : REF_PREFIXES) {
                if (ref.startsWith(prefix)) {
                    return ref.substring(prefix.length());
                }
            }
        }
        return ref;
    }

    @Override
    public void create(Repository repository) throws RepositoryInitializationException {
        // The URL is looked up before any work so both failure paths can put it into the
        // RepositoryInitializationException.
        File directory = localDirectoryProvider.getLocalDirectory(repository);
        String url = repositoryUrlProvider.getUrl(repository);
        if (isFileBased(repository)) {
            // The user's own repository is only checked, never cloned.
            try (Git git = Git.open(directory)) {
                LOG.debug("Using the local repository at {}", git.getRepository().getDirectory());
            } catch (IOException e) {
                throw new RepositoryInitializationException(repository.getName(), url, e);
            }
            return;
        }

        // Read before cloning, because after a failed clone the folder may exist either way and
        // only this value tells whether it was created by this call.
        boolean existed = directory.exists();
        try {
            LOG.info("Cloning {} into {}", url, directory);
            // A bare clone has no working tree; all reads go through trees and blobs, and cloning
            // all branches lets refName and readUrl find any remote branch locally.
            CloneCommand clone = Git.cloneRepository()
                .setURI(url)
                .setDirectory(directory)
                .setBare(true)
                .setCloneAllBranches(true)
                .setProgressMonitor(new TaskProgressMonitor(repository, taskProgressStore));
            configureTransport(clone, repository.getServer());
            // The Git handle returned by the clone is closed at once, because every later call
            // opens the folder again through open.
            clone.call().close();
        } catch (GitAPIException | RuntimeException e) {
            // A failed clone leaves nothing behind, unless the folder was there before.
            if (!existed) {
                deleteDirectory(directory);
            }
            throw new RepositoryInitializationException(repository.getName(), url, e);
        }
    }

    @Override
    public Map<GitAttachment, List<DiffEntry>> update(Repository repository) throws RepositoryUpdateException {
        try (Git git = open(repository)) {
            // A FILE repository is read as it currently is on disk, so it is not fetched.
            if (!isFileBased(repository)) {
                // Removing deleted refs drops local branches that vanished from the remote, and
                // FETCH_TAGS brings in every tag, so getBranches and getTags mirror the remote
                // after an update.
                FetchCommand fetch = git.fetch()
                    .setRemoveDeletedRefs(true)
                    .setTagOpt(TagOpt.FETCH_TAGS)
                    .setProgressMonitor(new TaskProgressMonitor(repository, taskProgressStore));
                configureTransport(fetch, repository.getServer());
                fetch.call();
            }

            Map<GitAttachment, List<DiffEntry>> changes = new HashMap<>();
            // For each attachment the stored commit id is compared with the current tip of its
            // branch; an unchanged tip yields an empty list, and the map always has one entry per
            // attachment.
            for (GitAttachment attachment : repository.getGitAttachments()) {
                RevCommit head = resolveCommit(git.getRepository(), attachment.getBranch(), null);
                changes.put(attachment, diff(git.getRepository(), attachment.getCommitId(), head));
            }
            return changes;
        } catch (IOException | GitAPIException | GitAddonException e) {
            throw new RepositoryUpdateException(e);
        }
    }

    @Override
    public void delete(Repository repository) {
        // The user's own repository of a FILE server is never deleted.
        if (!isFileBased(repository)) {
            // deleteDirectory only logs a failed removal, so delete never throws for it.
            deleteDirectory(localDirectoryProvider.getLocalDirectory(repository));
        }
    }

    @Override
    public void reset(Repository repository) throws RepositoryInitializationException {
        // For a FILE repository delete does nothing and create only checks that the folder opens,
        // so a reset there is just that check.
        delete(repository);
        create(repository);
    }

    @Override
    public FileDetails getFileDetails(Repository repository, String branch, String commitId, String path) throws IOException {
        try (Git git = open(repository)) {
            org.eclipse.jgit.lib.Repository repo = git.getRepository();
            RevCommit commit = resolveCommit(repo, branch, commitId);
            try (TreeWalk treeWalk = findPath(repo, commit, path)) {
                // A null walk means the path is empty or absent; a subtree means the path names a
                // folder, and both are reported as a missing file.
                if (treeWalk == null || treeWalk.isSubtree()) {
                    throw new FileNotFoundException(path);
                }
                ObjectLoader loader = repo.open(treeWalk.getObjectId(0), Constants.OBJ_BLOB);
                // The whole blob is read into memory with no size cap beyond what a byte array can
                // hold, and its length is passed on as the content size.
                byte[] contents = loader.getCachedBytes(Integer.MAX_VALUE);
                // commit.copy() hands out the commit's id as a plain ObjectId, detached from the
                // RevWalk that produced it.
                return new FileDetails(new ByteArrayInputStream(contents), contents.length, commit.copy());
            }
        }
    }

    @Override
    public Collection<String> getBranches(Repository repository) throws ListRepositoryBranchesException {
        // The names come back in full, such as "refs/heads/main", not shortened by normalizeRef.
        return refNames(repository, Constants.R_HEADS);
    }

    @Override
    public Collection<String> getTags(Repository repository) throws ListRepositoryBranchesException {
        return refNames(repository, Constants.R_TAGS);
    }

    /**
     * startAt is the page asked for, 1 being the first, of maxResults commit ids, newest first.
     */
    @Override
    public Collection<String> getCommits(Repository repository, String branch, int maxResults, int startAt) throws IOException, GitAPIException {
        try (Git git = open(repository)) {
            List<String> commitIds = new ArrayList<>();
            // With startAt 3 and maxResults 20 the log skips 40 commits and returns the 41st to
            // 60th; a startAt of 0 or less is clamped to skip nothing.
            Iterable<RevCommit> commits = git.log()
                .add(resolveCommit(git.getRepository(), branch, null))
                .setSkip(Math.max(0, (startAt - 1) * maxResults))
                .setMaxCount(maxResults)
                .call();
            commits.forEach(commit -> commitIds.add(commit.getName()));
            return commitIds;
        }
    }

    @Override
    public String getSearchedCommit(Repository repository, String revisionBranch, String revisionCommitId) throws IOException, GitAPIException {
        try (Git git = open(repository)) {
            // Commit names from JGit are lowercase hex, so the searched prefix is lowercased to
            // let "ABC12" match "abc12…".
            String prefix = revisionCommitId.toLowerCase();
            // The whole history reachable from the branch tip is walked, newest first, until the
            // first commit whose id starts with the prefix.
            for (RevCommit commit : git.log().add(resolveCommit(git.getRepository(), revisionBranch, null)).call()) {
                if (commit.getName().startsWith(prefix)) {
                    return commit.getName();
                }
            }
            // Null means no commit on that branch starts with the given prefix.
            return null;
        }
    }

    @Override
    public int getCommitsCount(Repository repository, String branch) throws IOException, GitAPIException {
        try (Git git = open(repository); RevWalk walk = new RevWalk(git.getRepository())) {
            RevCommit head = walk.parseCommit(resolveCommit(git.getRepository(), branch, null));
            // Counting from the tip with no stop commit counts every commit reachable from the
            // branch, including merged-in ones.
            return RevWalkUtils.count(walk, head, null);
        }
    }

    /**
     * The entries directly in the directory, as paths from the repository root; folders end with
     * "/".
     */
    @Override
    public Collection<String> listFilesInDirectory(Repository repository, String branch, String commitId, String path) throws IOException {
        return listDirectory(repository, branch, commitId, path, true);
    }

    /**
     * The entries directly in the directory, as names within it; folders end with "/".
     */
    @Override
    public List<String> getRepositoryDirectory(Repository repository, String branch, String commitId, String path) throws IOException, GitAPIException {
        return listDirectory(repository, branch, commitId, path, false);
    }

    @Override
    public String getCommitId(Repository repository, String branch) throws IOException {
        try (Git git = open(repository)) {
            // The branch is resolved to its tip commit, or to HEAD when blank, and its full
            // 40-character id is returned.
            return resolveCommit(git.getRepository(), branch, null).getName();
        }
    }

    @Override
    public String getLatestCommit(Repository repository, String branch) throws IOException, GitAPIException {
        return getCommitId(repository, branch);
    }

    @Override
    public void deriveBranchAndCommitIdFromUrl(GitInformation gitInfo, Repository repository, String url) throws ListRepositoryBranchesException, IOException, GitAPIException {
        // Keys readUrl did not fill, such as "branch" when a commit id is on no local ref, come
        // back as null and are set as null.
        Map<String, String> parts = readUrl(repository, url);
        gitInfo.setBranch(parts.get("branch"));
        gitInfo.setCommitId(parts.get("commitId"));
    }

    /**
     * The branch or tag (full ref name), the commit id and the path that a file's web URL names,
     * under the keys "branch", "commitId" and "path"; empty when the URL names none of the
     * repository's refs or commits.
     */
    @Override
    public Map<String, String> lookForCommitIdFromUrl(Repository repository, String url) throws IOException, GitAPIException {
        return readUrl(repository, url);
    }

    @Override
    public void derivePathFromUrl(GitInformation gitInfo, Repository repository, String url) throws IOException {
        // The path is null when the URL names no known ref or commit, and empty when it names only
        // the ref.
        gitInfo.setPath(readUrl(repository, url).get("path"));
    }

    /**
     * The newest commit time, in milliseconds, over all refs; null when there are no commits.
     */
    @Override
    public Long getLastCommitTimeStamp(Repository repository) throws IOException, GitAPIException {
        try (Git git = open(repository); RevWalk walk = walkAllRefs(git.getRepository())) {
            RevCommit newest = walk.next();
            // Commit times are whole seconds; multiplying by a long keeps the milliseconds from
            // overflowing an int.
            return newest == null ? null : newest.getCommitTime() * 1000L;
        }
    }

    /**
     * The paths changed by the commits on any ref that are newer than the given time in
     * milliseconds.
     */
    @Override
    public Set<String> getChangedFilePaths(Repository repository, Long lastUpdateTimeStamp) throws GitAPIException, IOException {
        // A null time means since the epoch, so every commit on every ref is scanned.
        long since = lastUpdateTimeStamp == null ? 0L : lastUpdateTimeStamp;
        try (Git git = open(repository);
             RevWalk walk = walkAllRefs(git.getRepository());
             DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
            formatter.setRepository(git.getRepository());
            Set<String> paths = new HashSet<>();
            // The walk is sorted newest first, so the loop stops at the first commit not newer
            // than since instead of visiting all history.
            for (RevCommit commit = walk.next(); commit != null && commit.getCommitTime() * 1000L > since; commit = walk.next()) {
                // Only the first parent is compared, so a merge reports what it changed relative
                // to its mainline; a root commit diffs against an empty tree and reports every
                // file.
                RevTree parentTree = commit.getParentCount() == 0 ? null : walk.parseCommit(commit.getParent(0)).getTree();
                for (DiffEntry entry : formatter.scan(parentTree, commit.getTree())) {
                    // A deleted file has no new path, so its old path is reported instead.
                    paths.add(entry.getChangeType() == DiffEntry.ChangeType.DELETE ? entry.getOldPath() : entry.getNewPath());
                }
            }
            return paths;
        }
    }

    /**
     * Fills the information of the last commit that changed the path at the given revision.
     */
    @Override
    public CommitInformation getCommitInformation(Repository repository, String branch, String commitId, String path, CommitInformation currentCommitInfo) throws IOException, GitAPIException {
        try (Git git = open(repository)) {
            org.eclipse.jgit.lib.Repository repo = git.getRepository();
            // Restricting the log to the stripped path and to one result yields the newest commit
            // at or before the revision that touched that path.
            Iterator<RevCommit> commits = git.log()
                .add(resolveCommit(repo, branch, commitId))
                .addPath(StringUtils.strip(path, "/"))
                .setMaxCount(1)
                .call()
                .iterator();
            if (!commits.hasNext()) {
                throw new FileNotFoundException(path);
            }
            RevCommit commit = commits.next();
            String message = commit.getFullMessage();
            currentCommitInfo.setAuthor(commit.getAuthorIdent().getName());
            currentCommitInfo.setCommitid(commit.getName());
            // The author time is formatted in the JVM's default time zone.
            currentCommitInfo.setTimestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(commit.getAuthorIdent().getWhen()));
            // The title is the first line of the message and the description everything after it,
            // both trimmed; a one-line message gives an empty description.
            currentCommitInfo.setTitle(StringUtils.substringBefore(message, "\n").trim());
            currentCommitInfo.setDescription(StringUtils.substringAfter(message, "\n").trim());
            // Head is true only when the found commit is the current tip of the branch, or of HEAD
            // when the branch is blank, whatever commitId was asked for.
            currentCommitInfo.setHead(commit.equals(resolveCommit(repo, branch, null)));
            return currentCommitInfo;
        }
    }

    private Git open(Repository repository) throws IOException {
        // Callers own the returned Git and close it with try-with-resources.
        return Git.open(localDirectoryProvider.getLocalDirectory(repository));
    }

    private boolean isFileBased(Repository repository) {
        // Decides every branch between using the user's repository in place and keeping a managed
        // clone.
        return Server.ConnectionProtocol.FILE.equals(repository.getServer().getConnectionProtocol());
    }

    /**
     * HTTP(S) servers get their user name and password; SSH transports get a session factory
     * for the server's key.
     */
    private <C extends GitCommand<?>> void configureTransport(TransportCommand<C, ?> command, Server server) {
        // Without a credentials provider the command runs with none, which suits public or
        // key-based remotes.
        credentialsProviderFactory.getCredentialsProvider(server).ifPresent(command::setCredentialsProvider);
        // The callback runs for each transport the command opens, and only SSH transports receive
        // the session factory.
        command.setTransportConfigCallback(transport -> {
            if (transport instanceof SshTransport) {
                ((SshTransport) transport).setSshSessionFactory(new CredentialsConfigurationSessionFactory(server));
            }
        });
    }

    /**
     * A given commit id wins over the branch; a blank branch means the default branch. The branch
     * may be a full ref name or a short one.
     */
    private RevCommit resolveCommit(org.eclipse.jgit.lib.Repository repo, String branch, String commitId) throws IOException {
        // With a commit id "a1b2c3d" and branch "main", "a1b2c3d" is resolved and the branch is
        // ignored.
        String revision = StringUtils.isNotBlank(commitId) ? commitId : refName(repo, branch);
        // The "^{commit}" suffix peels an annotated tag to the commit it points at, so tags and
        // commits resolve alike.
        ObjectId id = repo.resolve(revision + "^{commit}");
        // Null means the revision exists in none of the local refs or objects, such as a commit
        // not fetched yet.
        if (id == null) {
            throw new BranchNotFoundException(new I18nMessage("gitplugin.git.revisionnotfound", revision));
        }
        try (RevWalk walk = new RevWalk(repo)) {
            return walk.parseCommit(id);
        }
    }

    private String refName(org.eclipse.jgit.lib.Repository repo, String branch) throws IOException {
        if (StringUtils.isBlank(branch)) {
            // In a bare clone HEAD follows the remote's default branch, and for a FILE repository
            // it is the checked-out branch.
            return Constants.HEAD;
        }
        String shortName = normalizeRef(branch);
        // Heads are tried before tags and remote branches, so a short name shared by a branch and
        // a tag resolves to the branch; a full tag name is shortened first and follows the same
        // order.
        for (String prefix : REF_PREFIXES) {
            Ref ref = repo.exactRef(prefix + shortName);
            if (ref != null) {
                return ref.getName();
            }
        }
        throw new BranchNotFoundException(new I18nMessage("gitplugin.git.branchnotfound", branch));
    }

    private List<String> refNames(Repository repository, String prefix) throws ListRepositoryBranchesException {
        try (Git git = open(repository)) {
            // Every ref under the prefix is listed, at any depth, so "refs/heads/release/1.0" is
            // included.
            return git.getRepository().getRefDatabase().getRefsByPrefix(prefix).stream()
                .map(Ref::getName)
                .collect(Collectors.toList());
        } catch (IOException e) {
            throw new ListRepositoryBranchesException(repository, e);
        }
    }

    private TreeWalk findPath(org.eclipse.jgit.lib.Repository repo, RevCommit commit, String path) throws IOException {
        String relativePath = StringUtils.strip(path, "/");
        // An empty or all-slash path names no file, so null is returned and callers treat it as
        // not found.
        if (StringUtils.isEmpty(relativePath)) {
            return null;
        }
        // TreeWalk.forPath returns null when any part of the path is absent in the commit's tree.
        return TreeWalk.forPath(repo, relativePath, commit.getTree());
    }

    private List<String> listDirectory(Repository repository, String branch, String commitId, String path, boolean fromRoot) throws IOException {
        // A null path is read as the root, and leading or trailing slashes are dropped, so
        // "/docs/" becomes "docs".
        String directory = StringUtils.strip(StringUtils.defaultString(path), "/");
        try (Git git = open(repository); TreeWalk walk = new TreeWalk(git.getRepository())) {
            RevCommit commit = resolveCommit(git.getRepository(), branch, commitId);
            if (directory.isEmpty()) {
                walk.addTree(commit.getTree());
            } else {
                try (TreeWalk directoryWalk = findPath(git.getRepository(), commit, directory)) {
                    // A missing path or a path that names a file cannot be listed and is reported
                    // with the path as the caller gave it.
                    if (directoryWalk == null || !directoryWalk.isSubtree()) {
                        throw new FileNotFoundException(path);
                    }
                    walk.addTree(directoryWalk.getObjectId(0));
                }
            }
            // For "/docs/" with fromRoot the entries read "docs/readme.md" and "docs/img/";
            // without it they read "readme.md" and "img/". At the root both forms have no prefix.
            String prefix = fromRoot && !directory.isEmpty() ? directory + "/" : "";
            List<String> entries = new ArrayList<>();
            // The walk is not recursive, so only entries directly in the directory are listed and
            // subfolders are not entered.
            while (walk.next()) {
                entries.add(prefix + walk.getNameString() + (walk.isSubtree() ? "/" : ""));
            }
            return entries;
        }
    }

    private List<DiffEntry> diff(org.eclipse.jgit.lib.Repository repo, String fromCommitId, RevCommit to) throws IOException {
        try (RevWalk walk = new RevWalk(repo); DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
            formatter.setRepository(repo);
            // Without a stored commit every file counts as added.
            RevTree fromTree = StringUtils.isBlank(fromCommitId) ? null : walk.parseCommit(repo.resolve(fromCommitId)).getTree();
            return formatter.scan(fromTree, to.getTree());
        }
    }

    /**
     * A walk over the commits of every ref, newest first.
     */
    private RevWalk walkAllRefs(org.eclipse.jgit.lib.Repository repo) throws IOException {
        // The caller owns the returned walk and must close it.
        RevWalk walk = new RevWalk(repo);
        walk.sort(RevSort.COMMIT_TIME_DESC);
        for (Ref ref : repo.getRefDatabase().getRefs()) {
            // A ref with no object id, such as a symbolic ref to an unborn branch, cannot start
            // the walk and is skipped.
            if (ref.getObjectId() != null) {
                // Peeling turns an annotated tag into its target, and a tag on a tree or blob is
                // left out because it is not a commit.
                RevObject object = walk.peel(walk.parseAny(ref.getObjectId()));
                if (object instanceof RevCommit) {
                    walk.markStart((RevCommit) object);
                }
            }
        }
        return walk;
    }

    /**
     * Reads a web URL of the forms MacroFunctions.resolveSourceUri builds: the part after the view
     * segment starts with a branch or tag, which may hold slashes, or a commit id, and goes on
     * with the path.
     */
    private Map<String, String> readUrl(Repository repository, String url) throws IOException {
        Map<String, String> parts = new HashMap<>();
        // A URL with none of the view segments names no file, so an empty map comes back without
        // opening the repository.
        String rest = afterViewSegment(url);
        if (rest == null) {
            return parts;
        }
        try (Git git = open(repository); RevWalk walk = new RevWalk(git.getRepository())) {
            org.eclipse.jgit.lib.Repository repo = git.getRepository();
            // Only local heads and tags are matched; remote-tracking refs are not candidates here.
            List<Ref> refs = new ArrayList<>(repo.getRefDatabase().getRefsByPrefix(Constants.R_HEADS));
            refs.addAll(repo.getRefDatabase().getRefsByPrefix(Constants.R_TAGS));
            // The longest name first, so "release/1.0" wins over "release".
            refs.sort(Comparator.comparingInt((Ref ref) -> ref.getName().length()).reversed());
            for (Ref ref : refs) {
                String name = normalizeRef(ref.getName());
                // For "release/1.0/docs/a.md" the ref "release/1.0" matches and "release" is never
                // reached; the trailing "/" check keeps "release" from matching "releases/x".
                if (rest.equals(name) || rest.startsWith(name + "/")) {
                    parts.put("branch", ref.getName());
                    parts.put("commitId", resolveCommit(repo, ref.getName(), null).getName());
                    // A URL that stops at the ref name gives an empty path.
                    parts.put("path", StringUtils.removeStart(rest.substring(name.length()), "/"));
                    return parts;
                }
            }

            String first = StringUtils.substringBefore(rest, "/");
            // A segment that looks like a commit id but is not in the local repository resolves to
            // null and leaves the map empty.
            ObjectId commitId = COMMIT_ID.matcher(first).matches() ? repo.resolve(first + "^{commit}") : null;
            if (commitId != null) {
                RevCommit commit = walk.parseCommit(commitId);
                // The first branch or tag that holds the commit.
                RevWalkUtils.findBranchesReachableFrom(commit, walk, refs).stream()
                    .findFirst()
                    .ifPresent(ref -> parts.put("branch", ref.getName()));
                parts.put("commitId", commit.getName());
                // With no slash after the commit id the path is empty.
                parts.put("path", StringUtils.substringAfter(rest, "/"));
            }
            return parts;
        }
    }

    private String afterViewSegment(String url) {
        // The query and fragment are dropped first, so "…/blob/main/a.md?plain=1#L5" is read as
        // "…/blob/main/a.md".
        String address = StringUtils.substringBefore(StringUtils.substringBefore(url, "?"), "#");
        // The first segment in array order that occurs anywhere in the address is used, at its
        // first occurrence.
        for (String segment : URL_VIEW_SEGMENTS) {
            int index = address.indexOf(segment);
            if (index >= 0) {
                // A literal "+" is escaped before decoding so it survives as "+" rather than
                // turning into a space, while "%20" still decodes to a space.
                return URLDecoder.decode(address.substring(index + segment.length()).replace("+", "%2B"), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private void deleteDirectory(File directory) {
        try {
            // SKIP_MISSING makes a folder that is already gone a no-op, and RECURSIVE removes the
            // clone's whole tree.
            FileUtils.delete(directory, FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
        } catch (IOException e) {
            // The failure is only logged, so delete and reset go on even when files are locked or
            // already partly removed.
            LOG.warn("Could not delete the folder {}", directory.getAbsolutePath(), e);
        }
    }
}
