/*
 * Turns a JAX-RS path parameter into a domain object for Jersey resource methods. Jersey calls
 * getInjectable for each @PathParam parameter, and a matching parameter gets a clone of this
 * provider that holds the parameter's name. On each request, getValue on that clone reads the last
 * path segment for that name and passes the text to the subclass's doGetValue. Any exception from
 * doGetValue becomes a WebApplicationException.
 */
package nl.meltenor.confluence.plugins.gitplugin.configuration.rest.providers;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.Parameter;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.util.List;

import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.PathSegment;

import nl.meltenor.confluence.plugins.gitplugin.exceptions.InjectableExceptionWrapper;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractPathParamProvider<T> extends AbstractHttpContextInjectable<T> implements
        InjectableProvider<PathParam, Parameter>, Cloneable {
    /**
     * Exact parameter type this provider handles; getInjectable uses equals, so subclasses and
     * supertypes do not match.
     */
    private final Class<T> clazz;
    /**
     * Stays null on the registered instance and is set only on the clones returned by
     * getInjectable.
     */
    protected String parameterName;

    public AbstractPathParamProvider(Class<T> clazz) {
        this.clazz = clazz;
    }

    public abstract T doGetValue(HttpContext c, String parameterValue);

    @Override
    public T getValue(HttpContext c) {
        List<PathSegment> segments = c.getUriInfo().getPathSegments(parameterName);
        // An empty segment list means no segments were found for this name, so the parameter is
        // injected as null.
        if (segments.isEmpty()) {
            return null;
        }
        // If the template variable spans several segments, only the last one is used.
        String parameterValue = segments.get(segments.size() - 1).getPath();

        try {
            return doGetValue(c, parameterValue);
        } catch (Exception e) {
            // This also wraps unchecked exceptions such as NumberFormatException, so subclasses
            // can throw freely.
            throw new WebApplicationException(new InjectableExceptionWrapper(e));
        }
    }

    public ComponentScope getScope() {
        return ComponentScope.PerRequest;
    }

    @Override
    public Injectable getInjectable(ComponentContext ic, PathParam pathParam, Parameter parameter) {
        if (!parameter.getParameterClass().equals(clazz)) {
            return null;
        }

        String sourceName = parameter.getSourceName();
        // A parameter with no name cannot be looked up in the path, so it is left to other
        // providers.
        if (StringUtils.isEmpty(sourceName)) {
            return null;
        }

        // Each parameter gets its own copy, whose getValue reads this name to find the path segments.
        try {
            @SuppressWarnings("unchecked")
            AbstractPathParamProvider<T> injectable = (AbstractPathParamProvider<T>) clone();
            injectable.parameterName = sourceName;
            return injectable;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

}
