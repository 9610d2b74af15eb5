/*
 * Inner content holder of a Container. Its layout and box values are read through the container's
 * lookupProperty on every call, using the names "o", "q", "r", "s", "x" and "t". It always reports
 * the centre anchor as its extra.
 */
package unnamed;

final class ContainerDelegate extends BaseWidget {
    private final Container container;

    ContainerDelegate(Container container) {
        this.container = container;
    }

    public final LayoutManager getLayout() {
        return (LayoutManager) this.container.lookupProperty("o", false);
    }

    public final Object getExtra() {
        return Anchor.CENTER;
    }

    public final Insets getMargin() {
        return (Insets) this.container.lookupProperty("q", false);
    }

    public final Insets getPadding() {
        return (Insets) this.container.lookupProperty("r", false);
    }

    public final Insets getBorder() {
        return (Insets) this.container.lookupProperty("s", false);
    }

    public final Alignment getAlign() {
        return (Alignment) this.container.lookupProperty("x", false);
    }

    public final Spacing getPosition() {
        return (Spacing) this.container.lookupProperty("t", false);
    }

    protected final Attributes[] getBindings() {
        return null;
    }
}
