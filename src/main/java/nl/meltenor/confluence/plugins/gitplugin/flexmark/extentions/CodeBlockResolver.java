/*
 * Renders each fenced code block of a Markdown document as a Confluence code macro, converted to
 * view HTML. The info text after the fence is lowercased and checked against a fixed list of macro
 * languages, the code is wrapped in storage-format XHTML, and XhtmlContent converts it with the
 * ConversionContext supplied at construction. The same instance also acts as its own renderer
 * factory, so every render shares that one context. If conversion fails, a warning is logged and
 * nothing is written for that block.
 */
package nl.meltenor.confluence.plugins.gitplugin.flexmark.extentions;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.google.common.collect.Sets;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRendererFactory;
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler;
import com.vladsch.flexmark.util.data.DataHolder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeBlockResolver implements NodeRenderer, NodeRendererFactory {
    private Map<String, String> parameters;
    private ConversionContext conversionContext;
    private final XhtmlContent xhtmlContent;
    private static final Logger LOG = LoggerFactory.getLogger(CodeBlockResolver.class);
    /**
     * Entries are all lowercase, so lookups must lowercase the Markdown value first.
     */
    private static Set<String> SUPPORTED_LANGUAGES = Sets.newHashSet("actionscript3", "applescript", "bash", "c#", "cpp", "css",
            "coldfusion", "cucumber-nl", "delphi", "diff", "erl", "groovy", "xml", "java", "jfx", "js", "php", "perl", "text", "powershell", "py",
            "ruby", "sql", "sass", "scala", "vb", "yml");

    CodeBlockResolver(Map<String, String> parameters, ConversionContext conversionContext, XhtmlContent xhtmlContent) {
        this.parameters = parameters;
        this.conversionContext = conversionContext;
        this.xhtmlContent = xhtmlContent;
    }

    @Override
    public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers() {
        Set<NodeRenderingHandler<?>> set = new HashSet<>();
        // Registers the handler for fenced blocks only; indented code blocks fall through to
        // flexmark's default rendering.
        set.add(new NodeRenderingHandler<>(FencedCodeBlock.class, ((node, context, html) -> {
            // The whole info text is compared, so an empty fence gives "" and maps to no language.
            String languageFromMarkdown = String.valueOf(node.getInfo());
            String language = mapToSupportedLanguageInCodeBlockMacro(languageFromMarkdown);
            try {
                html.rawIndentedPre(renderCodeMacro(node.getContentChars().normalizeEOL(),
                        language, conversionContext));
            } catch (XhtmlException | XMLStreamException e) {
                LOG.warn("Failed to render codeblock", e);
            }
        })));
        return set;
    }

    /**
     * Returns the lowercased name when listed, otherwise null: "Java" gives "java", while "python"
     * gives null because only "py" is listed.
     */
    private String mapToSupportedLanguageInCodeBlockMacro(String languageFromMarkdown) {
        if (SUPPORTED_LANGUAGES.contains(languageFromMarkdown.toLowerCase())) {
            return languageFromMarkdown.toLowerCase();
        }
        return null;
    }

    /**
     * A null language leaves out the language parameter, so the macro uses its own default.
     */
    public String renderCodeMacro(String code, String language, ConversionContext context) throws XhtmlException, XMLStreamException {
        String xhtml = "<ac:structured-macro ac:name=\"code\">";
        if (language != null) {
            xhtml += "<ac:parameter ac:name=\"language\">" + language + "</ac:parameter>";
        }
        // split any CDATA terminator in the code so it cannot close the section early
        xhtml += "<ac:plain-text-body><![CDATA[" + code.replace("]]>", "]]]]><![CDATA[>") + "]]></ac:plain-text-body>" +
                "</ac:structured-macro>\n";
        return xhtmlContent.convertStorageToView(xhtml, context);
    }

    @NotNull
    @Override
    public NodeRenderer apply(@NotNull DataHolder dataHolder) {
        // Returns this rather than a new renderer, so the handler keeps the context and content
        // service given at construction.
        return this;
    }
}
