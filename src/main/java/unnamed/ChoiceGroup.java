/*
 * Keeps at most one ValueItem child selected and remembers a requested value until a matching
 * child arrives. selectValue searches the children for that value. On a miss, it clears the
 * selection and stores the value in pendingValue. autoSelect checks pendingValue whenever
 * appendChild adds a ValueItem. select is the one place that moves the checked state between
 * items, and it calls updateChecked with viaGroup false so the item does not call back into
 * select.
 */
package unnamed;

public class ChoiceGroup extends Panel {
	private ValueItem selected;
	private String changeCommand;
	private String pendingValue = null;

	public ChoiceGroup() {
		this("w");
	}

	public ChoiceGroup(String name) {
		super(name);
		selected = null;
	}

	public final boolean setAttribute(String key, String value) {
		if ("v".equals(key)) {
			selectValue(value);
			return true;
		}
		if ("au".equals(key)) {
			this.changeCommand = value;
			return true;
		}
		return super.setAttribute(key, value);
	}

	public final Object getAttribute(String key) {
		if ("v".equals(key)) {
			return this.selected != null ? this.selected.getValue() : null;
		}
		if ("t".equals(key)) {
			return this.selected != null ? this.selected.getAttribute("t") : null;
		}
		return null;
	}

	public final void selectValue(String value) {
		if (value != null) {
			// The first ValueItem child whose value equals the requested one wins, so on duplicate
			// values the earliest child is selected.
			for (BaseWidget child = getFirstChild(); child != null; child = child.nextSibling) {
				if (child instanceof ValueItem) {
					ValueItem item;
					if (value.equals((item = (ValueItem) child).getValue())) {
						select(item, false);
						return;
					}
				}
			}
		}
		// A miss or a null value clears the selection first, because select resets pendingValue.
		// Storing the value afterwards keeps it for children appended later.
		select(null, false);
		pendingValue = value;
	}

	public void select(ValueItem target, boolean notify) {
		// A target owned by another parent is ignored and leaves the current selection and
		// pendingValue untouched.
		if (target != null && target.parent != this) {
			return;
		}

		pendingValue = null;
		// Selecting the already selected item, or null when nothing is selected, changes nothing
		// and sends no command.
		if (this.selected != target) {
			if (this.selected != null) {
				this.selected.updateChecked(false, false);
			}
			this.selected = target;
			if (this.selected != null) {
				this.selected.updateChecked(true, false);
			}
			// The changeCommand is sent only on a real change, and only when notify is set.
			if (notify && this.changeCommand != null) {
				AppController.dispatchCommand(DelimitedTokenizer
						.parseCommand(this.changeCommand, this));
			}
		}
	}

	public final BaseWidget appendChild(BaseWidget child) {
		super.appendChild(child);
		if (child instanceof ValueItem) {
			autoSelect((ValueItem) child);
		}
		return this;
	}

	protected final void autoSelect(ValueItem child) {
		// A checked child takes the selection even over pendingValue. An unchecked child is
		// selected only when its value matches the pending one.
		if (child != null && child.parent == this) {
			if (child.isChecked()) {
				select(child, false);
			} else if (pendingValue != null
					&& pendingValue.equals(child.getValue())) {
				select(child, false);
			}
		}
	}

	protected final void onChildDetached(BaseWidget child) {
		super.onChildDetached(child);
		// The selection is cleared only while isInNavigator holds; otherwise selected still refers
		// to the detached child.
		if (child == selected && isInNavigator()) {
			select(null, false);
		}
	}
}
