/*
 * Reports the stored task progress for one server as JSON, after a license check from the base
 * resource. The shared Utils helper turns the path's server id into a Server. The store is then
 * queried by that server's own ID rather than by the raw path text.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.git.progress.TaskProgressStore;
import nl.meltenor.confluence.plugins.gitplugin.license.LicenseChecker;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Path("/progress")
@Produces({MediaType.APPLICATION_JSON})
public class ProgressResource extends LicenseCheckBaseResource {
    private final TaskProgressStore taskProgressStore;
    private final Utils utils;

    @Inject
    public ProgressResource(@Nonnull final TaskProgressStore taskProgressStore,
                            @Nonnull final LicenseChecker licenseChecker,
                            final Utils utils) {
        super(licenseChecker);
        this.taskProgressStore = checkNotNull(taskProgressStore);
        this.utils = utils;
    }

    @GET
    @Path("/{serverId}")
    public Response get(@PathParam("serverId") String serverId) {
        // Called before the lookup, so the server is resolved and the store read only once this
        // has returned.
        checkLicense();
        Server server = this.utils.serverIdToServer(serverId);
        return Response.ok(taskProgressStore.get(server.getID())).build();
    }
}
