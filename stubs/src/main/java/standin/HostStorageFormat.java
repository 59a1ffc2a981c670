// Stand-in for Confluence's storage-format service: finds and runs the macros of a body, parsed with jsoup.
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

/**
 * Confluence's own code macro is rendered here; the plug-in's macros are run by name.
 */
public class HostStorageFormat implements XhtmlContent {

    private final Map<String, Macro> macros = new ConcurrentHashMap<>();

    public void addMacro(String name, Macro macro) {
        macros.put(name, macro);
    }

    /**
     * The view HTML of a storage-format body: each macro replaced by its output.
     */
    @Override
    public String convertStorageToView(String storage, ConversionContext context) {
        Document document = parse(storage);
        List<String> outputs = new ArrayList<>();
        for (Element macro : document.getElementsByTag("ac:structured-macro")) {
            if (macro.ownerDocument() == document) {
                outputs.add(render(macro, context));
                macro.replaceWith(new TextNode(placeholder(outputs.size() - 1)));
            }
        }
        String view = document.html();
        for (int i = 0; i < outputs.size(); i++) {
            view = view.replace(placeholder(i), outputs.get(i));
        }
        return view;
    }

    /**
     * Hands each ac:structured-macro of the body, in document order, to the handler with its name
     * and ac:parameter values.
     */
    @Override
    public void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler) {
        for (Element macro : parse(storage).getElementsByTag("ac:structured-macro")) {
            // The definitions built here carry only the name and parameters; Confluence's macro
            // definitions also carry the macro's body.
            handler.handle(new MacroDefinition(macro.attr("ac:name"), parameters(macro)));
        }
    }

    private static Document parse(String storage) {
        Document document = Jsoup.parse(storage == null ? "" : storage, "", Parser.xmlParser());
        document.outputSettings().prettyPrint(false);
        return document;
    }

    private static String placeholder(int index) {
        return "GITPLUGINSTANDINMACRO" + index + "X";
    }

    private static Map<String, String> parameters(Element macro) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Element parameter : macro.children()) {
            if (parameter.tagName().equals("ac:parameter")) {
                parameters.put(parameter.attr("ac:name"), parameter.text());
            }
        }
        return parameters;
    }

    private String render(Element element, ConversionContext context) {
        String name = element.attr("ac:name");
        Map<String, String> parameters = parameters(element);
        // Only an ac:plain-text-body is read, so a macro with an ac:rich-text-body gets a null
        // body here, whereas Confluence hands it the converted rich text; a macro nested inside
        // another is never run either, since the outer one is replaced first and the inner one is
        // then detached from the document.
        Element plainBody = element.getElementsByTag("ac:plain-text-body").first();
        String body = plainBody == null ? null : plainBody.wholeText();
        if (name.equals("code")) {
            return codeMacro(parameters, body);
        }
        Macro macro = macros.get(name);
        if (macro == null) {
            return "<div class=\"error\">Unknown macro: " + HtmlUtil.htmlEncode(name) + "</div>";
        }
        try {
            return macro.execute(parameters, body, context);
        } catch (MacroExecutionException e) {
            return "<div class=\"error\">" + HtmlUtil.htmlEncode(e.getMessage()) + "</div>";
        }
    }

    /**
     * Confluence's code macro: the body escaped in a pre element that the page's highlighter reads
     * its language, line numbers, first line, collapsing and theme from.
     */
    private static String codeMacro(Map<String, String> parameters, String body) {
        String theme = parameters.getOrDefault("theme", "Confluence");
        String settings = "brush: " + parameters.getOrDefault("language", "java")
            + "; gutter: " + Boolean.parseBoolean(parameters.get("linenumbers"))
            + "; theme: " + theme
            + "; first-line: " + parameters.getOrDefault("firstline", "1")
            + "; collapse: " + Boolean.parseBoolean(parameters.get("collapse"));
        return "<div class=\"code panel\"><div class=\"codeContent panelContent\"><pre class=\"syntaxhighlighter-pre\" data-syntaxhighlighter-params=\""
            + HtmlUtil.htmlEncode(settings) + "\" data-theme=\"" + HtmlUtil.htmlEncode(theme) + "\">"
            + HtmlUtil.htmlEncode(body == null ? "" : body) + "</pre></div></div>";
    }
}
