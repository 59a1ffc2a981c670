/*
 * Exposes servers over REST under /servers with JSON output: listing, creating, reading, updating,
 * deleting, listing one server's repositories and finding a server by host. Each method calls
 * checkLicense first; create, update and delete also call the admin check from Utils and carry
 * WebSudoRequired. Path ids are turned into Server objects through Utils before ServerService is
 * called, and responses carry RestServer or RestRepository views or a bare id.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.configuration.service.ServerService;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.license.LicenseChecker;
import nl.meltenor.confluence.plugins.gitplugin.validation.ServerValidator;

@Named
@Path("/servers")
@Produces(MediaType.APPLICATION_JSON)
public class ServerResource extends LicenseCheckBaseResource {
    private final ServerService serverService;
    private final ServerValidator serverValidator;
    private final Utils utils;

    /**
     * serverService and serverValidator are null-checked at construction; utils is stored as
     * given, and the license checker goes to the base class.
     */
    @Inject
    public ServerResource(ServerService serverService, LicenseChecker licenseChecker, ServerValidator serverValidator, Utils utils) {
        super(licenseChecker);
        this.serverService = Preconditions.checkNotNull(serverService);
        this.serverValidator = Preconditions.checkNotNull(serverValidator);
        this.utils = utils;
    }

    @GET
    public Response all() {
        checkLicense();
        return Response.ok(RestServer.collection(serverService.all())).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @WebSudoRequired
    public Response save(AddServer addServer, @Context UriInfo uriInfo) {
        checkLicense();
        utils.checkAdminPermission();
        // Validation runs before createServer, so a rejected body creates nothing.
        serverValidator.validateForSave(addServer);

        Server server =
            serverService.createServer(addServer.getName(), addServer.getServerInfo(), addServer.getServerAuthentication());
        // Answers 201 with a Location made of the request's absolute path plus the new id, e.g.
        // .../servers and id 4 give .../servers/4, and the new server as body.
        return Response.created(uriInfo.getAbsolutePathBuilder().path(String.valueOf(server.getID())).build())
            .entity(new RestServer(server))
            .build();
    }

    @PUT
    @Path("{serverId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @WebSudoRequired
    public Response update(@PathParam("serverId") String serverId, AddServer addServer) {
        checkLicense();
        utils.checkAdminPermission();

        // The server is resolved before the body is validated; its stored password is what a
        // masked submission falls back to.
        Server server = utils.serverIdToServer(serverId);

        // If the submitted password is still the masked value, keep the server's current password.
        serverValidator.validateForUpdate(addServer);
        if (addServer.hasMaskedPassword()) {
            addServer.getServerAuthentication().setPassword(server.getPassword());
        }

        // The password swap above has to come first, or the masked placeholder would reach update
        // as the new password.
        serverService.update(server, addServer.getName(), addServer.getServerInfo(), addServer.getServerAuthentication());
        return Response.ok().build();
    }

    @GET
    @Path("{serverId}")
    public Response get(@PathParam("serverId") String serverId) {
        checkLicense();
        Server server = utils.serverIdToServer(serverId);
        return Response.ok(new RestServer(server)).build();
    }

    @DELETE
    @Path("{serverId}")
    @WebSudoRequired
    public Response delete(@PathParam("serverId") String serverId) {
        checkLicense();
        utils.checkAdminPermission();
        Server server = utils.serverIdToServer(serverId);
        serverService.delete(server);
        return Response.ok().build();
    }

    @GET
    @Path("{serverId}/repositories")
    public Response getRepositoriesForServer(@PathParam("serverId") String serverId) {
        checkLicense();
        Server server = utils.serverIdToServer(serverId);
        // The server's repositories are copied into a list for RestRepository.collection.
        return Response.ok(RestRepository.collection(Lists.newArrayList(server.getRepositories()))).build();
    }

    @GET
    @Path("by-host")
    public Response serverByUrlHost(@QueryParam("urlHost") String urlHost) {
        checkLicense();
        Optional<Server> optServer = serverService.getByHost(urlHost);
        // A match answers 200 with only the server id; no match answers 404.
        if (optServer.isPresent()) {
            Server server = optServer.get();
            return Response.ok(server.getID()).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

}
