package nl.meltenor.confluence.plugins.gitplugin.rest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.testing.HostFixture;
import nl.meltenor.confluence.plugins.testing.SampleRepository;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plug-in started in the stand-in host, called over HTTP as a client would.
 */
class HostHttpTest {

    private static final String REST = "/rest/git-plugin/1.0";
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Matched exactly in JSON and as a substring in the log and the HTML, so a change of wording
     * must be repeated here.
     */
    private static final String LICENCE = "The Git plug-in has no licence. Ask your administrator to install a valid licence.";

    @TempDir
    static File temp;

    private static Host host;
    private final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        host = new Host(new File(temp, "home"), 0);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private HttpResponse<String> send(String user, String method, String path, Object body) throws Exception {
        // Content-Type is always sent; a null body becomes an empty one, and any other object is
        // written as JSON.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
        if (user != null) {
            // The password is always "any": user "admin" sends "Basic " plus Base64 of
            // "admin:any". A null user sends no header, as an anonymous caller.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":any").getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Object json(HttpResponse<String> response) throws Exception {
        // Reading into Object yields maps, lists, strings and numbers, which equal Map.of or
        // List.of values of the same content; list order counts, map order does not.
        return JSON.readValue(response.body(), Object.class);
    }

    @Test
    void aLicenceCheckedEndpointAnswersWithTheLicenceMessage() throws Exception {
        HttpResponse<String> response = send("admin", "GET", REST + "/servers", null);
        // Even the administrator gets 401, so the refusal comes from the licence rather than the
        // credentials.
        assertEquals(401, response.statusCode());
        assertEquals(Map.of("message", LICENCE), json(response));
    }

    @Test
    void theHealthCheckListsTheExampleRepositoriesWithoutClone() throws Exception {
        HttpResponse<String> response = send("admin", "GET", REST + "/health-check/check", null);
        assertEquals(200, response.statusCode());
        // Both example repositories appear, in this order, as MISSING, since neither was cloned.
        assertEquals(List.of(Map.of("repositoryName", "Git for Confluence reference", "problem", "MISSING"),
            Map.of("repositoryName", "Confluence Git Add-on test repository", "problem", "MISSING")), json(response));
    }

    @Test
    void listsTheConfluenceGroups() throws Exception {
        assertEquals(List.of("confluence-administrators", "confluence-users"), json(send("user", "GET", REST + "/security/groups", null)));
    }

    @Test
    void onlyAnAdministratorArchives() throws Exception {
        // A plain user and an anonymous caller both get 403, not 401. The last call undoes the
        // archive, so the shared host leaves repository 1 unarchived for other tests.
        assertEquals(403, send("user", "POST", REST + "/repositories/1/actions/archive", null).statusCode());
        assertEquals(403, send(null, "POST", REST + "/repositories/1/actions/archive", null).statusCode());
        assertEquals(200, send("admin", "POST", REST + "/repositories/1/actions/archive", null).statusCode());
        assertEquals(200, send("admin", "POST", REST + "/repositories/1/actions/unarchive", null).statusCode());
    }

    @Test
    void attachesAGitFileToAPageUntilTheAttachmentIsRemoved() throws Exception {
        Repository repository;
        // The Git handle closes once the plug-in's repository exists. Its files stay in
        // repositories/source, which is the /source path of the FILE server that localRepository
        // makes.
        try (SampleRepository source = new SampleRepository(new File(temp, "repositories/source"))) {
            repository = HostFixture.localRepository(host.getContext(), new File(temp, "repositories"));
        }
        Map<?, ?> page = (Map<?, ?>) json(send("user", "POST", "/host/pages", Map.of("spaceKey", "DOC", "title", "Guide", "body", "<p>Guide</p>")));

        HttpResponse<String> attached = send("user", "POST", REST + "/attachments",
            Map.of("repositoryId", repository.getID(), "contentId", page.get("id"), "branch", "main", "path", "README.md"));
        assertEquals(200, attached.statusCode(), attached.body());
        List<?> records = (List<?>) json(send("user", "GET", REST + "/repositories/" + repository.getID() + "/attachments", null));
        assertEquals(1, records.size());
        assertEquals("Guide", ((Map<?, ?>) records.get(0)).get("pageTitle"));
        assertEquals("README.md", ((Map<?, ?>) records.get(0)).get("filePath"));

        Map<?, ?> attachment = (Map<?, ?>) ((List<?>) json(send("user", "GET", "/host/pages/" + page.get("id") + "/attachments", null))).get(0);
        // This is README.md at the head of main: the text of the last commit, "Update readme", not
        // the initial three lines.
        assertEquals("# Title v2\n", send("user", "GET", (String) attachment.get("url"), null).body());
        // Deleting the attachment on the host side also drops the plug-in's record, as the empty
        // list below shows.
        assertEquals(204, send("user", "DELETE", "/host/attachments/" + attachment.get("id"), null).statusCode());
        assertEquals(List.of(), json(send("user", "GET", REST + "/repositories/" + repository.getID() + "/attachments", null)));
    }

    @Test
    void updateNowAnswersWhileTheJobLogsTheLicenceRefusal() throws Exception {
        PrintStream standardError = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush sends every write to the buffer, and finally restores System.err even when the
        // request fails.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            assertEquals(200, send("admin", "GET", REST + "/jobs/update-repositories", null).statusCode());
        } finally {
            System.setErr(standardError);
        }
        // The log is read right after the response, so the job's licence warning must be written
        // before the request returns.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("WARN nl.meltenor.confluence.plugins.gitplugin.git.jobs.PullJob - The Git plug-in has no licence."), log.toString(StandardCharsets.UTF_8));
    }

    @Test
    void aPageWithTheViewGitFileMacroShowsTheLicenceMessage() throws Exception {
        String body = "<p>Intro</p><ac:structured-macro ac:name=\"view-git-file\"><ac:parameter ac:name=\"repository-id\">1</ac:parameter>"
            + "<ac:parameter ac:name=\"path\">README.md</ac:parameter></ac:structured-macro>";
        Map<?, ?> page = (Map<?, ?>) json(send("user", "POST", "/host/pages", Map.of("spaceKey", "DOC", "title", "Readme", "body", body)));

        HttpResponse<String> view = send("user", "GET", "/pages/viewpage.action?pageId=" + page.get("id"), null);

        assertEquals(200, view.statusCode());
        assertTrue(view.body().contains("<p>Intro</p>"), view.body());
        // Runs of whitespace become one space first, so the template's line breaks and indentation
        // don't matter. This error box has the extra git-plugin-error class.
        assertTrue(view.body().replaceAll("\\s+", " ").contains("<div class=\"aui-message aui-message-error git-plugin-error\"> <p>" + LICENCE + "</p> </div>"), view.body());
    }

    @Test
    void theSettingsPageShowsTheLicenceError() throws Exception {
        HttpResponse<String> settings = send("admin", "GET", "/admin/plugins/gitplugin/settings.action", null);
        assertEquals(200, settings.statusCode());
        assertTrue(settings.body().replaceAll("\\s+", " ").contains("<div class=\"aui-message aui-message-error\"> <p>" + LICENCE + "</p> </div>"), settings.body());
    }
}
