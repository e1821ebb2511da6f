/*
 * Makes one attempt at a job. It first submits a database action through the owner's transaction
 * runner. If the device has a connected active network, it runs the job; otherwise it submits a
 * RetryCallback that reschedules the job. The supplied callback runs after every attempt, whatever
 * the outcome.
 */
package app.scheduler;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Objects;

import Y.DatabaseAction;
import p.ContextEvent;
import w.PersistedEvent;
import w.SQLiteEventStore;
import x.TransactionBody;
import x.TransactionException;
import x.TransactionRunner;

public final class NetworkCheckTask implements Runnable {
    public final JobScheduler owner;
    public final ContextEvent job;
    public final int attempt;
    public final Runnable callback;

    public NetworkCheckTask(JobScheduler owner, ContextEvent job, int attempt, Runnable callback) {
        this.owner = owner;
        this.job = job;
        this.attempt = attempt;
        this.callback = callback;
    }

    public void run() {
        ContextEvent contextEvent = this.job;
        int i = this.attempt;
        Runnable runnable = this.callback;
        TransactionRunner transactionRunner = this.owner.transactionRunner;
        boolean connected = true;
        try {
            PersistedEvent persistedEvent = this.owner.persistedEvent;
            Objects.requireNonNull(persistedEvent);
            TransactionBody databaseAction = new DatabaseAction(8, persistedEvent);
            ((SQLiteEventStore) transactionRunner).submit(databaseAction);
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) this.owner.context.getSystemService("connectivity"))
                    .getActiveNetworkInfo();
            // With no active network the result is null, which counts as offline just like a
            // network that exists but is not connected.
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                connected = false;
            }
            if (connected) {
                this.owner.runJob(contextEvent, i);
            } else {
                TransactionBody retryCallback = new RetryCallback(this.owner, contextEvent, i);
                ((SQLiteEventStore) transactionRunner).submit(retryCallback);
            }
        } catch (TransactionException e) {
            // A TransactionException from any step in the try skips the remaining steps and
            // reschedules directly, with the attempt count raised by one.
            this.owner.retryPolicy.schedule(contextEvent, i + 1, false);
        } finally {
            // Other exceptions still propagate, but only after the callback has run.
            runnable.run();
        }
    }
}
