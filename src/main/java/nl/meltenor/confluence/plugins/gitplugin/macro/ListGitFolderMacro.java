/*
 * Confluence macro that shows the contents of a folder from a configured Git repository. execute
 * validates the license and resolves the repository from the repository-id parameter, given either
 * as a numeric ID or as a server/repository name pair. It then fills defaults for commit, folder
 * and branch and asks the security service whether the repository may be used. For Word or PDF
 * exports it renders the folder listing on the server with Velocity templates. For normal views it
 * emits an empty placeholder element with data attributes and loads the list-folder web resource
 * context. Most failures come back as rendered message HTML rather than as exceptions.
 */
package nl.meltenor.confluence.plugins.gitplugin.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.Message;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.google.common.base.Preconditions;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryService;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.SecurityService;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.utils.ExtractorUtil;
import nl.meltenor.confluence.plugins.gitplugin.git.providers.RepositoryUrlProvider;
import nl.meltenor.confluence.plugins.gitplugin.license.LicenseChecker;
import nl.meltenor.confluence.plugins.gitplugin.license.exception.InvalidLicenseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ListGitFolderMacro implements Macro{

    private static final Logger LOG = LoggerFactory.getLogger(ListGitFolderMacro.class);

    private final RepositoryService repositoryService;
    private final I18nResolver i18nResolver;
    private final SecurityService securityService;
    private final LicenseChecker licenseChecker;
    private final PageBuilderService pageBuilderService;
    private final SettingsManager settingsManager;
    private final MacroFunctions macroFunctions;

    /**
     * MacroFunctions is built here with its own RepositoryUrlProvider rather than being injected.
     */
    @Autowired
    ListGitFolderMacro(RepositoryService repositoryService, @ComponentImport I18nResolver i18nResolver,
                       SecurityService securityService, LicenseChecker licenseChecker, @ComponentImport PageBuilderService pageBuilderService, @ComponentImport SettingsManager settingsManager) {
        this.repositoryService = Preconditions.checkNotNull(repositoryService);
        this.i18nResolver = Preconditions.checkNotNull(i18nResolver);
        this.securityService = Preconditions.checkNotNull(securityService);
        this.licenseChecker = Preconditions.checkNotNull(licenseChecker);
        this.pageBuilderService = pageBuilderService;
        this.settingsManager = settingsManager;
        this.macroFunctions = new MacroFunctions(new RepositoryUrlProvider());
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        try {

            // The license check comes first, so an unlicensed instance shows only the license
            // error, localized from the exception's key, before any repository lookup.
            licenseChecker.validateLicense();

        } catch (InvalidLicenseException e) {
            return createHtmlErrorMessage(i18nResolver.getText(e.getMessage()));
        }
        String macroRepositoryId = parameters.get("repository-id");
        Optional<Repository> optional = repositoryForMacroRepositoryId(macroRepositoryId);
        // Mutates the caller's parameter map so that absent keys become empty strings;
        // filterOutEmptyString then turns those empty strings into null, so a missing parameter
        // and a blank one both mean not set.
        fillNonDeclaredVariables(parameters, Arrays.asList("commit-id", "folder", "branch"));
        String commit = filterOutEmptyString(parameters.get("commit-id"));
        String path = filterOutEmptyString(parameters.get("folder"));
        String branch = filterOutEmptyString(parameters.get("branch"));
        // An unset folder means the repository root; for example, an empty folder parameter
        // becomes null and then "/".
        path = path == null ? "/" : path;
        // Not-found is reported before the permission check, and the message names the raw
        // repository-id value.
        if (!optional.isPresent()) {
            return createHtmlMessage(
                    i18nResolver.getText("gitplugin.macro.notfound"),
                    i18nResolver.getText("gitplugin.macro.viewfile.repositorynotfound", macroRepositoryId)
            );
        }
        Repository repository = optional.get();
        if (!securityService.canUse(repository)) {
            return createHtmlErrorMessage(
                    i18nResolver.getText("gitplugin.macro.viewfile.notallowed")
            );
        }
        try {

            // REST base URL for the client-side listing, built from Confluence's configured base
            // URL.
            String baseUrl = settingsManager.getGlobalSettings().getBaseUrl() + "/rest/git-plugin/1.0/repositories/";
            String exportFormat = macroFunctions.checkForExportingEntity(context);
            // checkForExportingEntity returns "word", "pdf" or "false", so any other result takes
            // the interactive branch.
            if (exportFormat.equals("word") || exportFormat.equals("pdf") ) {
                Map<String, Object> information = new HashMap<>();
                // Root folders are titled by repository name alone, while a folder such as docs
                // gives the title "<name>/docs".
                if (path.equals("/")){
                    information.put("title", repository.getName());
                } else {
                    information.put("title", repository.getName() + "/" + path);

                }
                information.put("repository", repository);
                information.put("sourceUri", macroFunctions.resolveSourceUri(repository, branch, path, "folder"));
                // Only the export branch reads the directory on the server; the interactive branch
                // passes the same repository, branch, commit and path to the page instead.
                information.put("content", repositoryService.getRepositoryDirectory(repository, branch, commit, path));
                if (exportFormat.equals("word")){
                    return VelocityUtils.getRenderedTemplate("/views/macro/exportFolderMacroWord.vm", information);
                }
                return VelocityUtils.getRenderedTemplate("/views/macro/exportFolderMacroPDF.vm", information);
            } else {
                pageBuilderService.assembler().resources().requireContext("nl.meltenor.confluence.plugins.gitplugin.list-folder");
                // Every attribute value goes through attributeValue. An unset branch or commit is
                // written as the text null, because String.valueOf turns null into "null".
                return "<div class=container data-repo=" + attributeValue(macroRepositoryId) + " data-branch=" + attributeValue(branch) + " data-commit=" + attributeValue(commit) + " data-baseurl=" + attributeValue(baseUrl) + " data-path=" + attributeValue(path) + "> </div>";
            }
        } catch (UndeclaredThrowableException u){
            Message errorMessage = ExtractorUtil.getI18nMessageFromException(u);
            return createHtmlMessage(
                    i18nResolver.getText("gitplugin.macro.notreadable"),
                    i18nResolver.getText(errorMessage.getKey(), errorMessage.getArguments())
            );
        } catch (Throwable t) {
            LOG.warn("The Git Add-on threw an unexpected exception...", t);
            return createHtmlErrorMessage(
                    i18nResolver.getText("gitplugin.macro.unexpectederror")
            );
        }
    }

    // Quotes and HTML-encodes a value so it can be used as an attribute value
    private String attributeValue(String value) {
        return "\"" + HtmlUtil.htmlEncode(String.valueOf(value)) + "\"";
    }

    /**
     * Returns the same map it was given after adding the missing keys, so that map must be
     * modifiable.
     */
    private Map<String, String> fillNonDeclaredVariables(Map<String, String> parameters, List<String> variables) {
        for (String variable : variables) {
            if (!parameters.containsKey(variable)) {
                parameters.put(variable, "");
            }
        }
        return parameters;
    }

    /**
     * Expects a non-null value, which fillNonDeclaredVariables ensures for keys that were absent.
     */
    private String filterOutEmptyString(String variable) {
        if (variable.equals("")) {
            return null;
        }
        return variable;
    }



    /**
     * Accepts two forms. An all-digit value such as "42" is looked up by ID. A value that splits
     * on / into exactly two parts, such as "main/tools", picks the first repository named tools on
     * a server named main. Anything else, such as "a/b/c" or "tools", yields empty. Digit strings
     * too large for an int make parseInt throw NumberFormatException, which propagates out of
     * execute.
     */
    private Optional<Repository> repositoryForMacroRepositoryId(String macroRepositoryId) {
        if (macroRepositoryId.matches("^\\d+$")) {
            int repositoryId = Integer.parseInt(macroRepositoryId);
            return repositoryService.get(repositoryId);
        } else if (macroRepositoryId.split("/").length == 2) {
            String[] components = macroRepositoryId.split("/");
            String serverName = components[0];
            String repositoryName = components[1];

            return repositoryService.findByName(repositoryName)
                    .stream()
                    .filter(repository -> repository.getServer().getName().equals(serverName))
                    .findFirst();
        }

        return Optional.empty();
    }

    /**
     * Renders the error template with a body only, unlike createHtmlMessage, which also passes a
     * title.
     */
    private String createHtmlErrorMessage(String body) {
        Map<String, Object> context = new HashMap<>();
        context.put("body", body);

        return VelocityUtils.getRenderedTemplate("/views/macro/error.vm", context);
    }

    private String createHtmlMessage(String title, String body) {
        Map<String, Object> context = new HashMap<>();
        context.put("title", title);
        context.put("body", body);

        return VelocityUtils.getRenderedTemplate("/views/macro/message.vm", context);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
