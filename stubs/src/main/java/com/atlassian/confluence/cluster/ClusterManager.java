// Stand-in for Confluence's cluster manager.
package com.atlassian.confluence.cluster;

public interface ClusterManager {

    boolean isClustered();
}
