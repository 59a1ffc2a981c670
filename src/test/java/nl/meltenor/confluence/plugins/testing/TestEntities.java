/*
 * Makes JDK proxies for entity interfaces whose properties live in a HashMap, filled from
 * alternating name and value arguments. Getters and setters map to decapitalised property names,
 * and equals and hashCode use identity. Any other method, such as save, returns null. server and
 * repository fill the properties a test usually needs.
 */
package nl.meltenor.confluence.plugins.testing;

import java.beans.Introspector;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.core.Server;

/**
 * Entities for tests that run without a database: each property lives in a map, save() does
 * nothing.
 */
public final class TestEntities {

    private TestEntities() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T entity(Class<T> type, Object... properties) {
        Map<String, Object> values = new HashMap<>();
        // An odd argument count fails with ArrayIndexOutOfBoundsException, and a non-String name
        // fails with ClassCastException.
        for (int i = 0; i < properties.length; i += 2) {
            values.put((String) properties[i], properties[i + 1]);
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("equals")) {
                return proxy == args[0];
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (name.equals("toString")) {
                return type.getSimpleName() + values;
            } else if (name.equals("getID")) {
                // Reads key "ID", so ids must be passed as "ID", not "id".
                return values.get("ID");
            } else if (name.startsWith("set")) {
                // For example, setName("x") stores "x" under "name".
                values.put(Introspector.decapitalize(name.substring(3)), args[0]);
            } else if (name.startsWith("get") || name.startsWith("is")) {
                Object value = values.get(Introspector.decapitalize(name.substring(name.startsWith("is") ? 2 : 3)));
                // An unset boolean gives FALSE, since null can't be returned for a primitive
                // boolean; isArchived reads "archived".
                return value == null && method.getReturnType() == boolean.class ? Boolean.FALSE : value;
            }
            return null;
        });
    }

    public static Server server(int id, Server.ConnectionProtocol protocol, String host, Integer port) {
        return entity(Server.class, "ID", id, "name", host, "connectionProtocol", protocol, "host", host, "port", port,
            "authenticationMethod", Server.AuthenticationMethod.NO_AUTHENTICATION);
    }

    public static Repository repository(int id, Server server, String path) {
        // The name follows the id: id 3 gives "repository-3".
        return entity(Repository.class, "ID", id, "name", "repository-" + id, "path", path, "server", server);
    }
}
