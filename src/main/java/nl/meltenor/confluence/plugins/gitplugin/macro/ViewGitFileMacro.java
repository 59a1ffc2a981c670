/*
 * Renders a macro that reads one file from a configured git repository and turns it into page
 * HTML, choosing the rendering by file type. execute checks the license, resolves the repository
 * and the user's permission, opens the file stream and validates the line-range parameters, then
 * hands off to renderBasedOnFileExtension. That method sends PlantUML, images, Markdown, Mermaid
 * and other text to separate renderers. Each result may be wrapped in a panel, or in a Word or PDF
 * export template, built from Velocity. Failures become rendered message or error HTML rather than
 * exceptions.
 */
package nl.meltenor.confluence.plugins.gitplugin.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.Message;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.vladsch.flexmark.ext.anchorlink.AnchorLinkExtension;
import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.emoji.EmojiExtension;
import com.vladsch.flexmark.ext.emoji.EmojiImageType;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.ext.toc.TocExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;
import com.vladsch.flexmark.util.misc.Extension;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryService;
import nl.meltenor.confluence.plugins.gitplugin.configuration.service.SecurityService;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.exceptions.utils.ExtractorUtil;
import nl.meltenor.confluence.plugins.gitplugin.extentions.CustomResolver;
import nl.meltenor.confluence.plugins.gitplugin.generators.image.DigitalImageGenerator;
import nl.meltenor.confluence.plugins.gitplugin.generators.image.VectorImageGenerator;
import nl.meltenor.confluence.plugins.gitplugin.generators.plantuml.PlantUMLGenerator;
import nl.meltenor.confluence.plugins.gitplugin.git.providers.RepositoryUrlProvider;
import nl.meltenor.confluence.plugins.gitplugin.license.LicenseChecker;
import nl.meltenor.confluence.plugins.gitplugin.license.exception.InvalidLicenseException;
import nl.meltenor.confluence.plugins.gitplugin.validation.ViewGitFileValidator;

import org.apache.commons.io.FilenameUtils;
import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Confluence Macro that can be used to fetch a file from a git repository and display it in the Confluence view.
 * You will be able to specify the branch to lookup the file for.
 * Whenever the file has an image mimetype, it will be displayed as an image.
 * The path and branch combination is used to access the repository.
 */
public class ViewGitFileMacro implements Macro {

    private static final Logger LOG = LoggerFactory.getLogger(ViewGitFileMacro.class);
    /**
     * Static, so every instance shares the service assigned by the most recently constructed
     * macro, and the static panel code reads it from there.
     */
    private static RepositoryService repositoryService;
    private final I18nResolver i18nResolver;
    private final SecurityService securityService;
    private final LicenseChecker licenseChecker;
    private final NewCodeMacroFacade newCodeMacroFacade;
    private final ViewGitFileValidator viewGitFileValidator;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final PageBuilderService pageBuilderService;
    private final SettingsManager settingsManager;
    private final XhtmlContent xhtmlContent;
    /**
     * Static and replaced on each construction; detectMimeType depends on at least one instance
     * having been built first.
     */
    private static Tika tika;
    /**
     * Passed to each image and PlantUML generator so they can publish the rendered output as
     * downloadable resources.
     */
    private WritableDownloadResourceManager exportDownloadResourceManager;
    private final MacroFunctions macroFunctions;
    private final ViewMacroHelper viewMacroHelper;

    /**
     * Null checks fail fast on construction for the core collaborators, while the page builder,
     * settings, export manager, XHTML content and helper are stored as given.
     */
    ViewGitFileMacro(
            RepositoryService repositoryService,
            @ComponentImport I18nResolver i18nResolver,
            SecurityService securityService,
            LicenseChecker licenseChecker,
            NewCodeMacroFacade newCodeMacroFacade,
            ViewGitFileValidator viewGitFileValidator,
            @ComponentImport SoyTemplateRenderer soyTemplateRenderer,
            @ComponentImport PageBuilderService pageBuilderService,
            @ComponentImport SettingsManager settingsManager,
            @ComponentImport WritableDownloadResourceManager exportDownloadResourceManager,
            @ComponentImport XhtmlContent xhtmlContent,
            RepositoryUrlProvider repositoryUrlProvider,
            ViewMacroHelper viewMacroHelper) {
        this.newCodeMacroFacade = checkNotNull(newCodeMacroFacade);
        ViewGitFileMacro.repositoryService = checkNotNull(repositoryService);
        this.i18nResolver = checkNotNull(i18nResolver);
        this.securityService = checkNotNull(securityService);
        this.licenseChecker = checkNotNull(licenseChecker);
        this.viewGitFileValidator = checkNotNull(viewGitFileValidator);
        this.soyTemplateRenderer = checkNotNull(soyTemplateRenderer);
        this.pageBuilderService = pageBuilderService;
        this.settingsManager = settingsManager;
        this.xhtmlContent = xhtmlContent;
        this.exportDownloadResourceManager = exportDownloadResourceManager;
        this.macroFunctions = new MacroFunctions(repositoryUrlProvider);
        this.viewMacroHelper = viewMacroHelper;
        tika = new Tika();
    }

