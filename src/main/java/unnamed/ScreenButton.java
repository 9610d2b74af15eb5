/*
 * A footer button of a CountdownScreen. Its alignment sets its style name and is merged into its
 * cell constraints, which are cached until resetStyle. fire reports the primary or secondary role
 * to the owner, runs the inherited action, then removes the owner unless its data asks to keep it
 * open.
 */
package unnamed;

public final class ScreenButton extends ListMenu {
	private Alignment alignment;
	private Object cachedExtra;
	private final CountdownScreen owner;

	public ScreenButton(CountdownScreen owner, String name, Alignment alignment) {
		super(name);
		this.owner = owner;
		this.alignment = alignment;
	}

	public final String getName() {
		if (alignment == Alignment.MIDDLE_LEFT) {
			return "as";
		} else if (alignment == Alignment.MIDDLE_RIGHT) {
			return "at";
		} else {
			return super.getName();
		}
	}

	public final Object getExtra() {
		if (cachedExtra == null) {
			Object extra;
			if ((extra = super.getExtra()) instanceof CellConstraints) {
				CellConstraints cc = (CellConstraints) extra;
				// The inherited alignment is combined with this button's own, and the width and
				// height hints are kept.
				cachedExtra = new CellConstraints(Alignment.combine(
						cc.alignment, alignment),
						cc.widthHint, cc.heightHint);
			} else {
				cachedExtra = new CellConstraints(alignment);
			}
		}
		return cachedExtra;
	}

	public final void resetStyle(boolean recursive) {
		cachedExtra = null;
		super.resetStyle(recursive);
	}

	public final boolean isSelectable() {
		return false;
	}

	public final boolean fire() {
		if (this == owner.primaryButton) {
			owner.onSelectionChanged(true);
		} else if (this == owner.secondaryButton) {
			owner.onSelectionChanged(false);
		}
		Object data = getData();
		// The screen stays open only when data is non-null and, if it is a String or an
		// Invocation, its text or name starts with "#". Null data or "ok" dismisses it, "#next"
		// keeps it, and data of any other type keeps it.
		boolean dismiss = !(data != null
				&& (!(data instanceof String) || ((String) data).startsWith("#")) && (!(data instanceof Invocation) || ((Invocation) data)
				.getName().startsWith("#")));
		// The action runs while the owner is still attached; removal follows it.
		boolean handled = super.fire();
		if (dismiss) {
			owner.removeFromParent();
		}
		return handled;
	}
}
