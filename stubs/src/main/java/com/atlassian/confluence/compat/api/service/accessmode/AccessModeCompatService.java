// Stand-in for Confluence's access mode (read-only) service.
package com.atlassian.confluence.compat.api.service.accessmode;

public interface AccessModeCompatService {

    boolean isReadOnlyAccessModeEnabled();
}
