/*
 * Lays children into equal cells, filling each row left to right before moving down. Measuring
 * returns the largest child size times the column and row counts, plus gaps and insets. Placing
 * divides the inner area evenly among the cells. The column count is fixed by the first layout
 * call and kept for later calls; rows are recomputed each time.
 */
package unnamed;

public final class GridLayout implements LayoutManager {
  public static final GridLayout SINGLE_COLUMN = new GridLayout(-1);

  private int columns;
  private int rows;

  // a negative argument is minus the column count, a positive one the
  // cell width from which the column count is computed on first layout
  public GridLayout(int columns) {
    // GridLayout(-3) stores 3 columns. GridLayout(80) stores -80, which a 250-pixel first layout
    // turns into 3 columns.
    this.columns = -columns;
  }

  public final void measure(BaseWidget container, int availableWidth, Size out) {
    doLayout(container, false, availableWidth, out);
  }

  public final void layout(BaseWidget container) {
    doLayout(container, true, container.getWidth(), null);
  }

  private void doLayout(BaseWidget container, boolean place,
                               int availableWidth, Size measured) {
    // Once positive, the count is kept even if the available width later changes.
    if (columns < 0)
      columns = Math.max(1, availableWidth / -columns);

    BaseWidget slave;
    int n = 0;
    for (slave = container.getFirstChild(); slave != null; slave = slave.nextSibling)
      n++;

    // Rows are n divided by columns, rounded up and at least 1; 7 children in 3 columns give 3
    // rows. Hidden children are counted too.
    rows = Math.max(1, n / columns);
    if (rows * columns < n)
      rows++;

    Insets insets = container.getTotalInsets();

    Spacing preferredSize = container.getSize();
    int preferredWidth = preferredSize.width;
    int preferredHeight = preferredSize.height;

    if (preferredWidth < 0)
      preferredWidth = availableWidth * -preferredWidth >> 8;

    Spacing gap = container.getPosition();

    int totalGapX = gap.width * (columns - 1);
    int totalGapY = gap.height * (rows - 1);

    int innerWidth = availableWidth - insets.left - insets.right;
    int innerHeight = container.getHeight() - insets.top - insets.bottom;

    // Integer division leaves any remainder pixels unused at the right and bottom.
    int cellWidth = (innerWidth - totalGapX) / columns;
    int cellHeight = (innerHeight - totalGapY) / rows;
    int x = 0, y = 0;
    int contentWidth = 0;
    int contentHeight = 0;
    for (slave = container.getFirstChild(); slave != null; slave = slave.nextSibling) {
      // Hidden children take no cell, so the visible ones pack together.
      if (!slave.isVisible()) continue;
      if (place) {
        slave.setBounds(insets.left + x * (cellWidth + gap.width),
                        insets.top + y * (cellHeight + gap.height),
                        cellWidth, cellHeight);
      } else {
        Size size = slave.measure(innerWidth);

        contentWidth = Math.max(contentWidth, size.width);
        contentHeight = Math.max(contentHeight, size.height);
      }

      if (++x >= columns) {
        x = 0;
        y++;
        // Stops once every cell is filled; further children are neither placed nor measured.
        if (y >= rows) {
          break;
        }
      }
    }

    if (!place) {
      measured.width = insets.left + Math.max(preferredWidth, contentWidth *
                               columns + totalGapX) + insets.right;
      measured.height = insets.top + Math.max(preferredHeight,
                               contentHeight * rows + totalGapY) + insets.bottom;
    }
  }
}
