// Stand-in for the Atlassian set of required web resources.
package com.atlassian.webresource.api.assembler;

public interface RequiredResources {

    RequiredResources requireContext(String context);
}
