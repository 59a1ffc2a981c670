// Stand-in for Confluence's storage-format service, parsing bodies with jsoup.
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class HostStorageFormat implements XhtmlContent {

    @Override
    public String convertStorageToView(String storage, ConversionContext context) {
        throw new UnsupportedOperationException("Rendering storage format is not part of this host yet");
    }

    /**
     * Hands each ac:structured-macro of the body, in document order, to the handler with its name
     * and ac:parameter values.
     */
    @Override
    public void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler) {
        Document document = Jsoup.parse(storage == null ? "" : storage, "", Parser.xmlParser());
        for (Element macro : document.getElementsByTag("ac:structured-macro")) {
            Map<String, String> parameters = new LinkedHashMap<>();
            for (Element parameter : macro.children()) {
                if (parameter.tagName().equals("ac:parameter")) {
                    parameters.put(parameter.attr("ac:name"), parameter.text());
                }
            }
            handler.handle(new MacroDefinition(macro.attr("ac:name"), parameters));
        }
    }
}
