/*
 * Strip that lays out its children in a table and anchors itself north when named "ap" and south
 * otherwise.
 */
package unnamed;

public final class SelectionContainer extends BaseWidget {
    public SelectionContainer(Container container, String name) {
        super(name);
    }

    public final LayoutManager getLayout() {
        return TableLayout.INSTANCE;
    }

    public final Object getExtra() {
        if (this.name == "ap") {
            return Anchor.NORTH;
        }

        return Anchor.SOUTH;
    }
}
