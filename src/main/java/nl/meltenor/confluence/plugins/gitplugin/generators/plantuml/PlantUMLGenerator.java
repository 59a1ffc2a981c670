/*
 * Renders PlantUML source from git into diagram images. Both paths read the stream as UTF-8 text,
 * split it into PlantUML blocks, and export every image of every block in order. The SVG path
 * keeps each image's SVG markup as a string, and the PNG path writes each image to its own
 * download resource and keeps its path. The resulting list is passed as "images" to a Soy
 * template, one template for each format, and the template's output is returned.
 * ImageGenerator.generate decides which path runs.
 */
package nl.meltenor.confluence.plugins.gitplugin.generators.plantuml;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.importexport.resource.DownloadResourceWriter;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.plantuml.BlockUml;
import net.sourceforge.plantuml.FileFormat;
import net.sourceforge.plantuml.FileFormatOption;
import net.sourceforge.plantuml.SourceStringReader;

import nl.meltenor.confluence.plugins.gitplugin.generators.ImageGenerator;

import org.apache.commons.io.IOUtils;

public class PlantUMLGenerator extends ImageGenerator {

  /**
   * Package-private renderer, set once by the constructor and used by both output paths.
   */
  SoyTemplateRenderer templateRenderer;

  public PlantUMLGenerator(WritableDownloadResourceManager resourceManager, SoyTemplateRenderer templateRenderer) {
    super(resourceManager);
    this.templateRenderer = templateRenderer;
  }

  @Override
  public boolean supportsSvg() {
    return true;
  }

  @Override
  public String generateSvg(InputStream gitSource, Map<String, String> parameters, ConversionContext conversionContext) throws IOException {
    // To correctly count the number of images in a plantuml script, we need to iterate through all the blocks.
    String contents = IOUtils.toString(gitSource, StandardCharsets.UTF_8);
    // Each block is one @start…@end section of the source. For example, two sections where the
    // first uses newpage once give 1+1 and 1 images, so images ends up with 3 entries in source
    // order. Source with no sections gives an empty list, which still goes to the template.
    SourceStringReader reader = new SourceStringReader(contents);
    FileFormatOption fileFormatOption = new FileFormatOption(FileFormat.SVG);
    List<String> images = new ArrayList<>();
    for (BlockUml b : reader.getBlocks()) {
      // A single block can contain multiple images, so we should be looping over every image in this block.
      for (int i = 0; i < b.getDiagram().getNbImages(); i++) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        b.getDiagram().exportDiagram(outputStream, i, fileFormatOption);
        outputStream.close();
        // The exported bytes are decoded as UTF-8 into the SVG markup string that goes into the
        // template data.
        images.add(outputStream.toString("UTF-8"));
      }
    }

    Map<String, Object> data = new HashMap<>();
    data.put("images", images);
    // The SVG template receives markup strings, while the PNG template below receives resource
    // paths, so the two templates are not interchangeable.
    return templateRenderer.render("nl.meltenor.confluence.plugins.git-plugin:soy-templates",
      "Confluence.Templates.ConfigureGitPlugin.listPlantUMLImagesSvg", data);
  }

  @Override
  public String generatePng(InputStream gitSource, Map<String, String> parameters, ConversionContext conversionContext) throws IOException {
    String contents = IOUtils.toString(gitSource, StandardCharsets.UTF_8);
    SourceStringReader reader = new SourceStringReader(contents);
    FileFormatOption fileFormatOption = new FileFormatOption(FileFormat.PNG);
    List<String> images = new ArrayList<>();
    for (BlockUml b : reader.getBlocks()) {
      // A single block can contain multiple images, so we should be looping over every image in this block.
      for (int i = 0; i < b.getDiagram().getNbImages(); i++) {
        // A fresh writer is taken for each image, so each PNG gets its own resource path.
        DownloadResourceWriter writer = getExportableResourceOutputStream();
        OutputStream outputStream = writer.getStreamForWriting();
        try {
          b.getDiagram().exportDiagram(outputStream, i, fileFormatOption);
        } finally {
          // The stream is closed even if the export throws. In that case the method aborts, and
          // images already written stay in their resources.
          if (outputStream != null) outputStream.close();
        }
        images.add(writer.getResourcePath());
      }
    }

    Map<String, Object> data = new HashMap<>();
    data.put("images", images);
    return templateRenderer.render("nl.meltenor.confluence.plugins.git-plugin:soy-templates",
      "Confluence.Templates.ConfigureGitPlugin.listPlantUMLImagesPng", data);
  }
}
