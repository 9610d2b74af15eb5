/*
 * Feeds a deferred input event back into a Canvas when its java.util.Timer fires: run first clears
 * the canvas's repeatTask reference, then dispatches event type 12 with the stored code.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Delivers a delayed input event to the canvas.
 */
final class DelayedTask extends TimerTask {
    
    /**
     * The target canvas.
     */
    private final AppCanvas owner;
    
    /**
     * The event code.
     */
    private final int code;

    /**
     * Creates a new <code>DelayedTask</code> instance.
     * 
     * @param owner the sink
     * @param code the event key code
     */
    DelayedTask(AppCanvas owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    public final void run() {

        // Deliver the input event
        owner.repeatTask = null;
        owner.dispatchEvent((byte) 12, code);
    }
}
