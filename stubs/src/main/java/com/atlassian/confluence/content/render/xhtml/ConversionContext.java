// Stand-in for Confluence's render conversion context.
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {

    boolean hasProperty(String name);

    Object getProperty(String name);

    String getPropertyAsString(String name);

    String getOutputType();
}
