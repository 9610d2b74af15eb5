/*
 * Contract shared by layouts: measure fills outSize for a width limit, and layout sets the
 * children's bounds.
 */
package unnamed;

public interface LayoutManager {
    void measure(BaseWidget widget, int maxWidth, Size outSize);

    void layout(BaseWidget widget);
}
