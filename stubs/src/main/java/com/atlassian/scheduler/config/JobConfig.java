// Stand-in for the Atlassian scheduler's job configuration.
package com.atlassian.scheduler.config;

public final class JobConfig {
}
