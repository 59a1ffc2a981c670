/*
 * A Generator turns a git file's byte stream into markup for a page, using the macro parameters
 * and the render context, and may throw IOException.
 */
package nl.meltenor.confluence.plugins.gitplugin.generators;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface Generator {

  String generate(InputStream gitSource,
    Map<String, String> parameters,
    ConversionContext conversionContext) throws IOException;

}