    /**
     * The steps run in a fixed order: license, repository lookup, permission, stream, validation,
     * render. A failure at any step returns rendered HTML for that step and skips the rest, so an
     * unknown repository never reaches the permission check.
     */
    public String execute(Map<String, String> parameters, String body, ConversionContext context) {
        try {
            licenseChecker.validateLicense();
        } catch (final InvalidLicenseException e) {
            return createHtmlErrorMessage(i18nResolver.getText(e.getMessage()));
        }

        String macroRepositoryId = parameters.get("repository-id");
        Optional<Repository> optional = viewMacroHelper.repositoryForMacroRepositoryId(macroRepositoryId);

        String branch = parameters.get("branch");
        String commitId = parameters.get("commit-id");
        String path = parameters.get("path");
        // parseBoolean yields false for a missing parameter and true only for "true" in any letter
        // case.
        Boolean renderPUML = Boolean.parseBoolean(parameters.get("renderpuml"));

        if (!optional.isPresent()) {
            return createHtmlMessage(i18nResolver.getText("gitplugin.macro.notfound"),
                    i18nResolver.getText("gitplugin.macro.viewfile.repositorynotfound", macroRepositoryId));
        }

        Repository repository = optional.get();
        if (!securityService.canUse(repository)) {
            return createHtmlErrorMessage(i18nResolver.getText("gitplugin.macro.viewfile.notallowed"));
        }

        // The stream is closed as soon as rendering returns, so every renderer must consume it
        // fully within its own call.
        try (final InputStream gitSource = repositoryService.getInputStream(repository, branch, commitId, path)) {

            // Missing line bounds are written back into the caller's map as empty strings, so the
            // validator and the later line selection always find both keys present.
            parameters.put("firstline", parameters.getOrDefault("firstline", ""));
            parameters.put("lastline", parameters.getOrDefault("lastline", ""));

            Set<String> errorMessages = viewGitFileValidator.validateFields(parameters);

            // Validation happens after the file is opened, so a file that cannot be read is
            // reported ahead of bad line-range input.
            if(!errorMessages.isEmpty()) {
                return createStringSelectionError(errorMessages);
            }

            return renderBasedOnFileExtension(gitSource, parameters, context, branch, path, renderPUML, repository, macroFunctions.checkForExportingEntity(context));

        } catch (UndeclaredThrowableException u) {
            final Message errorMessage = ExtractorUtil.getI18nMessageFromException(u);

            return createHtmlMessage(i18nResolver.getText("gitplugin.macro.notreadable"),
                    i18nResolver.getText(errorMessage.getKey(), errorMessage.getArguments()));
        } catch (Throwable t) {
            LOG.error("The Git Add-on threw an unexpected exception...", t);

            return createHtmlErrorMessage(i18nResolver.getText("gitplugin.macro.unexpectederror"));
        }
    }

    /**
     * Tika's name-based detection looks only at the path's file name, not the stream content. For
     * example, "img/logo.svg" gives "image/svg+xml".
     */
    public static String detectMimeType(String path) {
        return tika.detect(path).toLowerCase();
    }

    /**
     * Returns the text after the last dot of the file name, for example "md" for "docs/README.md".
     * The caller's switch is case-sensitive, so "README.MD" falls through to the default renderer.
     */
    private String getPathExtension(String path) {
        return FilenameUtils.getExtension(path);
    }

