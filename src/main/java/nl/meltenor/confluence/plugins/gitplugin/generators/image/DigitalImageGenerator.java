/*
 * Passes a stored raster image through unchanged. Because it reports no SVG support, generate
 * always routes to generatePng. That method copies the whole git stream into a new download
 * resource for the current user and returns an img tag that points at the resource path.
 */
package nl.meltenor.confluence.plugins.gitplugin.generators.image;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.importexport.resource.DownloadResourceWriter;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import nl.meltenor.confluence.plugins.gitplugin.generators.ImageGenerator;

import org.apache.commons.io.IOUtils;

public class DigitalImageGenerator extends ImageGenerator {

  public DigitalImageGenerator(WritableDownloadResourceManager resourceManager) {
    super(resourceManager);
  }

  @Override
  public boolean supportsSvg() {
    return false;
  }

  @Override
  public String generateSvg(InputStream gitSource, Map<String, String> parameters, ConversionContext conversionContext) throws IOException {
    // generate never reaches this method, because supportsSvg returns false, and a direct call
    // yields an empty string.
    return "";
  }

  @Override
  public String generatePng(InputStream gitSource, Map<String, String> parameters, ConversionContext conversionContext) throws IOException {
    return renderImage(gitSource);
  }

  private String renderImage(InputStream gitSource) throws IOException {
    DownloadResourceWriter writer = getExportableResourceOutputStream();
    OutputStream outputStream = writer.getStreamForWriting();

    try {
      IOUtils.copy(gitSource, outputStream);
    } finally {
      // The output stream is closed even when the copy throws, while the input stream is left open
      // for the caller.
      if (outputStream != null) outputStream.close();
    }

    // The tag is built from the writer's resource path after the stream is closed.
    return "<img src=\"" + writer.getResourcePath() + "\"/>";
  }
}
