// Stand-in for Confluence's callback for each macro in a body.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionHandler {

    void handle(MacroDefinition macroDefinition);
}
