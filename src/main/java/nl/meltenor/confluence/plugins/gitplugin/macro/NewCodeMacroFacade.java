/*
 * Renders text through Confluence's built-in code macro by building its storage-format XHTML and
 * converting it to view HTML with XhtmlContent. Only allow-listed, non-empty parameters are
 * carried over, each value HTML-encoded, and the plain text is wrapped in a CDATA body.
 */
package nl.meltenor.confluence.plugins.gitplugin.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.xml.stream.XMLStreamException;

@Named
public class NewCodeMacroFacade {

    private final XhtmlContent xhtmlContent;

    /**
     * Keys are written unencoded into the storage markup, and this fixed list of plain names keeps
     * that markup well-formed.
     */
    private static final HashSet<String> ALLOWED_PARAMETERS = Sets.newHashSet(
            "language", "collapse", "linenumbers", "firstline", "theme"
    );

    @Inject
    public NewCodeMacroFacade(@ComponentImport XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    private boolean isValidParameter(String key) {
        return ALLOWED_PARAMETERS.contains(key);
    }

    private boolean isConfiguredParameter(@Nullable String value) {
        return value != null && !value.isEmpty();
    }

    private String transformParameterToStorageParameter(String key, String value) {
        return "<ac:parameter ac:name=\"" + key + "\">" + HtmlUtil.htmlEncode(value) + "</ac:parameter>";
    }

    public String render(Map<String, String> parameters, String plainText, ConversionContext context)
            throws XhtmlException, XMLStreamException {
        StringBuilder storageParameters = new StringBuilder();

        // Parameters appear in the map's iteration order, and unknown keys and null or empty
        // values are dropped; for example, language=java and foo=bar yield only the language
        // parameter.
        for(Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (isValidParameter(parameter.getKey()) && isConfiguredParameter(parameter.getValue())) {
                storageParameters.append(transformParameterToStorageParameter(
                        parameter.getKey(), parameter.getValue()
                ));
            }
        }

        // A literal ]]> would end the CDATA section early, so it is split into ]] closing one
        // section and > opening the next, which keeps the text unchanged.
        plainText = plainText.replaceAll("]]>", "]]]]><![CDATA[>");

        return xhtmlContent.convertStorageToView("<ac:structured-macro ac:name=\"code\">" + storageParameters.toString() + "<ac:plain-text-body><![CDATA[" + plainText + "]]></ac:plain-text-body></ac:structured-macro>\n", context);
    }
}
