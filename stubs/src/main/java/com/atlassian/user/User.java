// Stand-in for an Atlassian user.
package com.atlassian.user;

public interface User {

    String getName();
}
