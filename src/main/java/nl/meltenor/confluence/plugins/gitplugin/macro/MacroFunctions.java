/*
 * Helpers shared by the Git macros. checkForExportingEntity detects whether the current render is
 * a Word or PDF export and answers with a string rather than a boolean. resolveSourceUri builds a
 * link to the repository's web page for a file or folder, derived from RepositoryUrlProvider's
 * clone URL.
 */
package nl.meltenor.confluence.plugins.gitplugin.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.git.providers.RepositoryUrlProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Shared functions between different macro's for git.
public class MacroFunctions {

    private static final Logger LOG = LoggerFactory.getLogger(ViewGitFileMacro.class);
    private final RepositoryUrlProvider repositoryUrlProvider;

    public MacroFunctions(RepositoryUrlProvider repositoryUrlProvider) {
        this.repositoryUrlProvider = repositoryUrlProvider;
    }

    /**
     * An export-product property on the context takes precedence: its two known values map to
     * "word" and "pdf", and any other value gives "false" without consulting the output type.
     * Without that property the context's output type decides, and a null context also gives
     * "false".
     */
    public String checkForExportingEntity(ConversionContext context) {
        if (context == null || context.hasProperty("com.k15t.scroll.product.key")) {
            if(context != null) {
                if (context.getProperty("com.k15t.scroll.product.key").equals("com.k15t.scroll.scroll-office")) {
                    LOG.debug("Git for Confluence is exporting to com.k15t.scroll.scroll-office");
                    return "word";
                } else if (context.getProperty("com.k15t.scroll.product.key").equals("com.k15t.scroll.scroll-pdf")) {
                    LOG.debug("Git for Confluence is exporting to com.k15t.scroll.scroll-pdf");
                    return "pdf";
                }
            }
        } else if (context.getOutputType().equals("word")) {
            LOG.debug("Git for Confluence is exporting to word");
            return "word";
        } else if (context.getOutputType().equals("pdf")) {
            LOG.debug("Git for Confluence is exporting to pdf");
            return "pdf";
        }
        return "false";
    }

    public String resolveSourceUri(Repository repository, String branch, String path, String urlType) {
        // Only the ".git" suffix is dropped.
        String sourceUri = repositoryUrlProvider.getUrl(repository).replaceAll("\\.git$", "");
        // Ref prefixes are removed wherever they occur and a slash is appended. For example, a
        // folder link for branch refs/heads/main and path docs on a github URL becomes
        // <url>/tree/main/docs.
        branch = branch.replace("refs/tags/", "")
                .replace("refs/heads/", "")
                .replace("refs/remotes/origin/", "") + "/";
        // File URLs skip the branch and the host-specific segment and just append the path.
        if (sourceUri.startsWith("file:/")) {
            return sourceUri + "/" + path;
        }
        // Hosts are recognized by substring, checked in the order github, bitbucket, gitlab; an
        // unrecognized host gets no segment, so the branch follows the URL directly.
        if (urlType.equals("file")) {
            if (sourceUri.contains("github")) {
                sourceUri = sourceUri + "/blob/";
            } else if (sourceUri.contains("bitbucket")) {
                sourceUri = sourceUri + "/src/";
            } else if (sourceUri.contains("gitlab")) {
                sourceUri = sourceUri + "/-/blob/";
            }
        } else if (urlType.equals("folder")) {
            if (sourceUri.contains("github")) {
                sourceUri = sourceUri + "/tree/";
            } else if (sourceUri.contains("bitbucket")) {
                sourceUri = sourceUri + "/src/";
            } else if (sourceUri.contains("gitlab")) {
                sourceUri = sourceUri + "/-/tree/";
            }
        }

        return sourceUri + branch + path;
    }
}
