/*
 * Rewrites the URLs of images and reference definitions so repository files are fetched through an
 * attachment URL built once from the instance base URL, repository id and branch. Absolute URLs
 * with the listed schemes are kept, root-relative paths are joined to that base, and plain
 * relative paths are resolved against the folder of the "path" parameter. Any other URL, such as
 * an anchor, a query or another lowercase scheme, and any other node type are returned untouched.
 */
package nl.meltenor.confluence.plugins.gitplugin.flexmark.extentions;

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

import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomLinkResolver implements LinkResolver, LinkResolverFactory {
    private final String baseUrl;
    private final Map<String, String> parameters;


    CustomLinkResolver(SettingsManager settingsManager, Map<String, String> parameters, int repositoryId, String branch) {
        String instanceUrl = settingsManager.getGlobalSettings().getBaseUrl();
        baseUrl = attachmentUrlBuilder(instanceUrl, repositoryId, branch);
        this.parameters = parameters;
    }


    @NotNull
    @Override
    public ResolvedLink resolveLink(@NotNull Node node, @NotNull LinkResolverBasicContext linkResolverBasicContext, @NotNull ResolvedLink resolvedLink) {
        if (node instanceof Image || node instanceof Reference) {
            String url = resolvedLink.getUrl();
            MutableAttributes attributes = resolvedLink.getNonNullAttributes().toMutable();
            // The width style only reaches the output on the three rewritten branches; an
            // untouched link keeps its original attributes.
            attributes.addValue("style", "max-width: 100%;");

            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://") || url.startsWith("sftp://") || url.startsWith("file:/")) {
                return new ResolvedLink(resolvedLink.getLinkType(), url, attributes, LinkStatus.VALID);
            } else if (url.startsWith("/")) {
                // The leading slash is dropped and the rest is appended straight to baseUrl, so
                // "/img/a.png" becomes baseUrl + "img/a.png".
                return new ResolvedLink(resolvedLink.getLinkType(), baseUrl + url.substring(1), attributes, LinkStatus.VALID);
            } else if (!url.matches("^(?:[a-z]+:|#|\\?).*")) {
                if (url.startsWith("./")) {
                    url = url.substring(2);
                }
                String pathFromRoot = "";
                // With path "docs/readme.md", "./img/a.png" becomes baseUrl + "docs/img/a.png";
                // with "readme.md" the parent is null and it becomes baseUrl + "img/a.png".
                if (Paths.get(parameters.get("path")).getParent() != null) {
                    pathFromRoot = Paths.get(parameters.get("path")).getParent().toString() + "/";
                }
                return new ResolvedLink(resolvedLink.getLinkType(), baseUrl + pathFromRoot + url, attributes, LinkStatus.VALID);
            }
        }
        return resolvedLink;
    }

    public static String attachmentUrlBuilder(String instanceUrl, int repositoryId, String branch) {
        // Delegates to the class of the same name in the extentions package, so both resolvers
        // build identical base URLs.
        return nl.meltenor.confluence.plugins.gitplugin.extentions.CustomLinkResolver.attachmentUrlBuilder(instanceUrl, repositoryId, branch);
    }


    @Nullable
    @Override
    public Set<Class<?>> getAfterDependents() {
        // Null on both dependency methods places no ordering constraint against other link
        // resolvers.
        return null;
    }

    @Nullable
    @Override
    public Set<Class<?>> getBeforeDependents() {
        return null;
    }

    @Override
    public boolean affectsGlobalScope() {
        return false;
    }

    @NotNull
    @Override
    public LinkResolver apply(@NotNull LinkResolverBasicContext linkResolverBasicContext) {
        // Returns the shared instance, so baseUrl and parameters are reused for every link of the
        // document.
        return this;
    }
}
