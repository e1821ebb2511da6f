/*
 * Runs one of two database steps for a job as a transaction body. Mode 0 reports whether any
 * stored event belongs to the job's context, and every other mode queries the owner's event store
 * with the job and returns the result as an Iterable.
 */
package app.scheduler;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import p.ContextEvent;
import q0.EventStoreQuery;
import w.SQLiteEventStore;
import x.TransactionBody;

public final class DatabaseTask implements TransactionBody {
    public final int mode;
    public final JobScheduler owner;
    public final ContextEvent job;

    public DatabaseTask(JobScheduler owner, ContextEvent job, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.job = job;
    }

    public Object execute() {
        switch (this.mode) {
            case 0:
                ContextEvent contextEvent = this.job;
                SQLiteEventStore store = (SQLiteEventStore) this.owner.persistedEvent;
                SQLiteDatabase database = store.writableDatabase();
                // The id lookup and the existence check share one transaction.
                // setTransactionSuccessful is reached only if neither throws, and an exception
                // still ends the transaction before it propagates.
                database.beginTransaction();
                boolean hasEvents;
                try {
                    Long contextId = SQLiteEventStore.contextIdOf(database, contextEvent);
                    // A context with no id cannot have events, so the answer is false without
                    // querying.
                    if (contextId == null) {
                        hasEvents = false;
                    } else {
                        Cursor cursor = store.writableDatabase().rawQuery(
                                "SELECT 1 FROM events WHERE context_id = ? LIMIT 1",
                                new String[]{contextId.toString()});
                        try {
                            // With LIMIT 1, moveToNext is true exactly when at least one event row
                            // exists.
                            hasEvents = cursor.moveToNext();
                        } finally {
                            cursor.close();
                        }
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return hasEvents;
            default:
                SQLiteEventStore eventStore = (SQLiteEventStore) this.owner.persistedEvent;
                // getClass throws NullPointerException on a null store before any query is built.
                eventStore.getClass();
                return (Iterable) eventStore.query(new EventStoreQuery(6, eventStore, this.job));
        }
    }
}
