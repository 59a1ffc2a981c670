package nl.meltenor.confluence.plugins.compat.utils;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Looks up the host's component of a class, for code that is not created by the container.
 */
@Named
public class ComponentAccessor {

    private final ListableBeanFactory beanFactory;

    @Inject
    public ComponentAccessor(ListableBeanFactory beanFactory) {
        this.beanFactory = Preconditions.checkNotNull(beanFactory);
    }

    public <T> T getComponent(Class<T> componentClass) {
        return beanFactory.getBean(componentClass);
    }
}
