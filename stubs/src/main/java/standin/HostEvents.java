// Stand-in for the Atlassian event publisher: calls the @EventListener methods that take the event's type.
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostEvents implements EventPublisher {

    private final Set<Object> listeners = ConcurrentHashMap.newKeySet();

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    @Override
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        // A failing listener stops publish and the listeners after it, unlike
                        // Atlassian's default publisher, which logs the failure and goes on.
                        throw new IllegalStateException("Listener " + method + " failed", e.getCause());
                    }
                }
            }
        }
    }
}
