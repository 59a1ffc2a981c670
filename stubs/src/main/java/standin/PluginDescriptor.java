// The stand-in host's reader of the plug-in descriptor, atlassian-plugin.xml.
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class PluginDescriptor {

    private final Element root;

    private PluginDescriptor(Element root) {
        this.root = root;
    }

    public static PluginDescriptor read(String resource) throws Exception {
        try (InputStream in = PluginDescriptor.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("No plug-in descriptor " + resource);
            }
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return new PluginDescriptor(document.getDocumentElement());
        }
    }

    public String getKey() {
        return root.getAttribute("key");
    }

    /**
     * The modules of one kind, such as "xhtml-macro", in the order the descriptor gives them.
     */
    public List<Element> modules(String kind) {
        return children(root, kind);
    }

    public static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    public static List<String> texts(Element parent, String name) {
        List<String> texts = new ArrayList<>();
        children(parent, name).forEach(element -> texts.add(element.getTextContent().trim()));
        return texts;
    }

    public String getI18nResource() {
        return modules("resource").stream()
            .filter(resource -> resource.getAttribute("type").equals("i18n"))
            .map(resource -> resource.getAttribute("location") + ".properties")
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("The descriptor names no message file"));
    }

    /**
     * The classes the ao module lists under the given element name: "entity" or "upgradeTask".
     */
    public List<Class<?>> activeObjects(String name) throws ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<>();
        for (String className : texts(modules("ao").get(0), name)) {
            classes.add(Class.forName(className));
        }
        return classes;
    }

    /**
     * The class attribute of each module of a kind, by the module's name attribute.
     */
    public Map<String, Class<?>> classes(String kind) throws ClassNotFoundException {
        Map<String, Class<?>> classes = new LinkedHashMap<>();
        for (Element module : modules(kind)) {
            classes.put(module.getAttribute("name"), Class.forName(module.getAttribute("class")));
        }
        return classes;
    }

    /**
     * The context path of the rest module: "/rest" + its path + "/" + its version.
     */
    public String getRestPath() {
        Element rest = modules("rest").get(0);
        return "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version");
    }

    public List<String> getRestPackages() {
        return texts(modules("rest").get(0), "package");
    }

    /**
     * The repeat interval in milliseconds of each job-config, by its job's key.
     */
    public Map<String, Long> getJobs() {
        Map<String, Long> jobs = new LinkedHashMap<>();
        for (Element config : modules("job-config")) {
            jobs.put(children(config, "job").get(0).getAttribute("key"),
                Long.parseLong(children(config, "schedule").get(0).getAttribute("repeat-interval")));
        }
        return jobs;
    }

    /**
     * The web-resource module of a complete key, "plugin-key:module-key".
     */
    public Element webResource(String completeKey) {
        String moduleKey = completeKey.substring(completeKey.indexOf(':') + 1);
        return modules("web-resource").stream()
            .filter(module -> module.getAttribute("key").equals(moduleKey))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No web resource " + completeKey));
    }
}
