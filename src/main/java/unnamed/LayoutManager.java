package unnamed;

/**
 * Contract between a widget and its layout; measure fills outSize, layout places children.
 */
public interface LayoutManager {
    void measure(Widget2 widget, int maxWidth, Size outSize);

    void layout(Widget2 widget);
}
