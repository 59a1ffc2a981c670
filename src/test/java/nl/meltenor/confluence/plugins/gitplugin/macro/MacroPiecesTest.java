/*
 * Drives the rendering pieces that the file and folder macros use directly against a HostFixture,
 * rather than through the macros. Each test gets a fresh fixture whose home sits under temp/home,
 * with "user" logged in, and closes it afterwards. Two conversion contexts, "display" for a page
 * view and "pdf" for an export, decide whether generators put output inline or write it to
 * temporary download files. Markdown, code, image, diagram, validation and Velocity output are
 * checked by their rendered HTML. A small regex helper extracts captured values such as image
 * sources from that HTML.
 */
package nl.meltenor.confluence.plugins.gitplugin.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto.CommitInformation;
import nl.meltenor.confluence.plugins.gitplugin.configuration.dao.RepositoryDao;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryService;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.extentions.CustomResolver;
import nl.meltenor.confluence.plugins.gitplugin.generators.image.DigitalImageGenerator;
import nl.meltenor.confluence.plugins.gitplugin.generators.image.VectorImageGenerator;
import nl.meltenor.confluence.plugins.gitplugin.generators.plantuml.PlantUMLGenerator;
import nl.meltenor.confluence.plugins.gitplugin.git.providers.RepositoryUrlProvider;
import nl.meltenor.confluence.plugins.gitplugin.validation.ListGitFolderValidator;
import nl.meltenor.confluence.plugins.gitplugin.validation.ViewGitFileValidator;
import nl.meltenor.confluence.plugins.testing.HostFixture;
import nl.meltenor.confluence.plugins.testing.SampleRepository;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HostConversionContext;
import standin.HostDownloads;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pieces the two macros render with, behind the licence check that stops the macros here.
 */
class MacroPiecesTest {

    /**
     * Module key under which the Soy error template is looked up when the validation messages are
     * rendered.
     */
    private static final String SOY_MODULE = "nl.meltenor.confluence.plugins.git-plugin:soy-templates";
    /**
     * Page view context: generators embed SVG and vector images straight into the HTML.
     */
    private static final HostConversionContext PAGE_VIEW = new HostConversionContext("display");
    /**
     * Export context: generators write files to the temporary download area and link to them with
     * img tags.
     */
    private static final HostConversionContext PDF_EXPORT = new HostConversionContext("pdf");

    @TempDir
    File temp;

    private HostFixture host;

    @BeforeEach
    void setUp() {
        // The home is a subfolder, so the last test can place a sample repository under
        // temp/repositories beside it.
        host = new HostFixture(new File(temp, "home"));
        host.login("user");
    }

    @AfterEach
    void tearDown() {
        host.close();
    }

    /**
     * Returns capture group 1 of each match, in document order. A regex without a group makes
     * group(1) throw IndexOutOfBoundsException. For example, all("(<svg)", page) yields one entry
     * per inline SVG.
     */
    private static List<String> all(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        List<String> found = new java.util.ArrayList<>();
        while (matcher.find()) {
            found.add(matcher.group(1));
        }
        return found;
    }

    @Test
    void rendersCodeThroughTheCodeMacroWithTheAllowedParametersOnly() throws Exception {
        Map<String, String> parameters = new HashMap<>(Map.of("language", "java", "linenumbers", "true", "firstline", "3",
            "collapse", "", "title", "Hidden", "path", "src/App.java"));

        // The body holds "]]>" and "<", so the test shows both come out escaped inside the pre
        // element.
        String html = host.bean(NewCodeMacroFacade.class).render(parameters, "if (a]]>b) { x < y; }", PAGE_VIEW);

        assertTrue(html.contains("data-syntaxhighlighter-params=\"brush: java; gutter: true; theme: Confluence; first-line: 3; collapse: false\""), html);
        assertTrue(html.contains(">if (a]]&gt;b) { x &lt; y; }</pre>"), html);
        assertFalse(html.contains("Hidden"));
    }

