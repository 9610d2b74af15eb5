/*
 * Holds the timeout watch for one request, polled through isExpired. PushConnection creates,
 * extends, copies and ends it through the constructors, the static setters and requestId. On
 * expiry it clears itself from the connection and shows a retry dialog carrying the url, target
 * and tag.
 */
package unnamed;

/**
 * Timeout watch for one sent request. isExpired returning true means the task is finished.
 */
final class RequestState
        implements Expirable {
    private final Object[] payload;
    private long deadline;
    private long warnDeadline;
    private final PushConnection owner;
    /**
     * Set to 0 by the reader when a reply or error for this request arrives, or by a newer
     * request; 0 ends the watch.
     */
    public int requestId;

    public RequestState(PushConnection conn, int id, String url, Object target, Object tag) {
        owner = conn;
        // 16384 ms. Both deadlines stay equal until the writer thread extends them.
        deadline = System.currentTimeMillis() + 16384L;
        warnDeadline = deadline;
        requestId = id;
        payload = new Object[]{url, target, tag};
    }

    /**
     * The copy keeps the id and payload and restarts both deadlines.
     */
    public RequestState(PushConnection conn, RequestState other) {
        owner = conn;
        deadline = System.currentTimeMillis() + 16384L;
        warnDeadline = deadline;
        requestId = other.requestId;
        payload = other.payload;
    }

    public final boolean isExpired() {
        // A different owner means the connection was handed over, and the copy made for the new
        // owner carries on the watch.
        if (requestId == 0 || owner != PushConnection.current()) {
            return true;
        }
        AppCanvas canvas = AppController.getInstance().getCanvas();
        long now = System.currentTimeMillis();
        long timeLeft = deadline - now;

        if (timeLeft < 0L) {
            // The connection forgets the watch only if it still points at this one.
            if (PushConnection.getPending(owner) == this) {
                PushConnection.clearPending(owner, null);
            }
            requestId = requestId + 1 & 0xff;
            canvas.setActivity(0, 0);
            canvas.needsRepaint = true;
            AppController.getInstance().showConfirmWithCallback(Constants.CONNECTION_ERROR, Constants.RETRY_LABEL,
                    new Invocation(null, "nop", payload), null);

            return true;
        }
        if ((timeLeft = warnDeadline - now) > 0L) {
            // Progress is 128 minus the time left divided by 128: 16384 ms left gives 0, 8192 ms
            // gives 64, and near the deadline it reaches 128.
            canvas.setProgress(128 - ((int) timeLeft >> 7));
        }
        return false;
    }

    static long setDeadline(RequestState state, long deadline) {
        state.deadline = deadline;
        return deadline;
    }

    static long setWarnDeadline(RequestState state, long warnDeadline) {
        state.warnDeadline = warnDeadline;
        return warnDeadline;
    }

}
