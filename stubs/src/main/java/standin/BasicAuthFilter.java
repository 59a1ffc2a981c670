// The stand-in host's sign-in: the user named in HTTP Basic auth, with no password check, is the request's user.
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.PreMatching;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@PreMatching
@Priority(Priorities.AUTHENTICATION)
public class BasicAuthFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private final HostUsers users;

    public BasicAuthFilter(HostUsers users) {
        this.users = users;
    }

    @Override
    public void filter(ContainerRequestContext request) {
        AuthenticatedUserThreadLocal.set(users.getUser(userName(request.getHeaderString("Authorization"))));
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        AuthenticatedUserThreadLocal.set(null);
    }

    /**
     * The user name of a Basic Authorization header, or null.
     */
    public static String userName(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        return credentials.split(":", 2)[0];
    }
}
