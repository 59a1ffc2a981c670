// The stand-in host's services as beans of one Spring context, which also scans the plug-in's components.
package standin;

import java.io.File;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class HostContext {

    public static final String PLUGIN_PACKAGE = "nl.meltenor.confluence.plugins";
    public static final String USERS = "standin-users.properties";

    private HostContext() {
    }

    /**
     * Starts the context for the plug-in of the descriptor on a home folder: the database lies under it, the plug-in keeps its
     * clones in it.
     */
    public static AnnotationConfigApplicationContext start(File home, String baseUrl, PluginDescriptor descriptor) {
        H2ActiveObjects activeObjects = new H2ActiveObjects(new File(home, "database"));
        HostIndex index = new HostIndex();
        HostEvents events = new HostEvents();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean("activeObjects", H2ActiveObjects.class, () -> activeObjects);
        context.registerBean("transactionTemplate", HostTransactions.class, () -> new HostTransactions(activeObjects));
        context.registerBean("platform", HostPlatform.class, () -> new HostPlatform(home, baseUrl));
        context.registerBean("users", HostUsers.class, () -> new HostUsers(USERS));
        context.registerBean("i18nResolver", HostI18n.class, () -> new HostI18n(descriptor.getI18nResource()));
        context.registerBean("index", HostIndex.class, () -> index);
        context.registerBean("eventPublisher", HostEvents.class, () -> events);
        context.registerBean("content", HostContent.class, () -> new HostContent(index, events));
        context.registerBean("xhtmlContent", HostStorageFormat.class, HostStorageFormat::new);
        context.registerBean("pluginLicenseManager", NoLicenseManager.class, NoLicenseManager::new);
        context.registerBean("webResources", HostWebResources.class, HostWebResources::new);
        context.registerBean("downloads", HostDownloads.class, () -> new HostDownloads(new File(home, "downloads")));
        context.registerBean("soyTemplateRenderer", HostSoy.class, () -> new HostSoy(descriptor));
        context.scan(PLUGIN_PACKAGE);
        context.refresh();
        return context;
    }
}
