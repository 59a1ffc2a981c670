// Stand-in for the Atlassian web resource page builder.
package com.atlassian.webresource.api.assembler;

public interface PageBuilderService {

    WebResourceAssembler assembler();
}
