// Stand-in for Confluence's macro failure.
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {

    public MacroExecutionException(String message) {
        super(message);
    }
}
