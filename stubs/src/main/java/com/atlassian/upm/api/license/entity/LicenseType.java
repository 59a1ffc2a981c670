// Stand-in for UPM's licence types.
package com.atlassian.upm.api.license.entity;

public enum LicenseType {
    DEMONSTRATION, COMMUNITY, NON_PROFIT, OPEN_SOURCE
}
