// The stand-in Confluence: loads the plug-in from its descriptor and serves it over HTTP on 127.0.0.1.
package standin;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.scheduler.JobRunner;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.java.ao.Entity;

import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * On start it reads atlassian-plugin.xml, opens the database in the home folder, migrates the
 * plug-in's entities and runs its upgrade tasks, starts the Spring context, creates the modules
 * the descriptor names, serves the REST module and its own pages, and schedules the jobs.
 */
public final class Host implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(Host.class);

    private final PluginDescriptor descriptor;
    private final HttpServer server;
    private final ExecutorService requests = Executors.newFixedThreadPool(8);
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final AnnotationConfigApplicationContext context;
    private final Map<String, Macro> macros = new LinkedHashMap<>();

    public Host(File home, int port) throws Exception {
        descriptor = PluginDescriptor.read("atlassian-plugin.xml");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        context = HostContext.start(home, getBaseUrl(), descriptor);

        H2ActiveObjects activeObjects = context.getBean(H2ActiveObjects.class);
        List<Class<? extends Entity>> entities = new ArrayList<>();
        descriptor.activeObjects("entity").forEach(entity -> entities.add(entity.asSubclass(Entity.class)));
        activeObjects.migrate(entities.toArray(new Class[0]));
        List<ActiveObjectsUpgradeTask> upgradeTasks = new ArrayList<>();
        for (Class<?> task : descriptor.activeObjects("upgradeTask")) {
            upgradeTasks.add((ActiveObjectsUpgradeTask) create(task));
        }
        activeObjects.upgrade(upgradeTasks);

        for (Class<?> extractor : descriptor.classes("extractor2").values()) {
            context.getBean(HostIndex.class).addExtractor((Extractor2) create(extractor));
        }
        HostStorageFormat storageFormat = context.getBean(HostStorageFormat.class);
        for (Map.Entry<String, Class<?>> macro : descriptor.classes("xhtml-macro").entrySet()) {
            macros.put(macro.getKey(), (Macro) create(macro.getValue()));
            storageFormat.addMacro(macro.getKey(), macros.get(macro.getKey()));
        }

        BasicAuthFilter signIn = new BasicAuthFilter(context.getBean(HostUsers.class));
        ResourceConfig rest = application(signIn);
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        for (String restPackage : descriptor.getRestPackages()) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(restPackage)) {
                Class<?> type = Class.forName(candidate.getBeanClassName());
                rest.register(context.getBeanNamesForType(type).length > 0 ? context.getBean(type) : create(type));
            }
        }
        server.createContext(descriptor.getRestPath(), ContainerFactory.createContainer(HttpHandler.class, rest));
        ResourceConfig pages = application(signIn)
            .register(new HostPagesResource(context.getBean(HostContent.class)))
            .register(new HostViewResource(descriptor, context.getBean(HostContent.class), storageFormat, context.getBean(HostWebResources.class),
                context.getBean(HostDownloads.class), context.getAutowireCapableBeanFactory()));
        server.createContext("/", ContainerFactory.createContainer(HttpHandler.class, pages));
        server.setExecutor(requests);
        server.start();

        for (Map.Entry<String, Long> job : descriptor.getJobs().entrySet()) {
            JobRunner runner = context.getBean(job.getKey(), JobRunner.class);
            scheduler.scheduleWithFixedDelay(() -> runJob(job.getKey(), runner), job.getValue(), job.getValue(), TimeUnit.MILLISECONDS);
        }
        LOG.info("Confluence stand-in serving {} at {}", descriptor.getKey(), getBaseUrl());
    }

    public static void main(String[] args) throws Exception {
        File home = new File(option(args, "--home", "standin-home"));
        int port = Integer.parseInt(option(args, "--port", "8090"));
        Host host = new Host(home, port);
        Runtime.getRuntime().addShutdownHook(new Thread(host::close));
    }

    private static String option(String[] args, String name, String defaultValue) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return defaultValue;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    public Map<String, Macro> getMacros() {
        return macros;
    }

    /**
     * A new instance of a class the descriptor names, its dependencies autowired.
     */
    public Object create(Class<?> type) {
        return context.getAutowireCapableBeanFactory().createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    private static ResourceConfig application(BasicAuthFilter signIn) {
        return new ResourceConfig()
            .register(new Jackson1Provider())
            .register(signIn)
            .property(ServerProperties.WADL_FEATURE_DISABLE, true);
    }

    private void runJob(String key, JobRunner runner) {
        try {
            // The JobRunnerResponse a job returns is dropped here, whereas the Atlassian scheduler
            // keeps it as the outcome of that run.
            runner.runJob(new HostJobRequest(scheduler::isShutdown));
        } catch (RuntimeException e) {
            // Only a RuntimeException is caught here. An Error thrown by a job reaches the
            // executor, which then never runs that job again, whereas the Atlassian scheduler
            // records a failed run and keeps the job on its schedule.
            LOG.warn("Job {} failed", key, e);
        }
    }

    @Override
    public void close() {
        scheduler.shutdownNow();
        server.stop(0);
        requests.shutdownNow();
        context.close();
    }
}
