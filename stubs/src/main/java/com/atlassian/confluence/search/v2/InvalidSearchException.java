// Stand-in for Confluence's invalid search failure.
package com.atlassian.confluence.search.v2;

public class InvalidSearchException extends Exception {

    public InvalidSearchException(String message) {
        super(message);
    }
}
