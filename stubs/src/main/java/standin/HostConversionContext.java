// Stand-in for Confluence's conversion context: the output type of a render and its properties.
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.HashMap;
import java.util.Map;

public class HostConversionContext implements ConversionContext {

    private final String outputType;
    private final Map<String, Object> properties = new HashMap<>();

    public HostConversionContext(String outputType) {
        this.outputType = outputType;
    }

    public HostConversionContext setProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    @Override
    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public String getPropertyAsString(String name) {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    @Override
    public String getOutputType() {
        return outputType;
    }
}
