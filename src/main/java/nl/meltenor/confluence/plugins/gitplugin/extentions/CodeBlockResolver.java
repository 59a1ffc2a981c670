/*
 * Flexmark node renderer that replaces fenced code blocks in Markdown with the output of a
 * Confluence code macro. For each block, the info string is mapped to a language the macro
 * supports, and the code is wrapped in storage-format XHTML. That XHTML is converted to view HTML
 * through XhtmlContent and written into the page output. The same instance serves both as the
 * renderer factory and as the renderer, so a single conversion context is shared by every block it
 * renders.
 */
package nl.meltenor.confluence.plugins.gitplugin.extentions;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.google.common.collect.Sets;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.html.HtmlWriter;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRendererContext;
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
   * Language names accepted for the macro's language parameter, all in lower case because lookups
   * are done on the lowered info string.
   */
  private static Set<String> SUPPORTED_LANGUAGES = Sets.newHashSet(
      "actionscript3",
      "applescript",
      "bash",
      "c#", "cpp", "css",
      "coldfusion",
      "cucumber-nl",
      "delphi",
      "diff",
      "erl",
      "groovy", "xml",
      "java",
      "jfx", "js",
      "php",
      "perl",
      "text",
      "powershell",
      "py",
      "ruby",
      "sql",
      "sass",
      "scala", "vb", "yml"
  );


  CodeBlockResolver(final Map<String, String> parameters, final ConversionContext conversionContext, final XhtmlContent xhtmlContent) {
    this.parameters = parameters;
    this.conversionContext = conversionContext;
    this.xhtmlContent = xhtmlContent;
  }

  @Override
  @SuppressWarnings("unchecked cast")
  public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers() {
    HashSet<NodeRenderingHandler<?>> set = new HashSet<>();
    // Each FencedCodeBlock is handled here; other node types keep their default rendering.
    set.add(new NodeRenderingHandler<FencedCodeBlock>(FencedCodeBlock.class, (FencedCodeBlock node, NodeRendererContext context, HtmlWriter html) -> {
      // String.valueOf turns the info sequence into text, for example "Java" from a fence opened
      // with ```Java.
      final String languageFromMarkdown = String.valueOf(node.getInfo());
      final String language = mapToSupportedLanguageInCodeBlockMacro(languageFromMarkdown);
      try {
        // Line endings are normalised before the code is embedded in the macro body.
        html.rawIndentedPre(renderCodeMacro(node.getContentChars().normalizeEOL(), language, conversionContext));
      } catch (XhtmlException | XMLStreamException e) {
        // On failure only a warning is logged and nothing is written for this block, so the code
        // block is missing from the output.
        LOG.warn("Failed to render codeblock", e);
      }
    }));
    return set;
  }

  /**
   * Matching ignores case and returns the lower-case form: "Java" gives "java", while "kotlin" or
   * an empty info string gives null.
   */
  private String mapToSupportedLanguageInCodeBlockMacro(final String languageFromMarkdown) {
    if (SUPPORTED_LANGUAGES.contains(languageFromMarkdown.toLowerCase())) {
      return languageFromMarkdown.toLowerCase();
    }
    return null;
  }

  /**
   * Renders a confluence codeblock macro with the specified language syntax highlighting
   * @param code the source code
   * @param language the language for the highlighting
   * @param context the conversion context used to render the macro
   * @return the generated html code for the code with syntax highlighting
   */
  public String renderCodeMacro(final String code, final String language, final ConversionContext context) throws XhtmlException, XMLStreamException {

    // A literal "]]>" would close the CDATA section early, so it is split across two sections:
    // "a]]>b" becomes "a]]]]><![CDATA[>b".
    String rawCode = code.replace("]]>", "]]]]><![CDATA[>");

    String xhtml = "<ac:structured-macro ac:name=\"code\">";
    // With a null language the parameter is left out, and the macro is built without one.
    if (language != null) {
      xhtml += "<ac:parameter ac:name=\"language\">" + language + "</ac:parameter>";
    }
    xhtml += "<ac:plain-text-body><![CDATA[" + rawCode + "]]></ac:plain-text-body></ac:structured-macro>\n";

    // XhtmlContent renders the storage-format macro into view HTML within the given conversion
    // context.
    return xhtmlContent.convertStorageToView(xhtml, context);
  }

  @Override
  @NotNull
  public NodeRenderer apply(@NotNull DataHolder dataHolder) {
    // The factory returns itself, so every render reuses this instance and its stored parameters
    // and context.
    return this;
  }
}
