package unnamed;

/**
 * Choice option carrying the value "v".
 */
public final class ValueItem extends ToggleItem {
	private String value;

	public ValueItem() {
		super("v");
	}

	public final boolean setAttribute(String k, String v) {
		if ("v".equals(k)) {
			setValue(v);
			return true;
		}
		return super.setAttribute(k, v);
	}

	public final Object getAttribute(String k) {
		return "v".equals(k) ? value : super.getAttribute(k);
	}

	public final void setChecked(boolean t) {
		updateChecked(t, true);
	}

	/**
	 * With p true, selection goes through the parent group so only one option stays selected. The
	 * group calls this with p false to set the check directly without re-entering select.
	 */
	protected final void updateChecked(boolean r, boolean p) {
		ChoiceGroup pane;
		if (p) {
			if ((pane = getGroup()) != null) {
				pane.select((ValueItem) this, true);
			} else {
				super.setChecked(r);
			}
		} else {
			super.setChecked(r);
		}
	}

	public final String getValue() {
		return value;
	}

	/**
	 * Setting a value lets the group select this item if it is checked or matches the group's
	 * pending value.
	 */
	public final void setValue(String value) {
		this.value = value;
		ChoiceGroup pane;
		if ((pane = getGroup()) != null) {
			pane.autoSelect((ValueItem) this);
		}
	}

	private ChoiceGroup getGroup() {
		return (parent instanceof ChoiceGroup) ? (ChoiceGroup) parent : null;
	}
}
