/*
 * Exposes JSON REST endpoints under security/groups for listing every group and for reading or
 * replacing the groups tied to one repository. Both per-repository endpoints call checkLicense
 * first, then resolve the path's repository id through Utils before handing the repository to
 * SecurityService.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.user.EntityException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.configuration.service.SecurityService;
import nl.meltenor.confluence.plugins.gitplugin.core.Group;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.license.LicenseChecker;

@Named
@Path("security/groups")
@Produces(MediaType.APPLICATION_JSON)
public class SecurityGroupResource extends LicenseCheckBaseResource {
    private final SecurityService securityService;
    private final Utils utils;

    @Inject
    public SecurityGroupResource(@Nonnull SecurityService securityService,
                                 @Nonnull LicenseChecker licenseChecker,
                                 Utils utils) {
        super(licenseChecker);
        // Fails construction with a NullPointerException if no SecurityService is supplied.
        this.securityService = Preconditions.checkNotNull(securityService);
        this.utils = utils;
    }

    @GET
    public Response all() throws EntityException {
        return Response.ok(securityService.getAllGroups()).build();
    }

    /**
     * Needs an elevated administrator (WebSudo) session, since this overwrites access settings.
     */
    @PUT
    @Path("{repositoryId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @WebSudoRequired
    public Response setGroups(@PathParam("repositoryId") String repositoryId, List<String> groups) {
        checkLicense();
        Repository repository = utils.repositoryIdToRepository(repositoryId);
        // Clearing before adding gives replace semantics: the body becomes the full group list, so
        // an empty list leaves the repository with no groups.
        securityService.clearGroups(repository);
        securityService.addGroups(repository, groups);
        return Response.ok().build();
    }

    @GET
    @Path("{repositoryId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getGroups(@PathParam("repositoryId") String repositoryId) {
        checkLicense();
        Repository repository = utils.repositoryIdToRepository(repositoryId);

        // Returns only group names, so a repository whose groups are named "dev" and "ops" answers
        // ["dev","ops"].
        Collection<String> groups = Lists.newArrayList(repository.getGroups()).stream().map(Group::getName).collect(Collectors.toList());

        return Response.ok(groups).build();
    }
}
