// Stand-in for the Atlassian Soy renderer; rendering Closure templates is not part of this host yet.
package standin;

import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.util.Map;

public class HostSoy implements SoyTemplateRenderer {

    @Override
    public String render(String moduleKey, String templateName, Map<String, Object> data) {
        throw new UnsupportedOperationException("Soy rendering is not part of this host yet: " + templateName);
    }
}
