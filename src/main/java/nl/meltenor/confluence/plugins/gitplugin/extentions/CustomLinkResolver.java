/*
 * Flexmark link resolver that rewrites image and reference links in rendered Markdown so they
 * point to the plug-in's attachment REST endpoint. The base URL is built once from the instance
 * URL, repository id and branch, and ends with an empty path query parameter. Links starting with
 * a root slash are appended to the base URL directly. Other local links are resolved relative to
 * the directory of the "path" parameter. Absolute URLs with a scheme are kept, and the same
 * instance serves as both factory and resolver.
 */
package nl.meltenor.confluence.plugins.gitplugin.extentions;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.vladsch.flexmark.ast.Image;
import com.vladsch.flexmark.ast.Reference;
import com.vladsch.flexmark.html.LinkResolver;
import com.vladsch.flexmark.html.LinkResolverFactory;
import com.vladsch.flexmark.html.renderer.LinkResolverBasicContext;
import com.vladsch.flexmark.html.renderer.LinkStatus;
import com.vladsch.flexmark.html.renderer.ResolvedLink;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.html.MutableAttributes;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomLinkResolver implements LinkResolver, LinkResolverFactory {

  /**
   * Ends in "&path=", so a file path appended to it becomes the path query value.
   */
  private final String baseUrl;
  private final Map<String, String> parameters;

  CustomLinkResolver(final SettingsManager settingsManager, final Map<String, String> parameters, final int repositoryId,
      final String branch) {
    final String instanceUrl = settingsManager.getGlobalSettings().getBaseUrl();
    this.baseUrl = attachmentUrlBuilder(instanceUrl, repositoryId, branch);
    this.parameters = parameters;
  }

  @Override
  @NotNull
  public ResolvedLink resolveLink(@NotNull Node node, @NotNull LinkResolverBasicContext linkResolverBasicContext, @NotNull ResolvedLink link) {
    // Only images and references are rewritten; any other link is returned unchanged at the end of
    // the method.
    if (node instanceof Image || node instanceof Reference) {
      String url = link.getUrl();
      MutableAttributes attributes = link.getNonNullAttributes().toMutable();
      // We add this attribute so that in the macro images do not exceed the width
      attributes.addValue("style", "max-width: 100%;");
      // do not map absolute URLs, files, ftp,
      if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://") || url.startsWith("sftp://")
          || url.startsWith("file:/")) {
        // External URLs keep their address and only gain the max-width style.
        return new ResolvedLink(link.getLinkType(), url, attributes, LinkStatus.VALID);
      } else if (url.startsWith("/")) {
        // if url starts with slash, it is resolved against the repository root
        return new ResolvedLink(link.getLinkType(), baseUrl + url.substring(1), attributes, LinkStatus.VALID);
      } else {
        // Other edge cases for local links in markdown
        if (!url.matches("^(?:[a-z]+:|#|\\?).*")) {
          if (url.startsWith("./")) {
            url = url.substring(2);
          }
          String pathFromRoot = "";
          // A path with no directory part, such as "README.md", has a null parent, so the prefix
          // stays empty.
          if (Paths.get(parameters.get("path")).getParent() != null) {
            pathFromRoot = Paths.get(parameters.get("path")).getParent().toString() + "/";
          }
          // For path "docs/guide/README.md" and link "./img/a.png", the result is baseUrl +
          // "docs%2Fguide%2F" + "img/a.png"; only the directory prefix is URL-encoded.
          return new ResolvedLink(link.getLinkType(), baseUrl + URLEncoder.encode(pathFromRoot, StandardCharsets.UTF_8) + url, attributes,
              LinkStatus.VALID);
        }
      }
    }
    return link;
  }

  public static String attachmentUrlBuilder(final String instanceUrl, final int repositoryId, final String branch) {
    // The branch name is URL-encoded so that characters such as "&" cannot break the query string.
    return instanceUrl + "/rest/git-plugin/1.0/repositories/" + repositoryId + "/attachment?branch=" + (branch == null ? null : URLEncoder.encode(branch, StandardCharsets.UTF_8)) + "&path=";
  }

  @Override
  @Nullable
  public Set<Class<?>> getAfterDependents() {
    // Null here and in getBeforeDependents means no ordering constraints relative to other
    // resolvers.
    return null;
  }

  @Override
  @Nullable
  public Set<Class<?>> getBeforeDependents() {
    return null;
  }

  @Override
  public boolean affectsGlobalScope() {
    return false;
  }

  @Override
  @NotNull
  public LinkResolver apply(@NotNull LinkResolverBasicContext linkResolverBasicContext) {
    // Every rendering context gets this same instance, so a single base URL and one parameter map
    // serve all links.
    return this;
  }

}
