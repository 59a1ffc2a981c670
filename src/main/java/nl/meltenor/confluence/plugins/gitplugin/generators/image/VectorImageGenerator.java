/*
 * Displays SVG files from git. In page view, in preview, or in the SVG-capable export, the raw
 * bytes are embedded inline as a base64 data URI inside an img tag. In any other export they are
 * copied into a download resource for the current user and referenced by its path. The choice
 * between the two comes from ImageGenerator.generate.
 */
package nl.meltenor.confluence.plugins.gitplugin.generators.image;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.importexport.resource.DownloadResourceWriter;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Map;

import nl.meltenor.confluence.plugins.gitplugin.generators.ImageGenerator;

import org.apache.commons.io.IOUtils;

public class VectorImageGenerator extends ImageGenerator {

  public VectorImageGenerator(WritableDownloadResourceManager resourceManager) {
    super(resourceManager);
  }

  @Override
  public boolean supportsSvg() {
    return true;
  }

  @Override
  public String generateSvg(InputStream gitSource, Map<String, String> parameters, ConversionContext conversionContext) throws IOException {
    return renderSvg(gitSource);
  }

  @Override
  public String generatePng(InputStream gitSource, Map<String, String> parameters, ConversionContext conversionContext) throws IOException {
    return renderImage(gitSource);
  }

  private String renderSvg(InputStream gitSource) throws IOException {
    // As an image source the file shows as it is, but its scripts do not run in the page.
    return "<img src=\"data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(IOUtils.toByteArray(gitSource)) + "\"/>";
  }

  private String renderImage(InputStream gitSource) throws IOException {
    DownloadResourceWriter writer = getExportableResourceOutputStream();
    OutputStream outputStream = writer.getStreamForWriting();

    try {
      // The bytes are copied as they are with no conversion, and the output stream is closed even
      // if the copy throws.
      IOUtils.copy(gitSource, outputStream);
    } finally {
      if (outputStream != null) outputStream.close();
    }

    return "<img src=\"" + writer.getResourcePath() + "\"/>";
  }
}
