// Stand-in for Confluence's unchecked service failure.
package com.atlassian.confluence.api.service.exceptions;

public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
