/*
 * Resolves a Server path parameter by reading the segment as a numeric id and loading it from
 * ServerService. It follows the same steps as the repository provider.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest.providers;

import com.google.common.base.Preconditions;
import com.sun.jersey.api.core.HttpContext;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.ws.rs.ext.Provider;

import nl.meltenor.confluence.plugins.gitplugin.I18nMessage;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.ServerService;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.ServerNotFoundException;

@Provider
public class ServerProvider extends AbstractPathParamProvider<Server> {
    private ServerService serverService;

    public ServerProvider(@Nonnull ServerService serverService) {
        super(Server.class);
        this.serverService = Preconditions.checkNotNull(serverService);
    }

    @Override
    public Server doGetValue(HttpContext c, String parameterValue) {
        // Integer.valueOf boxes the id for the service call. Non-numeric text such as "x1" throws
        // NumberFormatException, which the base class wraps.
        Integer id = Integer.valueOf(parameterValue);
        Optional<Server> optional = serverService.get(id);
        if (!optional.isPresent()) {
            // A missing server becomes this exception with a message key, so resource methods
            // never receive null for an id that does not exist.
            throw new ServerNotFoundException(new I18nMessage("gitplugin.server.nonexisting"));
        }
        return optional.get();
    }
}
