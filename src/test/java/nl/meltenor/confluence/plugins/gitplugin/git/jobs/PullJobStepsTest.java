/*
 * Runs the stages of the pull job one by one. The extractor turns view-git-file macros into
 * indexed text and fields, the repository update finds the changed paths, and each platform API
 * searches for pages embedding those paths before one page is reindexed. setUp registers the
 * extractor with the fixture's index, so creating or indexing a page runs it. tearDown sets the
 * static BATCH_SIZE fields back, because the second test lowers them and static values would
 * otherwise carry into other tests.
 */
package nl.meltenor.confluence.plugins.gitplugin.git.jobs;

import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import nl.meltenor.confluence.plugins.compat.Confluence10PlatformApiImpl;
import nl.meltenor.confluence.plugins.compat.Confluence7PlatformApiImpl;
import nl.meltenor.confluence.plugins.compat.Confluence8PlatformApiImpl;
import nl.meltenor.confluence.plugins.compat.ConfluencePlatformApi;
import nl.meltenor.confluence.plugins.compat.domain.CompatSearchResult;
import nl.meltenor.confluence.plugins.compat.utils.ComponentAccessor;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryService;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.extractor.ViewGitFileExtractor;
import nl.meltenor.confluence.plugins.gitplugin.git.manager.VCSRepositoryManager;
import nl.meltenor.confluence.plugins.testing.HostFixture;
import nl.meltenor.confluence.plugins.testing.SampleRepository;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The steps of the pull job that its licence check keeps from running here.
 */
class PullJobStepsTest {

    @TempDir
    File temp;

    private HostFixture host;
    private SampleRepository source;
    private ViewGitFileExtractor extractor;
    private Repository repository;

    @BeforeEach
    void setUp() throws Exception {
        host = new HostFixture(new File(temp, "home"));
        source = new SampleRepository(new File(temp, "repositories/source"));
        repository = host.localRepository(new File(temp, "repositories"));
        extractor = host.create(ViewGitFileExtractor.class);
        host.index.addExtractor(extractor);
    }

    @AfterEach
    void tearDown() {
        // The batch sizes are static fields shared by every test in the JVM, so each is set back
        // to 1000 here.
        Confluence10PlatformApiImpl.BATCH_SIZE = 1000;
        Confluence8PlatformApiImpl.BATCH_SIZE = 1000;
        Confluence7PlatformApiImpl.BATCH_SIZE = 1000;
        source.close();
        host.close();
    }

    /**
     * Builds storage-format markup for a macro with one ac:parameter per entry. Map.of order is
     * unspecified, which does not matter because parameters are named.
     */
    private static String macro(String name, Map<String, String> parameters) {
        return "<ac:structured-macro ac:name=\"" + name + "\">" + parameters.entrySet().stream()
            .map(entry -> "<ac:parameter ac:name=\"" + entry.getKey() + "\">" + entry.getValue() + "</ac:parameter>")
            .collect(Collectors.joining()) + "</ac:structured-macro>";
    }

    /**
     * Creates a page in space DOC holding an intro paragraph and one view-git-file macro for the
     * given path on main, with the repository given by its numeric id.
     */
    private Page pageShowing(String title, String path) {
        return host.content.createPage("DOC", title, "<p>Intro</p>" + macro("view-git-file", Map.of("repository-id", String.valueOf(repository.getID()), "path", path, "branch", "main")));
    }

    @Test
    void theExtractorIndexesTheShownLinesOfEachMarkdownFile() {
        Page page = host.content.createPage("DOC", "Readme", macro("view-git-file", Map.of("repository-id", "Local/Source", "path", "README.md",
                "branch", "main", "commit-id", source.initial.getName(), "firstline", "2", "lastline", "3"))
            + macro("view-git-file", Map.of("repository-id", String.valueOf(repository.getID()), "path", "src/App.java", "branch", "main"))
            + macro("list-git-folder", Map.of("repository-id", String.valueOf(repository.getID()), "path", "docs/guide.md")));

        assertEquals("line 2" + System.lineSeparator() + "line 3", extractor.extractText(page).toString());
        // There is one field, "gfc-repository-and-path=<id>:README.md". "Local/Source" resolved to
        // the same numeric id as the other macros.
        assertEquals(List.of("gfc-repository-and-path=" + repository.getID() + ":README.md"),
            extractor.extractFields(page).stream().map(field -> field.getName() + "=" + field.getValue()).collect(Collectors.toList()));
        // The field is indexed but not stored.
        assertEquals(FieldDescriptor.Store.NO, extractor.extractFields(page).iterator().next().getStore());
        assertTrue(host.index.getText(page).contains("line 2"));
    }

    @Test
    void updatesTheRepositoryAndFindsThePagesToReindexWithEachPlatformApi() throws Exception {
        Page readme = pageShowing("Readme", "README.md");
        pageShowing("Guide", "docs/guide.md");
        Page again = pageShowing("Readme again", "README.md");
        // The new commit changes only README.md.
        source.commit(4000, "Change the readme", "README.md", "# Title v3\n");

        host.bean(RepositoryService.class).updateRepository(repository);
        // The timestamp read here still comes before the new commit, so the only changed path is
        // README.md.
        Set<String> changed = host.bean(VCSRepositoryManager.class).getChangedFilePaths(repository, repository.getLastIndexedTimestamp());
        assertEquals(Set.of("README.md"), changed);

        ComponentAccessor components = host.bean(ComponentAccessor.class);
        // One page a batch, so the APIs page through the results.
        Confluence10PlatformApiImpl.BATCH_SIZE = 1;
        Confluence8PlatformApiImpl.BATCH_SIZE = 1;
        Confluence7PlatformApiImpl.BATCH_SIZE = 1;
        // Each implementation gets the same component accessor, so all three search the same
        // index.
        for (ConfluencePlatformApi api : List.of(new Confluence10PlatformApiImpl(components), new Confluence8PlatformApiImpl(components),
                new Confluence7PlatformApiImpl(components))) {
            List<CompatSearchResult> found = api.findPagesWithEmbeddedFiles(repository.getID(), changed);
            // The two pages showing README.md are found and the Guide page is not. The third
            // argument names the implementation whose result failed.
            assertEquals(Set.of("DOC Readme", "DOC Readme again"),
                found.stream().map(result -> result.getSpaceKey() + " " + result.getDisplayTitle()).collect(Collectors.toSet()), api.getClass().getSimpleName());
        }

        // Locates the page by space key and title, as the job does for each search result.
        Page located = host.bean(PageService.class).getTitleAndSpaceKeyPageLocator("DOC", "Readme").getPage();
        assertEquals(readme, located);
        // Only this page is reindexed, so its indexed text now has the v3 readme while the other
        // README page still holds v2.
        host.index.index(located);
        assertTrue(host.index.getText(readme).contains("# Title v3"));
        assertTrue(host.index.getText(again).contains("# Title v2"));
    }
}
