// Stand-in for the Atlassian Soy renderer: compiles the .soy files of a web-resource module with Closure Templates.
package standin;

import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.jbcsrc.api.SoySauce;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

/**
 * A template of kind "text" is rendered as text, any other as HTML. Collections in the data are
 * handed to Soy as lists.
 */
public class HostSoy implements SoyTemplateRenderer {

    private final PluginDescriptor descriptor;
    private final Map<String, SoySauce> compiled = new ConcurrentHashMap<>();

    public HostSoy(PluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public String render(String moduleKey, String templateName, Map<String, Object> data) {
        SoySauce.Renderer renderer = compiled.computeIfAbsent(moduleKey, this::compile)
            .renderTemplate(templateName)
            .setData(soyData(data));
        try {
            return renderer.renderHtml().get().getContent();
        } catch (IllegalStateException notHtml) {
            return renderer.renderText().get();
        }
    }

    private SoySauce compile(String moduleKey) {
        Element module = descriptor.webResource(moduleKey);
        SoyFileSet.Builder files = SoyFileSet.builder();
        for (Element resource : PluginDescriptor.children(module, "resource")) {
            if (resource.getAttribute("type").equals("soy")) {
                URL file = HostSoy.class.getResource(resource.getAttribute("location"));
                if (file == null) {
                    throw new IllegalStateException("No Soy file " + resource.getAttribute("location"));
                }
                files.add(file);
            }
        }
        return files.build().compileTemplates();
    }

    private static Map<String, Object> soyData(Map<String, ?> data) {
        Map<String, Object> converted = new LinkedHashMap<>();
        data.forEach((key, value) -> converted.put(key, value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value));
        return converted;
    }
}
