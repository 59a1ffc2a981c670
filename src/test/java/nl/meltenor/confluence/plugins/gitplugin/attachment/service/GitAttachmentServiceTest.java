/*
 * Exercises attaching files from a Git repository to a Confluence page, where each attachment is
 * backed by a GitAttachment record that holds its branch and commit id. A repository update writes
 * changed files as new attachment versions and removes attachments whose files were deleted, and
 * removing an attachment through Confluence drops its record. setUp builds a host fixture, a
 * sample repository under "repositories/source" and a local Repository over the "repositories"
 * folder. It then creates a page in space DOC and logs in as "user". tearDown closes the sample
 * repository before the host.
 */
package nl.meltenor.confluence.plugins.gitplugin.attachment.service;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryService;
import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.testing.HostFixture;
import nl.meltenor.confluence.plugins.testing.SampleRepository;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GitAttachmentServiceTest {

    /**
     * JUnit gives each test a new empty folder, so the host home, clones and sample repository
     * never carry over between tests.
     */
    @TempDir
    File temp;

    private HostFixture host;
    private SampleRepository source;
    private GitAttachmentService attachments;
    private Repository repository;
    private Page page;

    @BeforeEach
    void setUp() throws Exception {
        host = new HostFixture(new File(temp, "home"));
        source = new SampleRepository(new File(temp, "repositories/source"));
        attachments = host.bean(GitAttachmentService.class);
        repository = host.localRepository(new File(temp, "repositories"));
        page = host.content.createPage("DOC", "Guide", "<p>A page</p>");
        host.login("user");
    }

    @AfterEach
    void tearDown() {
        source.close();
        host.close();
    }

    /**
     * Decodes an attachment version's bytes as UTF-8 for comparison with the expected file text.
     */
    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    void attachesAFileThenUpdatesItOnAChangeAndRemovesItOnADeletion() throws Exception {
        // A null commit id attaches the file at the tip of main, which is the readme commit with
        // "# Title v2".
        GitAttachment readme = attachments.addToContentEntityObject(page, repository, "main", null, "README.md");
        GitAttachment guide = attachments.addToContentEntityObject(page, repository, "main", null, "docs/guide.md");

        Attachment attachment = host.content.getAttachment(readme.getAttachmentId());
        // The title puts the branch in parentheses and ten upper-case hex characters before the
        // extension, for example "README (main) 0123ABCDEF.md". The message argument shows the
        // actual title when the match fails.
        assertTrue(attachment.getDisplayTitle().matches("README \\(main\\) [0-9A-F]{10}\\.md"), attachment.getDisplayTitle());
        assertEquals(page, attachment.getContainer());
        assertTrue(attachment.getComment().startsWith("Attached from Git: file://"), attachment.getComment());
        // The first stored version is the file content at the moment of attaching.
        assertEquals("# Title v2\n", text(host.content.getVersions(attachment).get(0)));
        assertEquals(source.readme.getName(), attachments.get(readme.getAttachmentId()).get().getCommitId());
        // The two calls made two separate Confluence attachments on the same page.
        assertEquals(2, host.content.getAttachments(page).size());

        // A null content for "docs/guide.md" deletes that file in the new commit, while README.md
        // gets new text.
        String next = source.commit(4000, "Change the readme, drop the guide", "README.md", "# Title v3\n", "docs/guide.md", null).getName();
        // The update runs as "admin". The assertion after it shows the update leaves the thread's
        // user as it found it.
        host.login("admin");
        // The repository is reloaded by id through the service, and that fresh entity is what gets
        // updated.
        host.bean(RepositoryService.class).updateRepository(host.bean(RepositoryService.class).get(repository.getID()).get());
        assertEquals("admin", AuthenticatedUserThreadLocal.getUsername());

        List<byte[]> versions = host.content.getVersions(host.content.getAttachment(readme.getAttachmentId()));
        // The update added a second version instead of replacing the first; index 1 is the newer
        // one.
        assertEquals(2, versions.size());
        assertEquals("# Title v3\n", text(versions.get(1)));
        assertEquals(next, attachments.get(readme.getAttachmentId()).get().getCommitId());
        // A file deleted in Git takes both the Confluence attachment and its GitAttachment record
        // with it.
        assertNull(host.content.getAttachment(guide.getAttachmentId()));
        assertFalse(attachments.get(guide.getAttachmentId()).isPresent());
    }

    @Test
    void theSameFileFromAnotherBranchIsASecondAttachment() throws Exception {
        GitAttachment main = attachments.addToContentEntityObject(page, repository, "main", null, "README.md");
        // The full ref name is accepted and stored in short form, "feature/x". The same path from
        // another branch becomes a separate attachment with its own title and that branch's
        // content.
        GitAttachment feature = attachments.addToContentEntityObject(page, repository, "refs/heads/feature/x", null, "README.md");

        assertEquals("feature/x", feature.getBranch());
        assertEquals("# Title\nline 2\nline 3\n", text(host.content.getVersions(host.content.getAttachment(feature.getAttachmentId())).get(0)));
        assertNotEquals(host.content.getAttachment(main.getAttachmentId()).getDisplayTitle(), host.content.getAttachment(feature.getAttachmentId()).getDisplayTitle());
    }

    @Test
    void theRecordGoesWhenConfluenceRemovesTheAttachment() throws Exception {
        // An explicit commit id pins the attachment to that commit instead of the branch tip.
        GitAttachment readme = attachments.addToContentEntityObject(page, repository, "main", source.app.getName(), "src/App.java");
        assertEquals(source.app.getName(), readme.getCommitId());

        // Removal goes through Confluence's content layer, not the service, and the record still
        // disappears.
        host.content.removeAttachment(host.content.getAttachment(readme.getAttachmentId()));

        assertFalse(attachments.get(readme.getAttachmentId()).isPresent());
    }
}
