package unnamed;

/**
 * Delays a scroll until the viewport is measured, then runs it once. It is dropped if the manager
 * loses focus first.
 */
final class ScrollTask implements Expirable {
    private final Widget2 target;
    private final FocusManager manager;

    ScrollTask(FocusManager manager, Widget2 node) {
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
