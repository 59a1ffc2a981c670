// Stand-in for ActiveObjects' entity proxies: getters read the row once, setters wait for save().
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.OneToMany;

/**
 * A value once read stays with the entity, as in ActiveObjects, so an entity still answers after
 * its row is deleted. A type with @Implementation has the implementation's method of the same signature called first;
 * the implementation's own call of that method reaches the column.
 */
class EntityHandler implements InvocationHandler {

    private final H2ActiveObjects activeObjects;
    private final Class<? extends Entity> type;
    private final int id;
    private final Map<String, Object> pending = new LinkedHashMap<>();
    private final Map<String, Object> loaded = new HashMap<>();
    private final ThreadLocal<Set<Method>> inImplementation = ThreadLocal.withInitial(HashSet::new);
    private Object implementation;

    EntityHandler(H2ActiveObjects activeObjects, Class<? extends Entity> type, int id) {
        this.activeObjects = activeObjects;
        this.type = type;
        this.id = id;
    }

    Class<? extends Entity> getType() {
        return type;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "getID":
                return id;
            case "save":
                activeObjects.update(type, id, pending);
                loaded.putAll(pending);
                pending.clear();
                return null;
            case "equals":
                return args[0] instanceof Entity && Proxy.isProxyClass(args[0].getClass())
                    && Proxy.getInvocationHandler(args[0]) instanceof EntityHandler
                    && H2ActiveObjects.entityType((Entity) args[0]) == type && ((Entity) args[0]).getID() == id;
            case "hashCode":
                return Objects.hash(type, id);
            case "toString":
                return type.getSimpleName() + "{ID=" + id + "}";
            default:
                break;
        }

        Method implementationMethod = implementationMethod(method);
        if (implementationMethod != null && inImplementation.get().add(method)) {
            try {
                return implementationMethod.invoke(implementation(proxy), args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } finally {
                inImplementation.get().remove(method);
            }
        }

        OneToMany oneToMany = method.getAnnotation(OneToMany.class);
        if (oneToMany != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Entity> componentType = (Class<? extends Entity>) method.getReturnType().getComponentType();
            return activeObjects.findReverse(componentType, oneToMany.reverse(), id);
        }

        String column = H2ActiveObjects.columnName(method);
        if (method.getName().startsWith("set")) {
            pending.put(column, H2ActiveObjects.toSql(args[0]));
            return null;
        }
        if (!pending.containsKey(column) && !loaded.containsKey(column)) {
            loaded.put(column, activeObjects.read(type, id, column));
        }
        return activeObjects.fromSql(method.getReturnType(), pending.containsKey(column) ? pending.get(column) : loaded.get(column));
    }

    private Method implementationMethod(Method method) {
        Implementation annotation = type.getAnnotation(Implementation.class);
        if (annotation == null) {
            return null;
        }
        try {
            return annotation.value().getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private synchronized Object implementation(Object proxy) throws ReflectiveOperationException {
        if (implementation == null) {
            implementation = type.getAnnotation(Implementation.class).value().getConstructor(type).newInstance(proxy);
        }
        return implementation;
    }
}
