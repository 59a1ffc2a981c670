// Stand-in for the Atlassian scheduler's job outcome.
package com.atlassian.scheduler;

public final class JobRunnerResponse {

    private final boolean success;
    private final Throwable cause;

    private JobRunnerResponse(boolean success, Throwable cause) {
        this.success = success;
        this.cause = cause;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(false, cause);
    }

    public boolean isSuccess() {
        return success;
    }

    public Throwable getCause() {
        return cause;
    }
}
