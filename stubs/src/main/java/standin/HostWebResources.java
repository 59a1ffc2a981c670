// Stand-in for the web resource page builder: the contexts each render requires, kept per thread.
package standin;

import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.util.LinkedHashSet;
import java.util.Set;

public class HostWebResources implements PageBuilderService, WebResourceAssembler, RequiredResources {

    private final ThreadLocal<Set<String>> contexts = ThreadLocal.withInitial(LinkedHashSet::new);

    @Override
    public WebResourceAssembler assembler() {
        return this;
    }

    @Override
    public RequiredResources resources() {
        return this;
    }

    @Override
    public RequiredResources requireContext(String context) {
        contexts.get().add(context);
        return this;
    }

    /**
     * The contexts required on this thread since the last call.
     */
    public Set<String> takeRequiredContexts() {
        Set<String> required = contexts.get();
        contexts.remove();
        return required;
    }
}
