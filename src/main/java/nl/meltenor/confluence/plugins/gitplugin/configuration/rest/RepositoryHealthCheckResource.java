/*
 * Exposes the repository health check service over two GET endpoints. One reports the result of a
 * check; the other runs the repair and turns its list of failures into the HTTP status.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryHealthCheckService;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Path("/health-check")
@Produces({MediaType.APPLICATION_JSON})
public class RepositoryHealthCheckResource {
    private final RepositoryHealthCheckService repositoryHealthCheckService;

    @Inject
    public RepositoryHealthCheckResource(@Nonnull final RepositoryHealthCheckService repositoryHealthCheckService) {
        this.repositoryHealthCheckService = checkNotNull(repositoryHealthCheckService);
    }

    @GET
    @Path("/check")
    public Response check() {
        return Response.ok(repositoryHealthCheckService.check()).build();
    }

    @GET
    @Path("/fix")
    public Response fix() {
        List<RestRepositoryHealthCheckFailed> errors = this.repositoryHealthCheckService.fix();

        // An empty failure list gives a 200 with no body, while any failure gives a 500 whose body
        // is the whole list. For example, two failed repositories yield a 500 with two entries.
        if ( errors.isEmpty() ) {
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errors).build();
        }
    }
}
