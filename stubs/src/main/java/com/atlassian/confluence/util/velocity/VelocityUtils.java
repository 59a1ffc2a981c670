// Stand-in for Confluence's Velocity helper; the host renders templates once it has Velocity.
package com.atlassian.confluence.util.velocity;

import java.util.Map;

public final class VelocityUtils {

    private VelocityUtils() {
    }

    public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
        throw new UnsupportedOperationException("Velocity rendering is not part of this host yet: " + templateName);
    }
}
