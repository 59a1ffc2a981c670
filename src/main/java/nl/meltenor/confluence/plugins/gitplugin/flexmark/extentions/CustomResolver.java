/*
 * Plugs the link resolver and the code block renderer into a flexmark HtmlRenderer builder as one
 * extension. The private constructor makes create the only way in, and it builds both resolvers
 * from the same parameters map, so links and code blocks are rendered for the same file path and
 * context. No renderer options are changed.
 */
package nl.meltenor.confluence.plugins.gitplugin.flexmark.extentions;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.util.data.MutableDataHolder;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CustomResolver implements HtmlRenderer.HtmlRendererExtension {
    private final CustomLinkResolver customLinkResolver;
    private final CodeBlockResolver codeBlockResolver;

    private CustomResolver(CodeBlockResolver codeBlockResolver, CustomLinkResolver customLinkResolver) {
        this.codeBlockResolver = codeBlockResolver;
        this.customLinkResolver = customLinkResolver;
    }

    @Override
    public void rendererOptions(@NotNull MutableDataHolder mutableDataHolder) {
    }

    /**
     * Both factories are added for every renderer type passed in, and each returns its single
     * shared instance.
     */
    @Override
    public void extend(HtmlRenderer.Builder rendererBuilder, String rendererType) {
        rendererBuilder.linkResolverFactory(customLinkResolver);
        rendererBuilder.nodeRendererFactory(codeBlockResolver);
    }

    public static CustomResolver create(XhtmlContent xhtmlContent, SettingsManager settingsManager,
                                        Map<String, String> parameters, ConversionContext conversionContext,
                                        int repositoryId, String branch) {
        return new CustomResolver(new CodeBlockResolver(parameters, conversionContext, xhtmlContent),
                new CustomLinkResolver(settingsManager, parameters, repositoryId, branch));
    }

}
