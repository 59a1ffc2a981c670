// Stand-in for the Atlassian scheduler's job id.
package com.atlassian.scheduler.config;

public final class JobId {
}
