// Stand-in for Confluence's storage-format service.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import javax.xml.stream.XMLStreamException;

public interface XhtmlContent {

    String convertStorageToView(String storage, ConversionContext context) throws XhtmlException, XMLStreamException;

    void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler) throws XhtmlException;
}
