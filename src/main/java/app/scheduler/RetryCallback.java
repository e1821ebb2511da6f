/*
 * Inside a transaction, reschedules a job with its attempt count raised by one; NetworkCheckTask
 * uses it when the device is offline.
 */
package app.scheduler;

import p.ContextEvent;
import x.TransactionBody;

public final class RetryCallback implements TransactionBody {
    public final JobScheduler owner;
    public final ContextEvent job;
    public final int attempt;

    public RetryCallback(JobScheduler owner, ContextEvent job, int attempt) {
        this.owner = owner;
        this.job = job;
        this.attempt = attempt;
    }

    @Override
    public Object execute() {
        this.owner.retryPolicy.schedule(this.job, this.attempt + 1, false);
        // TransactionBody requires a result, and none is needed here.
        return null;
    }
}
