package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mwe.VMEP;

/**
 * The program's one full-screen canvas. It holds the root Navigator, queues key and pointer
 * events for RefreshTask to hand to the current screen on the Scheduler thread, lays out and
 * paints the tree, runs page transitions and draws the scrollbar thumb and the activity
 * indicator.
 */
public class AppCanvas extends Canvas {
    /** Set once a page has been loaded; RefreshTask does nothing until then. */
    public boolean ready;
    /** Asks RefreshTask for an early image-cache release; refresh sets it while memory is short. */
    public boolean lowMemory;
    /** Set when a load ends without a page switch; hides the activity indicator. */
    public boolean activityHidden;
    /** Marks a failed load; shown until the next activity starts or reset. */
    public boolean failed;
    /** Input stays queued while a new page is being switched in. */
    public boolean busy;
    /** Force flags: any of them makes RefreshTask call refresh(true). */
    public boolean dirty;
    public boolean needsRepaint;
    public boolean repaintPending;
    /** The root must be laid out again; like the force flags, it makes RefreshTask refresh. */
    public boolean pendingLayout;

    /** The key repeat task, cleared by DelayedTask when it fires. */
    TimerTask repeatTask;
    /** The scrollbar thumb; a width or height below 1 hides it. */
    int thumbX;
    int thumbY;
    int thumbWidth;
    int thumbHeight;
    /** When the thumb is hidden again, and the TimeoutCheck that does it. */
    long expiresAt;
    TimeoutCheck pendingTask;

    private final Navigator root;
    private final DisplayHolder holder = new DisplayHolder();
    private final Vector keys = new Vector();
    private final Vector pointers = new Vector();
    private Timer timer;
    /** The key whose repeat is armed, 0 when none is held. */
    private int heldKey;
    private VMEP vmep;
    private boolean active;
    private boolean displayRefreshPending;
    private boolean resized;
    private int surfaceWidth;
    private int surfaceHeight;
    private ImageTransition transition;
    /** The display's paint waiting for RefreshTask, and the monitor the two meet on. */
    private Graphics pendingPaint;
    private final Object paintLock = new Object();
    /** Activity indicator: 0 off, 1 waiting for a reply (value 0..128), 2 downloading (0..256). */
    private int mode;
    private int value;

    public AppCanvas() {
        setFullScreenMode(true);
        root = new Navigator();
        surfaceWidth = getWidth();
        surfaceHeight = getHeight();
    }

    /** Makes getUi of RefreshTask's getDisplayHolder(owner) the screen that handles the next event. */
    final class DisplayHolder {
        UiController getUi() {
            return root.currentScreen();
        }
    }

    /* Root */

    public final Navigator getUi() {
        return root;
    }

    public final Navigator getRootWidget() {
        return getUi();
    }

    public final Navigator getNavigator() {
        return getUi();
    }

    static DisplayHolder getDisplayHolder(AppCanvas canvas) {
        return canvas.holder;
    }

    /* Lifecycle */

    /** The last step of AppController.init: starts the periodic work and flags a layout. */
    public final void attach(VMEP vmep) {
        this.vmep = vmep;
        Scheduler.instance.addTask(new RefreshTask(this));
        requestRelayout();
    }

    protected void showNotify() {
        active = true;
        refreshDisplay();
    }

    protected void hideNotify() {
        active = false;
        synchronized(keys) {
            heldKey = 0;
            cancelRepeat();
        }
    }

    protected void sizeChanged(int w, int h) {
        surfaceWidth = w;
        surfaceHeight = h;
        resized = true;
    }

