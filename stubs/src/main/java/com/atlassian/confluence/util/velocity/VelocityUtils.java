// Stand-in for Confluence's Velocity helper: renders classpath templates with Apache Velocity.
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.implement.EscapeHtmlReference;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public final class VelocityUtils {

    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        ENGINE.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        ENGINE.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        // As in Confluence, a reference is HTML-encoded unless its name says it holds HTML.
        ENGINE.setProperty(RuntimeConstants.EVENTHANDLER_REFERENCEINSERTION, EscapeHtmlReference.class.getName());
        // Velocity matches this pattern against the reference text, so any reference containing
        // Html, such as $bodyHtml or $page.getHtmlTitle(), is left raw, while $title is encoded.
        ENGINE.setProperty("eventhandler.escape.html.match", "^(?!.*Html).*$");
        ENGINE.init();
    }

    private VelocityUtils() {
    }

    public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        ENGINE.getTemplate(templateName, "UTF-8").merge(new VelocityContext(new HashMap<>(context)), out);
        return out.toString();
    }
}
