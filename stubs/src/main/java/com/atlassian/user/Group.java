// Stand-in for an Atlassian user group.
package com.atlassian.user;

public interface Group {

    String getName();
}
