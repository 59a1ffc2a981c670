// Stand-in for the Atlassian Soy template renderer.
package com.atlassian.soy.renderer;

import java.util.Map;

public interface SoyTemplateRenderer {

    String render(String moduleKey, String templateName, Map<String, Object> data);
}
