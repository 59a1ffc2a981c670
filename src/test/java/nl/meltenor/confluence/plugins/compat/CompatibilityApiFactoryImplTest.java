/*
 * Checks that the compatibility factory picks a platform API implementation from the major number
 * of the host's version string. It also checks that the Confluence 7 implementation decides
 * administrator status by asking the permission manager about the thread's current user. A Spring
 * bean factory holds two lambda components that the ComponentAccessor hands to the factory. Each
 * test builds factories through factoryFor, and tearDown clears the thread-local user so a login
 * in one test cannot leak into another.
 */
package nl.meltenor.confluence.plugins.compat;

import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.ApplicationProperties;

import nl.meltenor.confluence.plugins.compat.errors.CompatibilityError;
import nl.meltenor.confluence.plugins.compat.utils.ComponentAccessor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompatibilityApiFactoryImplTest {

    /**
     * The registry that the ComponentAccessor looks components up in. It is filled in the
     * constructor, and JUnit makes a new instance, so a new registry, for each test method.
     */
    private final DefaultListableBeanFactory components = new DefaultListableBeanFactory();

    CompatibilityApiFactoryImplTest() {
        // The search lambda answers any search with null.
        components.registerSingleton("searchManager", (SearchManager) search -> null);
        // Grants only a non-null user named "admin". The null check makes a thread with no user
        // come out false instead of throwing.
        components.registerSingleton("permissionManager", (PermissionManager) user -> user != null && user.getName().equals("admin"));
    }

    /**
     * Builds a new factory whose ApplicationProperties report the given version. Only the version
     * varies; the platform id and display name are fixed.
     */
    private CompatibilityApi factoryFor(String version) {
        ApplicationProperties properties = new ApplicationProperties() {
            @Override
            public String getPlatformId() {
                return "conf";
            }

            @Override
            public String getDisplayName() {
                return "Confluence";
            }

            @Override
            public String getVersion() {
                return version;
            }
        };
        return new CompatibilityApiFactoryImpl(properties, new ComponentAccessor(components));
    }

    @AfterEach
    void tearDown() {
        // Resetting to null after each test keeps the next test from starting with a user already
        // set.
        AuthenticatedUserThreadLocal.set(null);
    }

    @Test
    void picksThePlatformApiOfTheMajorVersion() {
        // The major number decides the implementation: "10.2.1" gives the 10 implementation,
        // "8.5.4" the 8 one and "7.19.0" the 7 one.
        assertInstanceOf(Confluence10PlatformApiImpl.class, factoryFor("10.2.1").getConfluencePlatformApi());
        assertInstanceOf(Confluence8PlatformApiImpl.class, factoryFor("8.5.4").getConfluencePlatformApi());
        assertInstanceOf(Confluence7PlatformApiImpl.class, factoryFor("7.19.0").getConfluencePlatformApi());
        // Major 9 has no implementation of its own here, and "1.0" is older than any. Both fail
        // with CompatibilityError when the API is requested.
        assertThrows(CompatibilityError.class, () -> factoryFor("9.0.0").getConfluencePlatformApi());
        assertThrows(CompatibilityError.class, () -> factoryFor("1.0").getConfluencePlatformApi());
    }

    @Test
    void confluence7AsksThePermissionManagerAboutTheCurrentUser() {
        // The API is built before any user is set, and the result still follows each later set
        // call, so the check reads the current user at call time.
        ConfluencePlatformApi api = factoryFor("7.19.0").getConfluencePlatformApi();
        AuthenticatedUserThreadLocal.set(user("admin"));
        assertTrue(api.isConfluenceAdministrator());
        AuthenticatedUserThreadLocal.set(user("someone"));
        assertFalse(api.isConfluenceAdministrator());
    }

    private static ConfluenceUser user(String name) {
        // The lambda supplies the name that the permission lambda compares with "admin".
        return () -> name;
    }
}
