// Stand-in for Play services' Task (not served by the registries here): a task that has already
// succeeded with its result.
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    /**
     * Calls the listener at once on the caller's thread; in Play services it runs later on the
     * main thread.
     */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }
}
