/*
 * Exposes repositories over REST under /repositories: listing, reading, creating under a server,
 * updating, deleting, archiving, browsing branches, tags, commits and directory entries, streaming
 * one file's content, listing linked attachments, finding a repository by path and collecting
 * macro information. A typical request calls checkLicense, turns the path id into a Repository
 * through Utils, then delegates to RepositoryService, GitRepositoryManager or AttachmentManager
 * and wraps the result in a Response or Rest DTO. Changing operations carry WebSudoRequired.
 * listDir emits HTML links back to the attachment endpoint, built by attachmentUrlBuilder from a
 * caller-supplied base URL.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Encoded;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.configuration.rest.RestAllBranches.Group;
import nl.meltenor.confluence.plugins.gitplugin.configuration.rest.RestAllBranches.TagOrBranch;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryService;
import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.RestError;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.ListRepositoryBranchesException;
import nl.meltenor.confluence.plugins.gitplugin.git.exception.RepositoryInitializationException;
import nl.meltenor.confluence.plugins.gitplugin.git.manager.GitRepositoryManager;
import nl.meltenor.confluence.plugins.gitplugin.license.LicenseChecker;
import nl.meltenor.confluence.plugins.gitplugin.validation.RepositoryValidator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.tika.Tika;
import org.eclipse.jgit.api.errors.GitAPIException;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static org.apache.commons.text.StringEscapeUtils.escapeHtml4;

@Named
@Path("/repositories")
public class RepositoryResource extends LicenseCheckBaseResource {
    private final RepositoryService repositoryService;
    private final GitRepositoryManager gitRepositoryManager;
    private final AttachmentManager attachmentManager;
    private final I18nResolver i18nResolver;
    private final RepositoryValidator repositoryValidator;
    /**
     * Turns path id strings into Repository and Server objects, and provides checkAdminPermission
     * for archive and unarchive.
     */
    private final Utils utils;
    /**
     * Used only in attachmentInputStream to guess a MIME type from a file name; it is created
     * here, not injected.
     */
    private Tika tika;

    /**
     * Every collaborator except utils goes through checkNotNull, so a missing one fails
     * construction with a NullPointerException; the license checker goes to the base class, which
     * supplies checkLicense.
     */
    @Inject
    public RepositoryResource(@Nonnull final RepositoryService repositoryService,
                              @Nonnull final GitRepositoryManager gitRepositoryManager,
                              @Nonnull final LicenseChecker licenseChecker,
                              @Nonnull final AttachmentManager attachmentManager,
                              @Nonnull final I18nResolver i18nResolver,
                              @Nonnull final RepositoryValidator repositoryValidator,
                              @Nonnull final Utils utils) {
        super(licenseChecker);
        this.gitRepositoryManager = Preconditions.checkNotNull(gitRepositoryManager);
        this.attachmentManager = Preconditions.checkNotNull(attachmentManager);
        this.repositoryService = Preconditions.checkNotNull(repositoryService);
        this.i18nResolver = Preconditions.checkNotNull(i18nResolver);
        this.repositoryValidator = Preconditions.checkNotNull(repositoryValidator);

        this.utils = utils;
        this.tika = new Tika();
    }

    @GET
    @Produces(APPLICATION_JSON)
    public Response getRepositories() {
        checkLicense();
        Collection<Repository> repositories = repositoryService.getRepositories(true);
        return Response.ok(RestRepository.collection(repositories)).build();
    }

    @GET
    @Path("{repositoryId}")
    @Produces(APPLICATION_JSON)
    public Response get(@PathParam("repositoryId") String repositoryId) {
        checkLicense();
        return Response.ok(new RestRepository(utils.repositoryIdToRepository(repositoryId))).build();
    }

    @PUT
    @Path("{repositoryId}")
    @Produces(APPLICATION_JSON)
    @WebSudoRequired
    public Response update(RestRepository restRepository,
                           @PathParam("repositoryId") String repositoryId)
            throws RepositoryInitializationException {
        checkLicense();
        // The body is validated before the id is resolved and before any change; only its name and
        // path reach the update, and success answers 200 with no body.
        repositoryValidator.validate(restRepository);
        repositoryService.update(utils.repositoryIdToRepository(repositoryId),
                restRepository.getName(),
                restRepository.getPath());
        return Response.ok().build();
    }

    @DELETE
    @Path("{repositoryId}")
    @Produces(APPLICATION_JSON)
    @WebSudoRequired
    public Response delete(@PathParam("repositoryId") String repositoryId) {
        checkLicense();
        Repository repository = utils.repositoryIdToRepository(repositoryId);

        // Deletion is refused while git attachments still reference the repository: for example, 3
        // linked attachments give a 422 whose translated 'linkedattachments' text is filled with
        // 3.
        int attachmentsAmount = repository.getGitAttachments().length;
        if (attachmentsAmount > 0) {
            return Response.status(422)
                    .entity(new RestError(i18nResolver.getText("gitplugin.repository.linkedattachments", attachmentsAmount)))
                    .build();
        }

        // Deletes by the ID of the resolved repository, not by the raw path string.
        repositoryService.delete(repository.getID());
        return Response.ok().build();
    }

    @POST
    @Path("{serverId}")
    @Consumes(APPLICATION_JSON)
    @WebSudoRequired
    public Response save(RestRepository restRepository, @PathParam("serverId") String serverId) throws RepositoryInitializationException {
        checkLicense();
        // The server is resolved before the body is validated; the created repository is returned
        // as a RestRepository with status 200.
        Server server = utils.serverIdToServer(serverId);
        repositoryValidator.validate(restRepository);

        final Repository createdRepository = repositoryService.create(server, restRepository.getName(), restRepository.getPath());
        return Response.ok(new RestRepository(createdRepository)).build();
    }

    @GET
    @Path("{repositoryId}/branches-and-tags-autocomplete")
    @Produces(APPLICATION_JSON)
    public RestAllBranches allBranches(@PathParam("repositoryId") String repositoryId) throws ListRepositoryBranchesException {
        checkLicense();

        Repository repository = utils.repositoryIdToRepository(repositoryId);

        // Each branch name becomes a TagOrBranch holding the raw name and the form returned by
        // normalizeRef; tags below are handled the same way.
        final List<TagOrBranch> branches = repositoryService.getBranches(repository)
                .stream()
                .map(branchName -> new TagOrBranch(branchName, gitRepositoryManager.normalizeRef(branchName)))
                .collect(Collectors.toList());

        // Group labels are fixed English strings, not translated.
        final Group branchesGroup = new Group("Branches", branches);

        final List<TagOrBranch> tags = repositoryService.getTags(repository)
                .stream()
                .map(tagName -> new TagOrBranch(tagName, gitRepositoryManager.normalizeRef(tagName)))
                .collect(Collectors.toList());

        final Group tagsGroup = new Group("Tags", tags);

        final List<Group> results = new ArrayList<>();

        // Empty groups are left out: a repository with tags but no branches returns only the Tags
        // group, and one with neither returns an empty list.
        if (!branchesGroup.getChildren().isEmpty()) {
            results.add(branchesGroup);
        }

        if (!tagsGroup.getChildren().isEmpty()) {
            results.add(tagsGroup);
        }

        return new RestAllBranches(results);
    }

    @GET
    @Path("{repositoryId}/commits")
    @Produces(APPLICATION_JSON)
    public Response allCommits(@PathParam("repositoryId") String repositoryId
            , @QueryParam("branch") String branch
            , @QueryParam("term") String term
            , @QueryParam("itemsPerPage") int maxCount
            , @QueryParam("page") int start) throws IOException, GitAPIException {
        checkLicense();
        Repository repository = utils.repositoryIdToRepository(repositoryId);

        // itemsPerPage and page are passed on as maxCount and start; if either query parameter is
        // absent, JAX-RS binds it to 0.
        return Response.ok(repositoryService.getCommits(repository, branch, term, maxCount, start)).build();
    }

    @GET
    @Path("{repositoryId}/files")
    @Produces(APPLICATION_JSON)
    public Response autoComplete(@PathParam("repositoryId") String repositoryId
            , @QueryParam("branch") String branch
            , @QueryParam("commitId") String commitId
            , @QueryParam("path") String path) throws IOException {
        checkLicense();
        Repository repository = utils.repositoryIdToRepository(repositoryId);

        // Branch, commitId and path go to the service unchanged, and the entries it lists become
        // the JSON body.
        return Response.ok(repositoryService.listFilesInDirectory(repository, branch, commitId, path)).build();
    }

    @GET
    @Path("{repositoryId}/folders")
    @Produces(APPLICATION_JSON)
    public Response autoCompleteFolder(@PathParam("repositoryId") String repositoryId
            , @QueryParam("branch") String branch
            , @QueryParam("commitId") String commitId
            , @QueryParam("path") String path) throws IOException {
        checkLicense();
        Repository repository = utils.repositoryIdToRepository(repositoryId);

        // Folders are the entries ending in a slash, e.g. "src/", "README.md" and "docs/" yield
        // "src/" and "docs/"; the Set drops duplicates and has no fixed order.
        Set<String> result = repositoryService.listFilesInDirectory(repository, branch, commitId, path).stream()
                .filter(entry -> entry.endsWith("/"))
                .collect(Collectors.toSet());

        return Response.ok(result).build();
    }

    @GET
    @Path("{repositoryId}/listDir")
    @Produces(APPLICATION_JSON)
    public List<RestDirectoryOrFile> listDir(@PathParam("repositoryId") String repositoryId
            , @Encoded @QueryParam("branch") String branch
            , @QueryParam("commitId") String commitId
            , @QueryParam("path") String path
            , @QueryParam("baseurl") String baseUrl) throws IOException {
        checkLicense();
        Repository repository = utils.repositoryIdToRepository(repositoryId);
        // Branch is declared @Encoded, so it arrives still percent-encoded and is decoded here as
        // UTF-8, e.g. "feature%2Fx" becomes "feature/x"; a missing branch becomes an empty string
        // first, so decode never gets null.
        branch = URLDecoder.decode(StringUtils.defaultString(branch), "UTF-8");
        // The path is HTML-unescaped before listing, so "a&amp;b" is looked up as "a&b".
        path = StringEscapeUtils.unescapeHtml4(path);
        Collection<String> entries = repositoryService.listFilesInDirectory(repository, branch, commitId, path);
        List<RestDirectoryOrFile> foldersAndFiles = new ArrayList<>();
        for (String entry : entries) {
            // The escaped entry serves as the item's id for folders and files alike.
            String htmlEncodedEntry = escapeHtml4(entry);
            // A trailing slash marks a folder. Any other entry is a file whose label is a link to
            // the attachment endpoint, showing the text after the last slash: "src/App.java" shows
            // "App.java", while "README.md" stays whole.
            if (entry.endsWith("/")) {
                // The regex keeps only the last segment with its slash, e.g. "src/main/java/"
                // gives "java/" and a top-level "docs/" stays "docs/"; this label is escaped apart
                // from the id.
                foldersAndFiles.add(new RestDirectoryOrFile(htmlEncodedEntry, escapeHtml4(entry.replaceAll("^(.*\\/)*(.*\\/)", "$2")), RestDirectoryOrFile.Type.folder, true));
            } else {
                // This check ensures support for attachments which are located in root directory of git repository (i.e. path does not contain `/` and doesn't end with `/`):
                foldersAndFiles.add(new RestDirectoryOrFile(htmlEncodedEntry, "<a href=\"" + escapeHtml4(attachmentUrlBuilder(repository, baseUrl, branch, entry)) + "\" target=\"_blank\">" + escapeHtml4((entry.contains("/") && !entry.endsWith("/")) ? StringUtils.substringAfterLast(entry, "/") : entry) + "</a>", RestDirectoryOrFile.Type.file, false));
            }
        }

        return foldersAndFiles;
    }

    /**
     * Appends the repository id directly to baseUrl, so baseUrl must end with a separator: "base/"
     * and id 7 give "base/7/attachment", with branch and path as query parameters and no commit
     * id.
     */
    private String attachmentUrlBuilder(Repository repository, String baseUrl, String branch, String path) {
        UriBuilder builder = UriBuilder.fromPath(baseUrl + repository.getID())
                .path("/attachment")
                .queryParam("branch", branch)
                .queryParam("path", path);

        return builder.build(branch, path).toString();
    }

    @GET
    @Path("{repositoryId}/attachment")
    @Produces({"image/png", "image/jpeg", "image/gif"})
    public Response attachmentInputStream(@PathParam("repositoryId") String repositoryId
            , @QueryParam("branch") String branch
            , @QueryParam("commitId") String commitId
            , @QueryParam("path") String path) throws IOException {
        checkLicense();
        Repository repository = utils.repositoryIdToRepository(repositoryId);
        // detect Mime
        String mimeType = tika.detect(path);
        String mediaType;
        // check if it's image or text document
        if (mimeType.toLowerCase().split("/")[0].equals("image")) {
            mediaType = mimeType;
        } else {
            // otherwise send as plain text
            mediaType = "text/plain";
        }
        // The stream from the service is the entity, which the JAX-RS runtime writes out with the
        // chosen media type.
        return Response.ok(repositoryService.getInputStream(repository, branch, commitId, path), mediaType).build();
    }

    @GET
    @Path("{repositoryId}/attachments")
    @Produces(APPLICATION_JSON)
    public Response attachments(@PathParam("repositoryId") String repositoryId) {
        Repository repository = utils.repositoryIdToRepository(repositoryId);

        ArrayList<GitAttachment> attachments = Lists.newArrayList(repository.getGitAttachments());

        // Links whose Confluence attachment is no longer found are dropped, so this list can be
        // shorter than getGitAttachments().
        List<RestGitAttachment> restAttachments = attachments.stream()
                .map(this::gitAttachmentToRestGitAttachment)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        return Response.ok(restAttachments).build();
    }

    /**
     * Looks up the Confluence attachment by the stored attachment id; a null result becomes an
     * empty Optional rather than a RestGitAttachment.
     */
    private Optional<RestGitAttachment> gitAttachmentToRestGitAttachment(GitAttachment attachment) {
        Attachment confluenceAttachment = attachmentManager.getAttachment(attachment.getAttachmentId());

        if (confluenceAttachment != null) {
            return Optional.of(new RestGitAttachment(attachment, confluenceAttachment));
        }

        return Optional.empty();
    }

    @GET
    @Path("by-path")
    @Produces(APPLICATION_JSON)
    public Response repositoryByPath(@QueryParam("repositoryPath") final String repositoryPath) {
        checkLicense();

        final List<Repository> repositories = repositoryService.findByPath(repositoryPath);

        // Exactly one match answers 200 with the repository id as body, none answers 404, and two
        // or more answer 500.
        if (repositories.size() == 1) {
            Repository repository = repositories.get(0);
            return Response.ok(repository.getID()).build();
        } else if (repositories.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    @GET
    @Path("{repositoryId}/collect-macro-information")
    @Produces(APPLICATION_JSON)
    public Response collectMacroInformation(@PathParam("repositoryId") String repositoryId,
                                            @QueryParam("uriSource") String uriSource)
            throws ListRepositoryBranchesException, IOException, GitAPIException {
        checkLicense();
        Repository repository = utils.repositoryIdToRepository(repositoryId);
        // The uriSource query value goes to the service unchanged, together with the resolved
        // repository.
        return Response.ok(repositoryService.getGitInformation(repository, uriSource)).build();
    }

    @POST
    @Path("{repositoryId}/actions/archive")
    @Produces(APPLICATION_JSON)
    @WebSudoRequired
    public Response archive(@PathParam("repositoryId") String repositoryId) {
        // The admin check from Utils runs before the repository is resolved, and the service is
        // then called with the repository's ID.
        utils.checkAdminPermission();

        Repository repository = utils.repositoryIdToRepository(repositoryId);
        repositoryService.archive(repository.getID());
        return Response.ok().build();
    }

    @POST
    @Path("{repositoryId}/actions/unarchive")
    @Produces(APPLICATION_JSON)
    @WebSudoRequired
    public Response unarchive(@PathParam("repositoryId") String repositoryId) {
        // Same order as archive: admin check, then id lookup, then the service call by ID.
        utils.checkAdminPermission();

        Repository repository = utils.repositoryIdToRepository(repositoryId);
        repositoryService.unarchive(repository.getID());
        return Response.ok().build();
    }
}
