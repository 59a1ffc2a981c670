package nl.meltenor.confluence.plugins.gitplugin.license.exception;

/**
 * Thrown when the plugin license is refused. The message is an i18n key that callers resolve for
 * display.
 */
public class InvalidLicenseException extends RuntimeException {

    public InvalidLicenseException(String i18nKey) {
        super(i18nKey);
    }
}
