/*
 * Arranges a container's visible children into north, south, west, east and center regions, chosen
 * by each child's Anchor extra value. One routine either measures or places. Measuring sums widths
 * across the middle band and heights down the column, adds gaps and insets, and never goes below
 * the preferred size. Placing reuses the measured sizes: north and south span the content width,
 * west and east keep their measured widths, and center takes the rest.
 */
package unnamed;

public final class BorderLayout implements LayoutManager {
  public static final BorderLayout INSTANCE = new BorderLayout();

  private BorderLayout() {}

  public final void measure(BaseWidget container, int availableWidth, Size out) {
    doLayout(container, false, availableWidth, out);
  }

  public final void layout(BaseWidget container) {
    doLayout(container, true, container.getWidth(), null);
  }

  private static void doLayout(BaseWidget container, boolean place,
                               int availableWidth, Size measured) {
    Insets insets = container.getTotalInsets();

    Spacing preferredSize = container.getSize();
    int preferredWidth = preferredSize.width;
    int preferredHeight = preferredSize.height;

    // For example, -128 with 240 available gives 240 * 128 >> 8 = 120.
    if (preferredWidth < 0)  // a negative width is a share of the available width in 1/256
      preferredWidth = availableWidth * -preferredWidth >> 8;

    Spacing gap = container.getPosition();

    int contentWidth = availableWidth - insets.left - insets.right;
    // Comes from the container's current height and is used only when placing.
    int contentHeight = container.getHeight() - insets.top - insets.bottom;

    int northHeight = 0;
    int westWidth = 0;
    int eastWidth = 0;
    int southHeight = 0;
    int middleHeight = 0;
    int widestWidth = 0;    // widest of north, south and center

    BaseWidget north = null, west = null, east = null, south = null, center = null, slave;

    // A later child with the same anchor replaces an earlier one. A child with no Anchor becomes
    // center only while none is set, but a later CENTER anchor still overrides it.
    for (slave = container.getFirstChild(); slave != null; slave = slave.nextSibling) {
      if (!slave.isVisible()) continue;
      Object extra;
      if ((extra = slave.getExtra()) instanceof Anchor)
        switch (((Anchor)extra).kind) {
          case 1:  // Anchor.NORTH
            north = slave;
            break;
          case 2:  // Anchor.EAST
            east = slave;
            break;
          case 3:  // Anchor.WEST
            west = slave;
            break;
          case 4:  // Anchor.SOUTH
            south = slave;
            break;
          default:
            center = slave;
        }
      else if (center == null)
        center = slave;
    }

    // A gap is added only between regions that are both present; north alone gets no gap, and
    // north above a center gets gap.height.
    final int northGap = north != null && (west != null || center != null || east != null || south != null) ? gap.height : 0;
    final int southGap = south != null && (west != null || center != null || east != null) ? gap.height : 0;
    // West and east with no center get one gap between them, not two.
    final int westGap = west != null && (center != null || east != null) ? gap.width : 0;
    final int horizontalGap = westGap +
                              (east != null && center != null ? gap.width : 0);
    final int verticalGap = northGap + southGap;

    Size size;

    if (north != null) {
      // Order matters: east is measured in the width left after west, and center in the width left
      // after both sides.
      widestWidth = (size = north.measure(contentWidth)).width;
      northHeight = size.height;
    }
    if (west != null) {
      westWidth = (size = west.measure(contentWidth - horizontalGap)).width;
      middleHeight = size.height;
    }
    if (east != null) {
      eastWidth = (size = east.measure(contentWidth
                                       - westWidth
                                       - horizontalGap)).width;
      middleHeight = Math.max(middleHeight, size.height);
    }
    if (south != null) {
      size = south.measure(contentWidth);
      widestWidth = Math.max(widestWidth, size.width);
      southHeight = size.height;
    }
    if (center != null) {
      size = center.measure(contentWidth
                            - westWidth
                            - eastWidth
                            - horizontalGap);
      widestWidth = Math.max(widestWidth, size.width);
      middleHeight = Math.max(middleHeight, size.height);
    }

    // With west 40, center 100, east 30 and gap width 4, the width is 40 + 100 + 30 + 8 = 178.
    // North or south replaces 100 when either is wider.
    if (!place) {
      int totalWidth = Math.max(preferredWidth, westWidth + widestWidth +
                                         eastWidth + horizontalGap);
      int totalHeight = Math.max(preferredHeight, northHeight +
                                          middleHeight + southHeight + verticalGap);

      measured.width = insets.left + totalWidth + insets.right;
      measured.height = insets.top + totalHeight + insets.bottom;

      return;
    }

    // Center gets whatever width the side columns and gaps leave.
    int middleWidth = contentWidth - westWidth - eastWidth - horizontalGap;
    // The middle band gets the container's leftover height, not the measured heights.
    int middleAreaHeight = contentHeight - northHeight - southHeight - verticalGap;

    if (center != null)
      center.setBounds(insets.left + westWidth + westGap,
                       insets.top + northHeight + northGap,
                       middleWidth, middleAreaHeight);
    if (north != null)
      north.setBounds(insets.left,
                      insets.top,
                      contentWidth, northHeight);
    if (west != null)
      west.setBounds(insets.left, insets.top + northHeight + northGap,
                     westWidth, middleAreaHeight);
    // East is pinned to the right edge of the content area.
    if (east != null)
      east.setBounds(insets.left + contentWidth - eastWidth,
                     insets.top + northHeight + northGap,
                     eastWidth, middleAreaHeight);
    // South is pinned to the bottom edge of the content area.
    if (south != null)
      south.setBounds(insets.left, insets.top + contentHeight - southHeight,
                      contentWidth, southHeight);
  }
}
