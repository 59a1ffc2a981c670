// The stand-in host's request for one run of a scheduled job.
package standin;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

import java.util.Date;
import java.util.function.BooleanSupplier;

public class HostJobRequest implements JobRunnerRequest {

    private final Date startTime = new Date();
    private final BooleanSupplier cancellationRequested;

    public HostJobRequest(BooleanSupplier cancellationRequested) {
        this.cancellationRequested = cancellationRequested;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public JobId getJobId() {
        // Gives null in this stub, where Atlassian's scheduler hands the runner the id of the job
        // being run.
        return null;
    }

    @Override
    public JobConfig getJobConfig() {
        return null;
    }

    @Override
    public boolean isCancellationRequested() {
        return cancellationRequested.getAsBoolean();
    }
}