    @Test
    void markdownResolvesImageLinksAndRendersFencedCodeThroughTheCodeMacro() {
        MutableDataSet options = new MutableDataSet().set(Parser.EXTENSIONS, List.of(CustomResolver.create(host.bean(XhtmlContent.class),
            host.bean(SettingsManager.class), Map.of("path", "docs/README.md"), PAGE_VIEW, 7, "main")));
        // The three images cover a path relative to the markdown file, a path from the repository
        // root, and a full external URL.
        String markdown = "![a](./img/a.png) ![b](/img/b.png) ![c](https://example.org/c.png)\n\n```java\nint x = 1 < 2;\n```\n";

        String html = HtmlRenderer.builder(options).build().render(Parser.builder(options).build().parse(markdown));

        // The base comes from the host settings, and the & is written as &amp; because it sits
        // inside an HTML attribute.
        String attachment = "http://localhost:8090/rest/git-plugin/1.0/repositories/7/attachment?branch=main&amp;path=";
        // ./img/a.png is resolved against the docs folder into docs%2Fimg/a.png, where only the
        // slash after the folder part is encoded. /img/b.png loses its leading slash. The external
        // URL passes through unchanged.
        assertEquals(List.of(attachment + "docs%2Fimg/a.png", attachment + "img/b.png", "https://example.org/c.png"), all("<img src=\"([^\"]*)\"", html));
        // Resolved images get a width limit so they do not overflow the page.
        assertTrue(html.contains("style=\"max-width: 100%;\""), html);
        // The fenced block goes through the code macro with the java brush, and its "<" is
        // escaped.
        assertTrue(html.contains("brush: java;") && html.contains(">int x = 1 &lt; 2;\n</pre>"), html);
    }

    @Test
    void theFileMacroShowsHtmlWrittenInMarkdownAsText() throws Exception {
        Method markdownToHtml = ViewGitFileMacro.class.getDeclaredMethod("markdownToHtml", String.class, int.class, String.class, Map.class,
            ConversionContext.class);
        markdownToHtml.setAccessible(true);

        String html = (String) markdownToHtml.invoke(host.create(ViewGitFileMacro.class), "Some <b>bold</b> text\n", 7, "main",
            Map.of("path", "README.md"), PAGE_VIEW);

        // HTML written inside the markdown is escaped to text rather than passed into the page.
        assertEquals("<p>Some &lt;b&gt;bold&lt;/b&gt; text</p>\n", html);
    }

    @Test
    void plantUmlGivesInlineSvgOnAPageAndPngDownloadsForAnExport() throws Exception {
        String diagrams = "@startuml\nAlice -> Bob: hello\n@enduml\n\n@startuml\nBob -> Carol: hi\n@enduml\n";
        PlantUMLGenerator generator = new PlantUMLGenerator(host.bean(HostDownloads.class), host.bean(SoyTemplateRenderer.class));

        String page = generator.generate(new ByteArrayInputStream(diagrams.getBytes(StandardCharsets.UTF_8)), Map.of(), PAGE_VIEW);
        // On a page view each diagram becomes its own inline SVG, which gives two.
        assertEquals(2, all("(<svg)", page).size(), page);

        String export = generator.generate(new ByteArrayInputStream(diagrams.getBytes(StandardCharsets.UTF_8)), Map.of(), PDF_EXPORT);
        // On an export each diagram becomes an img pointing at a temporary download, again two.
        List<String> images = all("<img src=\"/download/temp/([^\"]*)\"", export);
        assertEquals(2, images.size(), export);
        for (String image : images) {
            byte[] png = Files.readAllBytes(host.bean(HostDownloads.class).getFile(image).toPath());
            // A PNG file starts with one signature byte followed by the letters PNG, so bytes 1 to
            // 3 prove each download is a PNG.
            assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        }
    }

