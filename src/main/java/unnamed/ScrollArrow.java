/*
 * Placeholder widget that FocusManager keeps at the ends of its viewport.
 */
package unnamed;

public final class ScrollArrow extends Widget {
    public ScrollArrow(FocusManager manager) {
    }
}
