/*
 * A labelled entry in the container's selection strip that asks its owning Container before it
 * fires, and that merges its own alignment into the layout constraints it reports. Container makes
 * the instances and sets owner on those it builds for the "as" and "at" names. Container calls
 * setEnabled to swap permanent and temporary bindings, while setVisible records the caller's own
 * wish. The widget is shown only when both flags are true.
 */
package unnamed;

public final class Binding extends SubMenu {
    /**
     * Combined over any alignment found in the inherited CellConstraints when getExtra builds the
     * cached constraints.
     */
    private final Alignment alignment;
    /**
     * May be null, in which case fire skips the leave check; closePopupChain expects it to be set.
     */
    Container owner;
    /**
     * Built lazily by getExtra and dropped by resetStyle, so the next call rebuilds it from the
     * current style.
     */
    private Object cachedExtra;
    private boolean visible = true;
    private boolean enabled = true;
    /**
     * True for the temporary bindings Container creates; fire passes it to canLeave as askConfirm.
     */
    private boolean primary;

    public Binding(String name, Alignment alignment, boolean primary) {
        super(name);
        this.alignment = alignment;
        this.primary = primary;
    }

    /**
     * If the inherited extra is a CellConstraints, its alignment is combined with this one and its
     * width and height hints are kept. Otherwise a fresh CellConstraints carries only this
     * alignment.
     */
    public final Object getExtra() {
        if (this.cachedExtra == null) {
            Object extra;
            if ((extra = super.getExtra()) instanceof CellConstraints) {
                CellConstraints existingConstraints = (CellConstraints) extra;
                this.cachedExtra = new CellConstraints(Alignment.combine(existingConstraints.alignment,
                            this.alignment), existingConstraints.widthHint,
                        existingConstraints.heightHint);
            } else {
                this.cachedExtra = new CellConstraints(this.alignment);
            }
        }

        return this.cachedExtra;
    }

    public final void resetStyle(boolean recursive) {
        // Cleared first so getExtra recomputes from the style the superclass resets.
        this.cachedExtra = null;
        super.resetStyle(recursive);
    }

    public final boolean isSelectable() {
        return false;
    }

    public final void closePopupChain() {
        // Restores the owner's permanent bindings and hides the temporary ones before the popup
        // chain closes.
        this.owner.clearBindings();
        super.closePopupChain();
    }

    public final void showPopupIfNeeded() {
        this.openPopupAt(this.getAbsoluteX(), this.getAbsoluteY());
    }

    /**
     * A binding without data asks its owner whether focus may leave. askConfirm equals primary,
     * and force is set for the temporary "as" binding or the permanent "as" binding. If leaving is
     * refused, the popup opens and true is returned.
     */
    public final boolean fire() {
        if (this.getData() != null) {
            return super.fire();
        }

        // Example: tempAtBinding passes askConfirm true and force false, so canLeave closes root
        // popups and allows leaving. Only a non-primary binding whose popup is set can be refused.
        if ((this.owner != null)
                && !this.owner.canLeave(this, this.primary,
                    (this.primary && (this == this.owner.tempAsBinding)) ||
                    (!this.primary && (this == this.owner.asBinding)))) {
            this.showPopupIfNeeded();

            return true;
        }

        return super.fire();
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        this.updateVisibility();
    }

    /**
     * Package-visible so Container can switch between permanent and temporary bindings.
     */
    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.updateVisibility();
    }

    private void updateVisibility() {
        super.setVisible(this.enabled && this.visible);
    }
}