    @Test
    void vectorImagesAreInlineOnAPageAndDigitalImagesAreDownloads() throws Exception {
        HostDownloads downloads = host.bean(HostDownloads.class);
        byte[] svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes(StandardCharsets.UTF_8);
        // The data URI holds the input bytes exactly, base64-encoded with the standard encoder.
        assertEquals("<img src=\"data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg) + "\"/>",
            new VectorImageGenerator(downloads).generate(new ByteArrayInputStream(svg), Map.of(), PAGE_VIEW));
        String exported = new VectorImageGenerator(downloads).generate(new ByteArrayInputStream(svg), Map.of(), PDF_EXPORT);
        // The exported file holds the same bytes as the input SVG.
        assertArrayEquals(svg, Files.readAllBytes(downloads.getFile(all("/download/temp/([^\"]*)", exported).get(0)).toPath()));

        // Only the four signature bytes are real PNG, so the byte-for-byte match below shows the
        // generator copies the stream without decoding it.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String image = new DigitalImageGenerator(downloads).generate(new ByteArrayInputStream(png), Map.of(), PAGE_VIEW);
        // Even on a page view the image is a link to a download named with the git-for-confluence-
        // prefix and a .png suffix.
        assertTrue(image.matches("<img src=\"/download/temp/git-for-confluence-[^\"]*\\.png\"/>"), image);
        assertArrayEquals(png, Files.readAllBytes(downloads.getFile(all("/download/temp/([^\"]*)", image).get(0)).toPath()));
    }

    @Test
    void theValidatorsMessagesShowThroughTheErrorTemplate() {
        Set<String> messages = host.bean(ViewGitFileValidator.class).validateFields(Map.of("firstline", "5", "lastline", "2"));
        assertEquals(Set.of("The last line may not come before the first line."), messages);
        // A non-digit first line is reported, while the empty last line is not.
        assertEquals(Set.of("Line numbers may hold digits only."), host.bean(ListGitFolderValidator.class).validateFields(Map.of("firstline", "x", "lastline", "")));
        assertEquals(Set.of("Line numbers start at 1.", "The last line may not come before the first line."),
            host.bean(ViewGitFileValidator.class).validateFields(Map.of("firstline", "", "lastline", "0")));

        // The template receives the messages and the title text resolved from its i18n key.
        String html = host.bean(SoyTemplateRenderer.class).render(SOY_MODULE, "Confluence.Templates.ConfigureGitPlugin.viewGitFileErrorMessage",
            Map.of("errorMessages", messages, "title", host.bean(I18nResolver.class).getText("gitplugin.validation.constraints.title")));
        assertTrue(html.contains("<strong>The macro parameters are not valid</strong>"), html);
        assertTrue(html.contains("<li>The last line may not come before the first line.</li>"), html);
    }

    @Test
    void viewMacroHelperSelectsLinesAndFindsRepositories() throws Exception {
        String text = "a\nb\nc\nd";
        String separator = System.lineSeparator();
        assertEquals("b" + separator + "c", ViewMacroHelper.getStringSelection(Map.of("firstline", "2", "lastline", "3"), stream(text)));
        assertEquals("c" + separator + "d", ViewMacroHelper.getStringSelection(Map.of("firstline", "3"), stream(text)));
        assertEquals("a" + separator + "b", ViewMacroHelper.getStringSelection(Map.of("lastline", "2"), stream(text)));
        assertEquals(String.join(separator, "a", "b", "c", "d"), ViewMacroHelper.getStringSelection(Map.of(), stream(text)));

        Server server = host.server("Example", Server.ConnectionProtocol.HTTPS, "git.example.org", null);
        Repository repository = host.bean(RepositoryDao.class).create(server, "Source", "/source.git");
        ViewMacroHelper helper = host.bean(ViewMacroHelper.class);
        // A repository is found by its numeric id given as a string.
        assertEquals(Optional.of(repository), helper.repositoryForMacroRepositoryId(String.valueOf(repository.getID())));
        // It is also found by "server name/repository name".
        assertEquals(Optional.of(repository), helper.repositoryForMacroRepositoryId("Example/Source"));
        assertEquals(Optional.empty(), helper.repositoryForMacroRepositoryId("Other/Source"));
        // A repository name without its server name matches nothing.
        assertEquals(Optional.empty(), helper.repositoryForMacroRepositoryId("Source"));

        Server gitHub = host.server("GitHub", Server.ConnectionProtocol.HTTPS, "github.com", null);
        Repository site = host.bean(RepositoryDao.class).create(gitHub, "Site", "/user/user.github.io.git");
        // For github.com the link drops the trailing .git and the refs/heads/ prefix, and uses
        // /blob/ for a file. Here /user/user.github.io.git becomes user/user.github.io, and the
        // .io inside the name stays.
        assertEquals("https://github.com/user/user.github.io/blob/main/README.md",
            new MacroFunctions(new RepositoryUrlProvider()).resolveSourceUri(site, "refs/heads/main", "README.md", "file"));
    }

