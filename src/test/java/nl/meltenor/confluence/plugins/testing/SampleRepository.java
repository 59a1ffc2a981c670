package nl.meltenor.confluence.plugins.testing;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A repository with a known history, made in a folder. On main: "Initial commit" (second 1000:
 * README.md, docs/guide.md, docs/img/logo.svg; tag v1.0), "Add the app" (2000: src/App.java),
 * "Update readme" (3000). On feature/x, from "Add the app": "Add feature" (2500: feature.txt).
 */
public final class SampleRepository implements AutoCloseable {

    public final Git git;
    public final RevCommit initial;
    public final RevCommit app;
    public final RevCommit readme;
    public final RevCommit feature;

    public SampleRepository(File directory) throws Exception {
        git = Git.init().setDirectory(directory).setInitialBranch("main").call();
        initial = commit(1000, "Initial commit", "README.md", "# Title\nline 2\nline 3\n",
            "docs/guide.md", "guide v1\n", "docs/img/logo.svg", "<svg/>\n");
        git.tag().setName("v1.0").setAnnotated(true).setMessage("Release 1.0").call();
        app = commit(2000, "Add the app\n\nWith a longer description.", "src/App.java", "class App {}\n");
        git.checkout().setCreateBranch(true).setName("feature/x").call();
        feature = commit(2500, "Add feature", "feature.txt", "feature\n");
        git.checkout().setName("main").call();
        readme = commit(3000, "Update readme", "README.md", "# Title v2\n");
    }

    /**
     * Writes the files (path, content; a null content deletes the file) and commits them at the
     * given second.
     */
    public RevCommit commit(long seconds, String message, String... pathsAndContents) throws Exception {
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            File file = new File(git.getRepository().getWorkTree(), pathsAndContents[i]);
            if (pathsAndContents[i + 1] == null) {
                git.rm().addFilepattern(pathsAndContents[i]).call();
            } else {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                git.add().addFilepattern(pathsAndContents[i]).call();
            }
        }
        PersonIdent author = new PersonIdent("Ann Author", "ann@example.org", new Date(seconds * 1000), TimeZone.getTimeZone("UTC"));
        return git.commit().setMessage(message).setAuthor(author).setCommitter(author).call();
    }

    @Override
    public void close() {
        git.close();
    }
}
