package com.k108.kubera;

/** Small fail-closed state machine for WebView responsiveness.
 * Only an acknowledgement for the current nonce marks the WebView responsive. */
public final class WebViewHealthMonitor {
    /** Scheduler abstraction used by the monitor. */
    public interface Scheduler {
        void post(Runnable task, long delayMs);

        void cancel(Runnable task);
    }

    /** Receiver for probe requests and the monitor's responsive/stalled decisions. */
    public interface Listener {
        void probe(long token);

        void responsive();

        void stalled();
    }

    private final Scheduler scheduler;
    private final Listener listener;
    /**
     * Stored once so cancel() removes the same instances that were posted.
     */
    private final Runnable next = this::probe;
    private final Runnable timeout = this::onTimeout;
    private boolean running;
    private long sequence;
    private long pending;

    WebViewHealthMonitor(Scheduler scheduler, Listener listener) {
        this.scheduler = scheduler;
        this.listener = listener;
    }

    /** Starts monitoring with a first probe shortly after start. */
    public void start() {
        stop();
        running = true;
        scheduler.post(next, 750L);
    }

    public void stop() {
        running = false;
        pending = 0L;
        // Bumping sequence makes any token issued before stop() unable to match a later probe.
        sequence++;
        scheduler.cancel(next);
        scheduler.cancel(timeout);
    }

    private void probe() {
        if (!running) {
            return;
        }
        // Tokens start at 1 after the increment, so 0 can mean no probe is outstanding.
        pending = ++sequence;
        scheduler.post(timeout, 12_000L);
        listener.probe(pending);
    }

    public boolean isCurrent(long token) {
        // Stale, repeated or post-stop acknowledgements are ignored.
        return running && pending != 0L && pending == token;
    }

    public void acknowledge(long token) {
        if (!isCurrent(token)) {
            return;
        }
        pending = 0L;
        scheduler.cancel(timeout);
        listener.responsive();
        // The next probe is scheduled only after an acknowledgement, so at most one probe is
        // outstanding.
        scheduler.post(next, 20_000L);
    }

    private void onTimeout() {
        if (!running || pending == 0L) {
            return;
        }
        // Stalled is reported once per probe, and no further probe is scheduled until a matching
        // acknowledgement.
        listener.stalled();
    }
}