    /** Asks RefreshTask for one repaint, e.g. after the display comes back from a TextBox. */
    public final void refreshDisplay() {
        displayRefreshPending = true;
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    static boolean isActive(AppCanvas canvas) {
        return canvas.active;
    }

    static boolean isSuspended(AppCanvas canvas) {
        return canvas.busy;
    }

    static boolean isResized(AppCanvas canvas) {
        return canvas.resized;
    }

    static int getSurfaceWidth(AppCanvas canvas) {
        return canvas.surfaceWidth;
    }

    static int getSurfaceHeight(AppCanvas canvas) {
        return canvas.surfaceHeight;
    }

    static void resize(AppCanvas canvas, int w, int h) {
        canvas.resized = false;
        canvas.layout(w, h);
        canvas.repaint();
    }

    static boolean hasPendingDisplayRefresh(AppCanvas canvas) {
        return canvas.displayRefreshPending;
    }

    static void clearPendingDisplayRefresh(AppCanvas canvas) {
        canvas.displayRefreshPending = false;
    }

    static boolean isForced(AppCanvas canvas) {
        return canvas.dirty || canvas.needsRepaint || canvas.repaintPending || canvas.pendingLayout;
    }

    /* Input: the callbacks only queue, RefreshTask drains on the Scheduler thread. */

    static Vector pendingKeys(AppCanvas canvas) {
        return canvas.keys;
    }

    static Vector pendingPointers(AppCanvas canvas) {
        return canvas.pointers;
    }

    protected void keyPressed(int keyCode) {
        int code = mapKey(keyCode);
        if(code != 0) {
            synchronized(keys) {
                heldKey = code;
                dispatchEvent((byte) 11, code);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int code = mapKey(keyCode);
        synchronized(keys) {
            heldKey = 0;
            cancelRepeat();
            if(code != 0) {
                keys.addElement(new int[] {10, code});
            }
        }
    }

    /**
     * Queues a key event and, while that key is still held, arms its repeat: the first after
     * 500 ms, then every 100 ms (DelayedTask calls back here with type 12).
     */
    final void dispatchEvent(byte type, int code) {
        synchronized(keys) {
            // A repeat that fired as its key was released or replaced is dropped.
            if(type == 12 && heldKey != code) {
                return;
            }
            keys.addElement(new int[] {type, code});
            cancelRepeat();
            if(heldKey == code) {
                if(timer == null) {
                    timer = new Timer();
                }
                repeatTask = new DelayedTask(this, code);
                timer.schedule(repeatTask, type == 11 ? 500 : 100);
            }
        }
    }

    private void cancelRepeat() {
        if(repeatTask != null) {
            repeatTask.cancel();
            repeatTask = null;
        }
    }

    /**
     * Soft keys by raw code first, then the keypad (1-9 to 1 << 10 .. 1 << 18, then * 0 #), then
     * the game actions. 0 means the key is ignored.
     */
    private int mapKey(int keyCode) {
        switch(keyCode) {
            case -6: return 32;
            case -7: return 64;
            case -8: return 256;
            case KEY_STAR: return 2097152;
            case KEY_NUM0: return 1048576;
            case KEY_POUND: return 1073741824;
        }
        if(keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM1 + 10);
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch(IllegalArgumentException e) {
            return 0;
        }
        switch(action) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 4;
            case RIGHT: return 8;
            case FIRE: return 16;
        }
        return 0;
    }

    protected void pointerPressed(int x, int y) {
        pointers.addElement(new int[] {20, x, y});
    }

    protected void pointerReleased(int x, int y) {
        pointers.addElement(new int[] {21, x, y});
    }

    protected void pointerDragged(int x, int y) {
        pointers.addElement(new int[] {22, x, y});
    }

    /* Layout and painting */

    public final void requestRelayout() {
        pendingLayout = true;
        repaint();
    }

    public final void requestRepaint() {
        repaint();
    }

    public final void repaintRegion(int x, int y, int w, int h) {
        repaint(x, y, w, h);
    }

    /** The next refresh snapshots the new content for t, which then slides it in. */
    public final void setTransition(ImageTransition t) {
        transition = t;
    }

    private void layout(int w, int h) {
        pendingLayout = false;
        root.setBounds(0, 0, w, h);
    }

    /**
     * Lays out now, takes the transition snapshot if one is pending (without one, a page switch
     * ends here), clears the force flags and repaints.
     */
    public final void refresh(boolean force) {
        int w = getWidth();
        int h = getHeight();
        layout(w, h);
        ImageTransition t = transition;
        if(t == null) {
            setBusy(false);
        } else if(!t.hasImage() && w > 0 && h > 0) {
            Image image = Image.createImage(w, h);
            paintContent(image.getGraphics());
            t.setImage(image);
        }
        lowMemory = Runtime.getRuntime().freeMemory() < 100000;
        dirty = needsRepaint = repaintPending = false;
        repaint();
    }

    /**
     * The tree changes on the Scheduler thread, so the paint runs there too: RefreshTask paints
     * first in each pass (paintPending), never beside a change, and the paint thread waits for it
     * (at most a second, and then asks for the paint again).
     */
    protected void paint(Graphics g) {
        if(Scheduler.instance.isCurrentThread() || !Scheduler.instance.isRunning()) {
            paintTree(g);
            return;
        }
        synchronized(paintLock) {
            try {
                // One paint at a time: a second caller (a snapshot) waits for the first.
                while(pendingPaint != null) {
                    paintLock.wait(1000);
                }
                pendingPaint = g;
                paintLock.wait(1000);
            } catch(InterruptedException e) {
            }
            if(pendingPaint == g) {
                pendingPaint = null;
                repaint();
            }
        }
    }

    /** Paints what the display asked for, on the Scheduler thread (RefreshTask). */
    static void paintPending(AppCanvas canvas) {
        synchronized(canvas.paintLock) {
            if(canvas.pendingPaint != null) {
                try {
                    canvas.paintTree(canvas.pendingPaint);
                } catch(RuntimeException e) {
                    // as the display's own paint thread would, so RefreshTask keeps running
                    e.printStackTrace();
                }
                canvas.pendingPaint = null;
                canvas.paintLock.notifyAll();
            }
        }
    }

    private void paintTree(Graphics g) {
        // No layout here: a layout running beside the Scheduler's changes could clear the marks
        // of a change made meanwhile, leaving it never laid out. RefreshTask lays out a pending
        // layout (isForced).
        ImageTransition t = transition;
        if(t != null && t.hasImage()) {
            if(t.drawFrame(g)) {
                transition = null;
                setBusy(false);
                Container content = root.getContent();
                if(content != null) {
                    content.activate();
                }
                repaint();
            } else {
                // The next frame comes with the next RefreshTask pass.
                needsRepaint = true;
            }
        } else {
            paintContent(g);
        }

        if(thumbWidth > 0 && thumbHeight > 0) {
            g.setColor(0x808080);
            g.fillRect(thumbX, thumbY, thumbWidth, thumbHeight);
        }

        int w = getWidth();
        if(failed && mode == 0) {
            g.setColor(0xFF0000);
            g.fillRect(w - 8, 2, 6, 6);
        } else if(mode != 0 && !activityHidden) {
            int max = mode == 1 ? 128 : 256;
            int fill = Math.max(0, Math.min(value, max)) * 22 / max;
            g.setColor(0xFFFFFF);
            g.fillRect(w - 26, 2, 24, 6);
            g.setColor(0x0000FF);
            g.fillRect(w - 25, 3, fill, 5);
            g.setColor(0);
            g.drawRect(w - 26, 2, 23, 5);
        }
    }

    private void paintContent(Graphics g) {
        if(root.getContent() == null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        root.paintTree(g);
    }

    /* Activity indicator */

    /** Mode 0 off, 1 waiting for a reply, 2 downloading with value 0..256. */
    public final void setActivity(int mode, int value) {
        this.mode = mode;
        this.value = value;
        if(mode != 0) {
            activityHidden = false;
            failed = false;
        }
        repaint(getWidth() - 26, 0, 26, 10);
    }

    /** Updates the value while waiting for a reply. */
    public final void setProgress(int value) {
        if(mode == 1) {
            setActivity(1, value);
        }
    }

    /** Back to idle (AppController.resetActivity, run after every page load). */
    public final void reset() {
        setActivity(0, 0);
        failed = false;
    }

    /* Scrollbar */

    /** Shows the thumb for a short time; a TimeoutCheck hides it again. */
    public final void showScrollbar(int x, int y, int w, int h) {
        if(thumbWidth > 0 && thumbHeight > 0) {
            repaintRegion(thumbX, thumbY, thumbWidth, thumbHeight);
        }
        thumbX = x;
        thumbY = y;
        thumbWidth = w;
        thumbHeight = h;
        expiresAt = System.currentTimeMillis() + 1000;
        repaintRegion(x, y, w, h);
        if(pendingTask == null) {
            pendingTask = new TimeoutCheck(this);
            Scheduler.instance.addTask(pendingTask);
        }
    }
}
