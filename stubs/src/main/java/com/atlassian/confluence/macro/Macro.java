// Stand-in for Confluence's macro contract.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {

    /**
     * Confluence also has PLAIN_TEXT and RICH_TEXT.
     */
    enum BodyType {
        NONE
    }

    enum OutputType {
        BLOCK
    }

    String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();
}
