// Stand-in for the Atlassian web resource assembler.
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssembler {

    RequiredResources resources();
}
