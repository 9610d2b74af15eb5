package unnamed;

/**
 * Places children left to right and starts a new row when the next child would exceed the content
 * width. childAlign aligns each child vertically within its row and may stretch it to the row
 * height.
 */
public class FlowLayout implements LayoutManager {
  private Alignment childAlign;

  public FlowLayout() {
    this(Alignment.BOTTOM_LEFT);
  }

  public FlowLayout(Alignment childAlign) {
    this.childAlign = childAlign;
  }

  public final void measure(BaseWidget container, int availableWidth, Size out) {
    doLayout(container, false, availableWidth, out);
  }

  public final void layout(BaseWidget container) {
    doLayout(container, true, container.getWidth(), null);
  }

  private void doLayout(BaseWidget container, boolean place,
                               int availableWidth, Size measured) {
    Alignment align = container.getAlign();

    Insets insets = container.getTotalInsets();

    Spacing preferredSize = container.getSize();
    int preferredWidth = preferredSize.width;
    int preferredHeight = preferredSize.height;

    Spacing gap = container.getPosition();

    int contentWidth = availableWidth - insets.left - insets.right;
    int contentHeight = container.getHeight() - insets.top - insets.bottom;

    // A negative width is a share of the content width in 1/256, so -64 with 160 gives 40.
    if (preferredWidth < 0)
      preferredWidth = contentWidth * -preferredWidth >> 8;

    int maxLineWidth = 0;
    int linesHeight = 0;

    // First pass: measure everything and divide it into rows
    final Line first;
    Line line = first = new Line();
    BaseWidget slave;
    for (slave = container.getFirstChild(); slave != null; slave = slave.nextSibling) {
      if (!slave.isVisible()) continue;

      boolean forceBreak = "k".equals(slave.name);  // a child named "k" forces a line break

      // A text block gets the space left on the current row, plus the full width for its following
      // rows.
      Size size = slave instanceof TextBlock ?
          ((TextBlock)slave).layout(contentWidth - line.width, contentWidth) :
          slave.measure(contentWidth);

      // A child wider than the content width still gets a row of its own and is never split; on an
      // empty row it takes that row.
      if (forceBreak || line.width != 0 && line.width + gap.width +
                        size.width > contentWidth) {  // new line
        maxLineWidth = Math.max(maxLineWidth, line.width);
        linesHeight += line.height + (linesHeight == 0 ? 0 : gap.height);

        line.next = new Line();
        line = line.next;
        line.width = size.width;    // the slave is to be placed on the new line
        line.height = size.height;
      } else {
        line.width += (line.width == 0 ? 0 : gap.width) + size.width;
        line.height = Math.max(line.height, size.height);
      }
      // The breaking child itself is not appended, so it never receives bounds.
      if (!forceBreak) line.append(size);
    }
    // The last row counts only if it holds something.
    if (line.width != 0) {
      maxLineWidth = Math.max(maxLineWidth, line.width);
      linesHeight += line.height + (linesHeight == 0 ? 0 : gap.height);
    }

    if (!place) {
      int  totalWidth = Math.max(preferredWidth, maxLineWidth);
      int totalHeight = Math.max(preferredHeight, linesHeight);

      // The measured width never exceeds the available width.
      measured.width = Math.min(insets.left + totalWidth + insets.right, availableWidth);
      measured.height = insets.top + totalHeight + insets.bottom;

      return;
    }

    int x = 0, y = 0, offsetY = 0;
    if (align != null) {
      x = insets.left + align.horizontalOffset(contentWidth, maxLineWidth);
      y = insets.top + align.verticalOffset(contentHeight, linesHeight);
    }
    int offsetX = 0;

    for (Line j = first; j != null; j = j.next) {
      // Each row is aligned within the widest row, not within the full content width; with no
      // alignment it starts at the left.
      offsetX = align != null ? align.horizontalOffset(maxLineWidth, j.width) : 0;
      for (Size size = j.first; size != null; size = size.next) {
        int height = size.height;
        offsetY = childAlign.verticalOffset(j.height, height);
        if (childAlign.isStretch()) height = j.height;

        size.widget.setBounds(x + offsetX, y + offsetY, size.width, height);  // set the bounds to the widget

        offsetX += size.width + gap.width;
      }
      y += j.height + gap.height;
    }
  }
}
