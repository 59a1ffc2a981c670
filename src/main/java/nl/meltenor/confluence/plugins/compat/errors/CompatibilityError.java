package nl.meltenor.confluence.plugins.compat.errors;

/**
 * Thrown when the host platform has no matching implementation.
 */
public class CompatibilityError extends RuntimeException {

    public CompatibilityError(String message) {
        super(message);
    }
}
