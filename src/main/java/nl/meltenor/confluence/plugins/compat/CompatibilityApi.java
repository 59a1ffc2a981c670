package nl.meltenor.confluence.plugins.compat;

/**
 * Facts about the host platform and the platform API that fits its version.
 */
public interface CompatibilityApi {

    String getPlatformApplicationId();

    String getPlatformApplicationDisplayName();

    String getPlatformApplicationVersion();

    boolean isConfluencePlatform();

    ConfluencePlatformApi getConfluencePlatformApi();
}
