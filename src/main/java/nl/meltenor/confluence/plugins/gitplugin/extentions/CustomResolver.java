/*
 * Flexmark HTML renderer extension that installs the custom link resolver and the code block
 * renderer into a renderer builder. create is the only way to build it; it constructs both parts
 * from the same parameter map, giving the code block part the Confluence conversion context and
 * XhtmlContent, and the link part the SettingsManager, repository id and branch.
 */
package nl.meltenor.confluence.plugins.gitplugin.extentions;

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

  @Override
  public void extend(HtmlRenderer.Builder rendererBuilder, String rendererType) {
    // Both parts act as their own factories, so the same instances are used for every render made
    // with this builder.
    rendererBuilder.linkResolverFactory(customLinkResolver);
    rendererBuilder.nodeRendererFactory(codeBlockResolver);
  }

  public static CustomResolver create(final XhtmlContent xhtmlContent, final SettingsManager settingsManager,
      final Map<String, String> parameters, final ConversionContext context, final int repositoryId, final String branch) {
    return new CustomResolver(new CodeBlockResolver(parameters, context, xhtmlContent),
        new CustomLinkResolver(settingsManager, parameters, repositoryId, branch));
  }
}
