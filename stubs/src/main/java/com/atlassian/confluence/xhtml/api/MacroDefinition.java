// Stand-in for a macro found in a storage-format body: its name and parameters.
package com.atlassian.confluence.xhtml.api;

import java.util.Map;

public class MacroDefinition {

    private final String name;
    private final Map<String, String> parameters;

    public MacroDefinition(String name, Map<String, String> parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
