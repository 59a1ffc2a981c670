/*
 * Base for generators that output images, choosing per render between SVG and PNG. generate takes
 * the SVG path only when the subclass supports SVG and shouldRenderSvg approves it, and otherwise
 * calls generatePng. SVG is approved when a known SVG-capable export is detected through a
 * conversion-context property, or when the output type is preview or display. Every other output
 * type gets PNG. Subclasses write PNG bytes through getExportableResourceOutputStream, which hands
 * out download-resource writers for the current user.
 */
package nl.meltenor.confluence.plugins.gitplugin.generators;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.importexport.resource.DownloadResourceWriter;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public abstract class ImageGenerator implements Generator {

  private WritableDownloadResourceManager resourceManager;

  public ImageGenerator(WritableDownloadResourceManager resourceManager) {
    this.resourceManager = resourceManager;
  }

  public String generate(InputStream gitSource, Map<String, String> parameters, ConversionContext conversionContext) throws IOException {
    // Both conditions must hold, so a subclass whose supportsSvg returns false always gets
    // generatePng, even in normal page view.
    if (supportsSvg() && shouldRenderSvg(conversionContext)) {
      return generateSvg(gitSource, parameters, conversionContext);
    }

    return generatePng(gitSource, parameters, conversionContext);
  }

  public abstract boolean supportsSvg();

  public abstract String generateSvg(InputStream gitSource,
                                     Map<String, String> parameters,
                                     ConversionContext conversionContext) throws IOException;

  public abstract String generatePng(InputStream gitSource,
                                     Map<String, String> parameters,
                                     ConversionContext conversionContext) throws IOException;

  public DownloadResourceWriter getExportableResourceOutputStream() {
    String username = AuthenticatedUserThreadLocal.getUsername();
    // The writer is keyed to the user name held for the current thread and uses the png suffix.
    return resourceManager.getResourceWriter(username, "git-for-confluence", "png");
  }

  public boolean shouldRenderSvg(ConversionContext conversionContext) {
    // Always render SVG if we know we're exporting to a format accepting SVG files.
    if (isScrollExportingToFormatWithSvgSupport(conversionContext)) {
      return true;
    }

    // Render PNG when Confluence itself is exporting.
    if (isConfluenceExporting(conversionContext)) {
      return false;
    }

    // Render SVG locally in Confluence.
    return true;
  }

  public boolean isScrollExportingToFormatWithSvgSupport(ConversionContext conversionContext) {
    // Detect which Scroll exporter, if any, is running the export.
    String scrollProductKey = conversionContext.getPropertyAsString("com.k15t.scroll.product.key");
    return isFormatWithSvgSupport(scrollProductKey);
  }

  private boolean isFormatWithSvgSupport(String scrollProductKey) {
    // Only one exact product-key value counts, and a missing property gives null, which compares
    // as false.
    return "com.k15t.scroll.scroll-pdf".equals(scrollProductKey);
  }

  public boolean isConfluenceExporting(ConversionContext conversionContext) {
    // Only preview and display count as not exporting. Any other output type returns true, which
    // leads to PNG unless the SVG-capable export was already detected.
    switch (conversionContext.getOutputType()) {
      case "preview": // simple preview
      case "display": // page view
        return false;
    }
    return true;
  }
}
