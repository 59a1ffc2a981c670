// Stand-in for UPM's licence errors.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED, VERSION_MISMATCH, TYPE_MISMATCH, USER_MISMATCH
}
