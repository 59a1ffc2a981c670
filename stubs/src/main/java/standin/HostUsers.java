// Stand-in for Confluence's users and groups, read from a properties file (user = group, group).
package standin;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class HostUsers implements UserManager, GroupManager, PermissionManager {

    public static final String ADMINISTRATORS = "confluence-administrators";

    private final Map<String, Set<String>> groupsByUser = new LinkedHashMap<>();

    public HostUsers(String resource) {
        Properties users = new Properties();
        try (InputStream in = HostUsers.class.getClassLoader().getResourceAsStream(resource)) {
            users.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        users.stringPropertyNames().forEach(user -> groupsByUser.put(user,
            Arrays.stream(users.getProperty(user).split(",")).map(String::trim).collect(Collectors.toCollection(TreeSet::new))));
    }

    /**
     * The user of that name, or null when there is none.
     */
    public ConfluenceUser getUser(String name) {
        return groupsByUser.containsKey(name) ? new HostUser(name) : null;
    }

    @Override
    public String getRemoteUsername() {
        return AuthenticatedUserThreadLocal.getUsername();
    }

    @Override
    public boolean isUserInGroup(String username, String group) {
        return groupsByUser.getOrDefault(username, Set.of()).contains(group);
    }

    @Override
    public Iterable<Group> getGroups() {
        List<Group> groups = groupsByUser.values().stream()
            .flatMap(Set::stream)
            .distinct()
            .sorted()
            .map(name -> (Group) () -> name)
            .collect(Collectors.toList());
        return groups;
    }

    @Override
    public boolean isConfluenceAdministrator(User user) {
        // Only membership of the confluence-administrators group counts in this stub; Confluence
        // decides this through its global administration permission, which other groups can also
        // hold.
        return user != null && isUserInGroup(user.getName(), ADMINISTRATORS);
    }

    private static final class HostUser implements ConfluenceUser {
        private final String name;

        private HostUser(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof HostUser && ((HostUser) other).name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
