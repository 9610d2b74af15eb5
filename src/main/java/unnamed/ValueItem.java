package unnamed;

/**
 * Choice option carrying the value "v".
 */
public final class ValueItem extends ToggleItem {
	private String value;

	public ValueItem() {
		super("v");
	}

	public final boolean setAttribute(String name, String value) {
		if ("v".equals(name)) {
			setValue(value);
			return true;
		}
		return super.setAttribute(name, value);
	}

	public final Object getAttribute(String name) {
		return "v".equals(name) ? value : super.getAttribute(name);
	}

	public final void setChecked(boolean checked) {
		updateChecked(checked, true);
	}

	/**
	 * With viaGroup true, selection goes through the parent group so only one option stays
	 * selected. The group calls this with viaGroup false to set the check directly without
	 * re-entering select.
	 */
	protected final void updateChecked(boolean checked, boolean viaGroup) {
		ChoiceGroup group;
		if (viaGroup) {
			if ((group = getGroup()) != null) {
				group.select(this, true);
			} else {
				super.setChecked(checked);
			}
		} else {
			super.setChecked(checked);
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
		ChoiceGroup group;
		if ((group = getGroup()) != null) {
			group.autoSelect(this);
		}
	}

	private ChoiceGroup getGroup() {
		return (parent instanceof ChoiceGroup) ? (ChoiceGroup) parent : null;
	}
}
