/*
 * Indexes view-git-file macros on Confluence pages, but only those whose path ends in the md
 * extension. Both extractText and extractFields parse the page body on their own, keep the same
 * macros, resolve each macro's repository through ViewMacroHelper and fetch the file through the
 * repository manager. extractText appends the selected file text to one buffer. extractFields adds
 * one repository-plus-path field per macro. A failure on one macro is logged and only that macro
 * is dropped. Input that is not a Page gives an empty buffer or list.
 */
package nl.meltenor.confluence.plugins.gitplugin.extractor;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.plugins.index.api.StringFieldDescriptor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import nl.meltenor.confluence.plugins.gitplugin.core.Repository;
import nl.meltenor.confluence.plugins.gitplugin.git.FileDetails;
import nl.meltenor.confluence.plugins.gitplugin.git.manager.VCSRepositoryManager;
import nl.meltenor.confluence.plugins.gitplugin.macro.ViewMacroHelper;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts data from the view-git-file macro in a page to be indexed. The contents of the file will be indexed, and an
 * extra field with the repository and path of the file.
 */
public class ViewGitFileExtractor implements Extractor2 {

    private static final Logger LOG = LoggerFactory.getLogger(ViewGitFileExtractor.class);

    private final VCSRepositoryManager repositoryManager;

    private final XhtmlContent xhtmlContent;

    private final ViewMacroHelper viewMacroHelper;

    ViewGitFileExtractor(VCSRepositoryManager repositoryManager, @ComponentImport XhtmlContent xhtmlContent,
            ViewMacroHelper viewMacroHelper) {
        this.repositoryManager = repositoryManager;
        this.xhtmlContent = xhtmlContent;
        this.viewMacroHelper = viewMacroHelper;
    }

    /**
     * The extension check is case-sensitive: "docs/guide.md" gives "md" and is indexed, while
     * "README.MD" gives "MD" and "notes.txt" gives "txt", so neither is.
     */
    private boolean shouldIndex(MacroDefinition macroDefinition) {
        return FilenameUtils.getExtension(macroDefinition.getParameter("path")).equals("md");
    }

    @Override
    public StringBuilder extractText(final Object searchable) {
        StringBuilder builder = new StringBuilder();
        if (searchable instanceof Page) {
            final Page page = (Page) searchable;
            try {
                // Parses the stored page body and calls the lambda once for each macro definition
                // found, with no conversion context passed. Only view-git-file macros that pass
                // shouldIndex go further.
                this.xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), null, macroDefinition -> {
                    if (macroDefinition.getName().equals("view-git-file") && shouldIndex(macroDefinition)) {
                        String branch = macroDefinition.getParameter("branch");
                        String commitId = macroDefinition.getParameter("commit-id");
                        String path = macroDefinition.getParameter("path");
                        LOG.debug("Found view-git-file macro on page={} branch={} commitId={} path={}", page, branch,
                                commitId, path);
                        // An empty Optional from the repository-id lookup skips the macro with no
                        // log entry beyond the debug line above.
                        Optional<Repository> optionalRepository =
                                viewMacroHelper.repositoryForMacroRepositoryId(macroDefinition.getParameter("repository-id"));
                        //If macro uses this repository append file contents for indexing
                        optionalRepository.ifPresent(repository -> {
                            Map<String, String> parameters = macroDefinition.getParameters();
                            try {
                                FileDetails fileDetails =
                                        repositoryManager.getFileDetails(repository, branch, commitId, path);
                                LOG.debug("Retrieving text for indexing for file {} on page {}", fileDetails, page);
                                // Text from successive macros is appended back to back with no
                                // separator, in the order the macros appear in the body.
                                builder.append(ViewMacroHelper.getStringSelection(parameters,
                                        fileDetails.getFileContents()));
                            } catch (IOException e) {
                                // A failed file fetch drops only this macro, and the rest of the
                                // page's macros are still processed.
                                LOG.error("Retrieving text for indexing the view-git-file macro output failed"
                                                + " macroDefinition={}",
                                        macroDefinition, e);
                            }
                        });
                    }
                });
            } catch (XhtmlException e) {
                // A parse failure ends the walk over the body, and the builder is still returned
                // with whatever was appended before it.
                LOG.error("Retrieving the text for indexing the view-git-file macro output failed: ", e);
            }
        }
        return builder;
    }

    @Override
    public Collection<FieldDescriptor> extractFields(Object searchable) {
        ImmutableList.Builder<FieldDescriptor> builder = ImmutableList.builder();
        if (searchable instanceof Page) {
            final Page page = (Page) searchable;
            try {
                // Uses the same body walk and filter as extractText, so the text and the fields
                // cover the same macros.
                this.xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), null, macroDefinition -> {
                    if (macroDefinition.getName().equals("view-git-file") && shouldIndex(macroDefinition)) {
                        String branch = macroDefinition.getParameter("branch");
                        String commitId = macroDefinition.getParameter("commit-id");
                        String path = macroDefinition.getParameter("path");
                        LOG.debug("Found view-git-file macro on page={} branch={} commitId={} path={}", page, branch,
                                commitId, path);
                        Optional<Repository> optionalRepository =
                                viewMacroHelper.repositoryForMacroRepositoryId(macroDefinition.getParameter("repository-id"));
                        optionalRepository.ifPresent(repository -> {
                            // The file is fetched although only the debug line reads it, so the
                            // field is added only when the fetch finishes without IOException.
                            try {
                                FileDetails fileDetails =
                                        repositoryManager.getFileDetails(repository, branch, commitId, path);
                                LOG.debug("Extracting fields for indexing file {} on page {}", fileDetails, page);
                                // The value is built from the repository and the raw path
                                // parameter. Store.NO keeps it searchable but not stored, so it
                                // cannot be read back from the index. Two macros with the same
                                // repository and path add two identical fields.
                                builder.add(new StringFieldDescriptor(Utils.GFC_REPOSITORY_AND_PATH,
                                        Utils.createRepositoryPlusPathValue(repository,
                                                macroDefinition.getParameter("path")), FieldDescriptor.Store.NO));
                            } catch (IOException e) {
                                LOG.error("Extracting fields for indexing the view-git-file macro output failed"
                                                + " macroDefinition={}",
                                        macroDefinition, e);
                            }
                        });
                    }
                });
            } catch (XhtmlException e) {
                LOG.error("Extracting fields for indexing the view-git-file macro output failed: ", e);
            }
        }
        // The list is immutable, and it is empty for input that is not a Page or when no macro
        // qualifies.
        return builder.build();
    }
}