    private String renderBasedOnFileExtension(InputStream gitSource, Map<String, String> parameters, ConversionContext context, String branch, String path, boolean renderPUML, Repository repository, final String exporting) throws XhtmlException, XMLStreamException, IOException {

        // The PlantUML flag takes precedence over detection, so a file with any extension is
        // treated as a diagram when it is set.
        if (renderPUML) {
            final String renderedPUMLImage = new PlantUMLGenerator(exportDownloadResourceManager, soyTemplateRenderer).generate(gitSource, parameters, context);
            return renderWithOptionalRenderPanel(path, parameters, repository, renderedPUMLImage, branch, parameters.get("commit-id"), exporting);
        }

        String mimeType = detectMimeType(path);
        // Any MIME type containing "image" is treated as an image. SVG goes to the vector
        // generator and types such as "image/png" go to the raster generator.
        if (mimeType.contains("image")) {
            String renderedImage = "";
            if (mimeType.equals("image/svg+xml")) {
                renderedImage = new VectorImageGenerator(exportDownloadResourceManager).generate(gitSource, parameters, context);
            } else {
                renderedImage = new DigitalImageGenerator(exportDownloadResourceManager).generate(gitSource, parameters, context);
            }
            return renderWithOptionalRenderPanel(path, parameters, repository, renderedImage, branch, parameters.get("commit-id"), exporting);
        }

        // Only text files reach this point, so line selection is applied to non-image content
        // alone.
        String content = ViewMacroHelper.getStringSelection(parameters, gitSource);

        switch (getPathExtension(path)) {
            case "md":
                // Loads the page resources for this file view before the Markdown HTML is
                // returned.
                pageBuilderService.assembler().resources().requireContext("nl.meltenor.confluence.plugins.git-plugin.view-git-file");
                // The trailing script calls hljs once the page has loaded, so highlighting works
                // only if the page defines that object.
                String markdownContent = markdownToHtml(content, repository.getID(), branch, parameters, context) + "<script>hljs.initHighlightingOnLoad();</script>";
                return renderWithOptionalRenderPanel(path, parameters, repository, markdownContent, branch, parameters.get("commit-id"), exporting);
            case "mermaid":
            case "mmd":
                pageBuilderService.assembler().resources().requireContext("nl.meltenor.confluence.plugins.gitplugin.mermaid");
                // The diagram source is HTML-encoded so markup inside it stays text inside the pre
                // element that carries the mermaid class.
                String mermaidContent = "<pre class=\"mermaid\">" + HtmlUtil.htmlEncode(content) + "</pre>";
                return renderWithOptionalRenderPanel(path, parameters, repository, mermaidContent, branch, parameters.get("commit-id"), exporting);
            default:
                return renderDefault(content, parameters, context, path, repository, branch, exporting);
        }
    }

    /**
     * Wraps the content in a git-plugin-content div before putting it in the panel. Without the
     * panel flag the content is returned untouched.
     */
    private String renderWithOptionalRenderPanel(String path, Map<String, String> parameters, Repository repository, String renderedContent, String branch, String commitId, String exporting) {
        Boolean renderPanel = Boolean.parseBoolean(parameters.get("renderpanel"));
        if (renderPanel) {
            return wrapContentInPanel(repository, parameters, branch, commitId, path, "<div class=\"git-plugin-content\">" + renderedContent + "</div> ", exporting);
        }
        return renderedContent;
    }

    /**
     * Other text goes through the code-macro facade. Unlike renderWithOptionalRenderPanel, the
     * result is not put in the extra content div before panelling.
     */
    private String renderDefault(String content, Map<String, String> parameters, ConversionContext context, String path, Repository repository, String branch, String exporting) throws XhtmlException, XMLStreamException {
        String renderedContent = newCodeMacroFacade.render(parameters, content, context);

        Boolean renderPanel = Boolean.parseBoolean(parameters.get("renderpanel"));
        if (renderPanel) {
            return wrapContentInPanel(repository, parameters, branch, parameters.get("commit-id"), path, renderedContent, exporting);
        }
        return renderedContent;
    }

    private String wrapContentInPanel(Repository repository, Map<String, String> parameters, String branch, String commitId, String path, String content, String exporting) {

        // The source link is resolved for the "file" view of the path on the given branch.
        String sourceUri = macroFunctions.resolveSourceUri(repository, branch, path, "file");

        Map<String, Object> context = new HashMap<>();
        context.put("parameters", parameters);
        context.put("repository", repository);
        context.put("exporting", exporting);

        context.put("filename", buildFilename(path));
        context.put("fullPath", path);
        // Fetches commit details from the repository on every panel render, keyed by branch, path
        // and commit id.
        context.put("commitInformation", repositoryService.getCommitInformation(repository, branch, path, commitId));
        context.put("contentAsHtml", content);

        // The source URI is added only when non-empty, so templates can test whether the key is
        // present rather than compare strings.
        if (!sourceUri.isEmpty()) {
            context.put("sourceUri", sourceUri);
        }
        // Only the exact values "word" and "pdf" pick an export template. Any other value renders
        // the normal view panel.
        if (exporting.equals("word")) {
            return VelocityUtils.getRenderedTemplate("/views/macro/exportFileMacroWord.vm", context);
        } else if (exporting.equals("pdf")){
            return VelocityUtils.getRenderedTemplate("/views/macro/exportFileMacroPDF.vm", context);
        }
        return VelocityUtils.getRenderedTemplate("/views/macro/panel.vm", context);
    }