    private static ByteArrayInputStream stream(String text) {
        // Text is turned into UTF-8 bytes because getStringSelection reads a stream.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void thePanelAndExportViewsShowARealCommit() throws Exception {
        // try-with-resources closes the sample repository even when an assertion fails.
        try (SampleRepository source = new SampleRepository(new File(temp, "repositories/source"))) {
            // The fixture gives back a Repository over the directory that holds the sample
            // repository.
            Repository repository = host.localRepository(new File(temp, "repositories"));
            RepositoryService repositories = host.bean(RepositoryService.class);
            MacroFunctions functions = new MacroFunctions(new RepositoryUrlProvider());

            // As the view-git-file macro fills its panel.
            CommitInformation commit = repositories.getCommitInformation(repository, "main", "src/App.java", null);
            // These keys are the model the file templates read.
            Map<String, Object> file = new HashMap<>(Map.of("filename", "App.java", "fullPath", "src/App.java", "commitInformation", commit,
                "contentAsHtml", "<pre>class App {}</pre>", "sourceUri", functions.resolveSourceUri(repository, "main", "src/App.java", "file")));
            // One model is rendered through the panel and both export templates, and each must
            // show the same facts.
            for (String view : List.of("panel.vm", "exportFileMacroWord.vm", "exportFileMacroPDF.vm")) {
                String html = VelocityUtils.getRenderedTemplate("/views/macro/" + view, file);
                // Each view must show the file name, the short commit id (first seven characters),
                // the author, the message summary, the content and the source link.
                for (String expected : List.of("App.java", source.app.getName().substring(0, 7), "Ann Author", "Add the app", "<pre>class App {}</pre>", "/source/src/App.java")) {
                    assertTrue(html.contains(expected), view + " lacks " + expected + ": " + html);
                }
            }
            // Only the panel also shows the longer commit description.
            assertTrue(VelocityUtils.getRenderedTemplate("/views/macro/panel.vm", file).contains("With a longer description."));
            Set<String> panelIds = new HashSet<>();
            // Each call yields a new field UID, so 200 calls give 200 distinct ids, and several
            // panels on one page do not clash.
            for (int panel = 0; panel < 200; panel++) {
                panelIds.add(repositories.getCommitInformation(repository, "main", "src/App.java", null).getInformationFieldUID());
            }
            assertEquals(200, panelIds.size());

            // As the list-git-folder macro fills its export views.
            Map<String, Object> folder = Map.of("title", "Source/docs", "repository", repository,
                "sourceUri", functions.resolveSourceUri(repository, "main", "docs", "folder"),
                "content", repositories.getRepositoryDirectory(repository, "main", null, "docs"));
            // The folder export views take the folder listing read from the docs directory, with
            // its title and source link.
            for (String view : List.of("exportFolderMacroWord.vm", "exportFolderMacroPDF.vm")) {
                String html = VelocityUtils.getRenderedTemplate("/views/macro/" + view, folder);
                // The listing shows the img subfolder with a trailing slash and the guide.md file.
                for (String expected : List.of("Source/docs", "/source/docs", "img/", "guide.md")) {
                    assertTrue(html.contains(expected), view + " lacks " + expected + ": " + html);
                }
            }
        }
    }
}
