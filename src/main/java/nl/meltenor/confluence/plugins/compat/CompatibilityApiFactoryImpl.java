/*
 * Reports the host application's platform id, display name and version through the
 * CompatibilityApi service, and builds the Confluence platform implementation that matches the
 * version. Spring injects ApplicationProperties, which every getter reads afresh on each call, and
 * the ComponentAccessor, which is only passed on to the implementation that
 * getConfluencePlatformApi creates.
 */
package nl.meltenor.confluence.plugins.compat;

import com.atlassian.plugin.spring.scanner.annotation.component.ClasspathComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import nl.meltenor.confluence.plugins.compat.errors.CompatibilityError;
import nl.meltenor.confluence.plugins.compat.utils.ComponentAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * All Confluence platform dependent APIs that we might need should return implemented here.
 */
@ExportAsService(CompatibilityApi.class)
@Component("CompatibilityApi")
@SuppressWarnings("UnusedDeclaration")
public class CompatibilityApiFactoryImpl implements CompatibilityApi {

    private final static Logger LOGGER = LoggerFactory.getLogger(CompatibilityApiFactoryImpl.class);
    private final ApplicationProperties applicationProperties;

    private final ComponentAccessor componentAccessor;

    @Autowired
    public CompatibilityApiFactoryImpl(@ComponentImport ApplicationProperties applicationProperties,
                                       @ClasspathComponent ComponentAccessor componentAccessor) {
        this.applicationProperties = applicationProperties;
        this.componentAccessor = componentAccessor;
        // The getters dereference applicationProperties, so this logging must come after the field
        // assignments.
        LOGGER.info("atlas-compat starting up on={} platform with version={} and platformId={}", getPlatformApplicationDisplayName(), getPlatformApplicationVersion(), getPlatformApplicationId());
    }

    @Override
    public String getPlatformApplicationId() {
        return this.applicationProperties.getPlatformId();
    }

    @Override
    public String getPlatformApplicationDisplayName() {
        return this.applicationProperties.getDisplayName();
    }

    @Override
    public String getPlatformApplicationVersion() {
        return this.applicationProperties.getVersion();
    }

    @Override
    public boolean isConfluencePlatform() {
        // Exact, case-sensitive comparison with "conf"; any other id, including a differently
        // cased one, gives false.
        return this.applicationProperties.getPlatformId().equals("conf");
    }

    /**
     * Picks the implementation from the start of the version string: "10", "8" or "7". Any other
     * version ends in a CompatibilityError, so a new major version needs its own branch.
     */
    @Override
    public ConfluencePlatformApi getConfluencePlatformApi() {
        // Each call builds a new instance and reads the version again for every check; the result
        // is not cached here.
        LOGGER.info("Creating confluence platform API {}", getPlatformApplicationVersion());
        if (getPlatformApplicationVersion().startsWith("10")) {
            // The accessor is handed on so the chosen implementation can look up its own
            // Confluence components.
            return new Confluence10PlatformApiImpl(componentAccessor);
        }
        if (getPlatformApplicationVersion().startsWith("8")) {
            return new Confluence8PlatformApiImpl(componentAccessor);
        }
        if (getPlatformApplicationVersion().startsWith("7")) {
            return new Confluence7PlatformApiImpl(componentAccessor);
        }
        // A version such as "9.2" or "11.0" reaches this throw.
        throw new CompatibilityError("Could not find a Confluence platform api for version: " + getPlatformApplicationVersion());
    }
}