    /**
     * Renders a body-only error box. It is used for license, permission and unexpected failures.
     */
    private String createHtmlErrorMessage(String body) {
        final Map<String, Object> context = new HashMap<>();
        context.put("body", body);
        return VelocityUtils.getRenderedTemplate("/views/macro/error.vm", context);
    }

    /**
     * Renders a message with a title, used where a cause can be named, such as an unknown
     * repository id or an unreadable file.
     */
    private String createHtmlMessage(String title, String body) {
        final Map<String, Object> context = new HashMap<>();
        context.put("title", title);
        context.put("body", body);
        return VelocityUtils.getRenderedTemplate("/views/macro/message.vm", context);
    }

    /**
     * Filtered sections are removed before parsing, so their Markdown never reaches the renderer.
     * The custom resolver receives the repository id, branch, parameters and context, which lets
     * it resolve links within the same repository.
     */
    private String markdownToHtml(String markdown, int repositoryId, String branch, Map<String, String> parameters, ConversionContext context) {
        markdown = stripSectionFromMarkdown(markdown);

        MutableDataSet options = new MutableDataSet();

        options.set(
                Parser.EXTENSIONS, Arrays.asList(new Extension[]{TocExtension.create(),
                        TablesExtension.create(),
                        AutolinkExtension.create(),
                        AnchorLinkExtension.create(),
                        StrikethroughExtension.create(),
                        EmojiExtension.create(),
                        CustomResolver.create(xhtmlContent, settingsManager, parameters, context, repositoryId, branch)
                }))
                .set(EmojiExtension.USE_IMAGE_TYPE, EmojiImageType.UNICODE_ONLY)
                .set(TablesExtension.CLASS_NAME, "aui")
                // HTML written in the file shows as text; only Markdown becomes markup.
                .set(HtmlRenderer.ESCAPE_HTML, true)
                .set(HtmlRenderer.GENERATE_HEADER_ID, true);

        // Parser and renderer are built from the same options so the extensions apply to both
        // parsing and HTML output.
        final Parser parser = Parser.builder(options).build();
        final Node document = parser.parse(markdown);
        final HtmlRenderer renderer = HtmlRenderer.builder(options).build();
        return renderer.render(document);
    }

    /**
     * Removes every block from a start marker through its matching end marker, markers included.
     * The lazy match keeps the text between two marked blocks. For example, "a<!--
     * #GFCFilterMarkerStart# -->x<!-- #GFCFilterMarkerEnd# -->b" becomes "ab". A marker pair with
     * nothing between them does not match and stays.
     */
    private String stripSectionFromMarkdown(String markdown) {
        String text = markdown;
        String patternString = "(<!-- #GFCFilterMarkerStart# -->)((?s)(.+?))(<!-- #GFCFilterMarkerEnd# -->)";

        Pattern pattern = Pattern.compile(patternString, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        // find only decides whether a replacement is needed. Text without markers is returned as
        // the same string.
        if (matcher.find()) {
            text = text.replaceAll(pattern.toString(), "");
        }
        return text;
    }

    /**
     * Shows all validation messages together under one localized title, using the plugin's soy
     * template rather than Velocity.
     */
    private String createStringSelectionError(Set<String> errorMessages) {
        Map<String, Object> data = new HashMap<>();
        data.put("errorMessages", errorMessages);
        data.put("title", i18nResolver.getText("gitplugin.validation.constraints.title"));

        return soyTemplateRenderer.render(
                "nl.meltenor.confluence.plugins.git-plugin:soy-templates",
                "Confluence.Templates.ConfigureGitPlugin.viewGitFileErrorMessage",
                data);
    }

    /**
     * The macro takes no body, which is why execute ignores its body argument.
     */
    public Macro.BodyType getBodyType() {
        return BodyType.NONE;
    }

    public Macro.OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    /**
     * Keeps the last path segment, so "docs/guide/intro.md" yields "intro.md". A path without a
     * slash is returned whole, and for "a/b/" split drops the trailing empty piece, giving "b".
     */
    private String buildFilename(String path) {
        String[] resultTextSplit = path.split("/", 0);
        return resultTextSplit[resultTextSplit.length - 1];
    }
}
