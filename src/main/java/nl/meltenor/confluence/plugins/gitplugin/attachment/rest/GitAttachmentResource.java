/*
 * Serves a JSON POST under /attachments that attaches one file from a configured Git repository to
 * a Confluence content item. The request's repository id is resolved first. Then the current
 * user's right to use that repository is checked. Only after both steps is the content loaded and
 * the work handed to the attachment service, and the reply carries just the new attachment's id.
 */
package nl.meltenor.confluence.plugins.gitplugin.attachment.rest;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.I18nMessage;
import nl.meltenor.confluence.plugins.gitplugin.attachment.rest.dto.AddGitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.attachment.service.GitAttachmentService;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryService;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.SecurityService;
import nl.meltenor.confluence.plugins.gitplugin.core.GitAttachment;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.NoAccesToFileException;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.RepositoryNotFoundException;

/**
 * Holds no mutable state; all five collaborators are injected once through the constructor, with
 * the page manager imported from the host application.
 */
@Named
@Path("/attachments")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class GitAttachmentResource {
    private final GitAttachmentService gitAttachmentService;
    private final RepositoryService repositoryService;
    private final SecurityService securityService;
    private final I18nResolver i18nResolver;
    private final PageManager pageManager;

    @Inject
    public GitAttachmentResource(@Nonnull final GitAttachmentService gitAttachmentService,
                                 @Nonnull final RepositoryService repositoryService,
                                 @Nonnull final SecurityService securityService,
                                 @Nonnull final I18nResolver i18nResolver,
                                 @ComponentImport @Nonnull final PageManager pageManager

    ) {
        this.gitAttachmentService = gitAttachmentService;
        this.repositoryService = repositoryService;
        this.securityService = securityService;
        this.i18nResolver = i18nResolver;
        this.pageManager = pageManager;
    }

    // Both checks throw rather than build an error response, so nothing is attached unless the
    // repository exists and the user may use it.
    @POST
    public Response addGitFileToPage(final AddGitAttachment addGitAttachment) throws IOException {
        // The id is used as received. A missing repository becomes a RepositoryNotFoundException
        // carrying an untranslated message key plus the id, while a denied user gets text that is
        // already translated.
        final Optional<Repository> optional = this.repositoryService.get(addGitAttachment.getRepositoryId());

        if (!optional.isPresent()) {
            throw new RepositoryNotFoundException(new I18nMessage("gitplugin.macro.viewfile.repositorynotfound", addGitAttachment.getRepositoryId()));
        }

        final Repository repository = optional.get();
        // Checked before the content is loaded, so a user without access to the repository never
        // causes a page lookup or a write.
        if (!securityService.canUse(repository)) {
            throw new NoAccesToFileException(i18nResolver.getText("gitplugin.macro.viewfile.notallowed"));
        }

        // Loaded by id through the page manager; the object returned is handed on unchanged to the
        // service.
        ContentEntityObject contentEntityObject = pageManager.getById(addGitAttachment.getContentId());

        // Branch, commit id and path are passed straight from the request body with no checks in
        // this method.
        GitAttachment attachment = gitAttachmentService.addToContentEntityObject(
                contentEntityObject,
                repository,
                addGitAttachment.getBranch(),
                addGitAttachment.getCommitId(),
                addGitAttachment.getPath()
        );

        // Only the attachment id is written to the body, with status 200.
        return Response.ok(attachment.getAttachmentId()).build();
    }
}
