// Stand-in for Confluence's read-only mode failure.
package com.atlassian.confluence.api.service.exceptions;

public class ReadOnlyException extends ServiceException {

    public ReadOnlyException(String message) {
        super(message);
    }
}
