/*
 * Retry for a horizontal scrollToChild made before layout. It scrolls and reports expiry once the
 * viewport width is known, and reports expiry without scrolling once the pane is out of the
 * navigator.
 */
package unnamed;

final class ScrollTask implements Expirable {
    private final BaseWidget target;
    private final FocusManager manager;

    ScrollTask(FocusManager manager, BaseWidget node) {
        this.manager = manager;
        this.target = node;
    }

    public final boolean isExpired() {
        if (this.manager.viewportWidth != 0) {
            this.manager.scrollToChild(this.target, false);

            return true;
        }

        if (!this.manager.isInNavigator()) {
            return true;
        }

        return false;
    }
}
