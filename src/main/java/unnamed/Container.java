/*
 * Root screen widget that lays out its content in a delegate and builds, on demand, a selection
 * strip holding a clock binding plus permanent and temporary "as" and "at" bindings. findNamed
 * creates the "aq", "as" and "at" children on first lookup. showBindings disables the permanent
 * bindings in favour of temporary ones, and clearBindings reverses that. While attached, the
 * container is registered with the Scheduler so isExpired can refresh the clock. Binding.fire
 * calls canLeave, and activate runs the command stored from the "ap" attribute.
 */
package unnamed;

import java.util.Calendar;

public final class Container extends BaseWidget implements Expirable {
    private final UiController screen;
    /**
     * Children added through appendChild land here; the delegate itself and the selection
     * container are added with super.appendChild.
     */
    private final BaseWidget delegate = new ContainerDelegate(this);
    /**
     * Created together with timeBinding and timeText. setClockValue and isExpired check for this,
     * but clearBindings and canLeave expect it to exist already.
     */
    private SelectionContainer selectionContainer;
    public boolean fromHistory;
    /**
     * Package-visible so Binding.fire can tell which "as" binding it is. The temporary pair are
     * primary and are built by showPrimaryBinding and showSecondaryBinding.
     */
    Binding asBinding;
    Binding tempAsBinding;
    private Binding atBinding;
    private Binding tempAtBinding;
    private Binding timeBinding;
    private TextItem timeText;
    /**
     * Time in milliseconds when isExpired next redraws the clock; 0 makes the next call redraw.
     */
    private long nextClockUpdate;
    /**
     * Command text from the "ap" attribute, waiting for activate.
     */
    private String pendingCommand;

    public Container() {
        this("ao");
    }

    private Container(String name) {
        super(name);
        super.appendChild(delegate);
        this.screen = new ContainerInput(this, this);
    }

    /**
     * A lookup of any of the three reserved names also creates that child.
     */
    public final BaseWidget findNamed(String name) {
        if ("aq".equals(name)) {
            return ensureSelectionContainer();
        }

        if ("as".equals(name)) {
            return ensureAsBinding();
        }

        if ("at".equals(name)) {
            return ensureAtBinding();
        }

        return super.findNamed(name);
    }

    /**
     * Does nothing until the selection container exists. A null value or data resets
     * nextClockUpdate to 0, so the next isExpired call redraws the clock at once. While the
     * binding holds non-null data, the clock is not redrawn.
     */
    public final void setClockValue(String value, Object data) {
        if (this.timeBinding != null) {
            if (data != null && value != null) {
                this.timeText.setText(value);
            } else {
                this.nextClockUpdate = 0;
            }

            this.timeBinding.setData(data);
        }
    }

    /**
     * "ah" is accepted and ignored, "ap" is stored for activate, and any other attribute goes to
     * the superclass.
     */
    public final boolean setAttribute(String attr, String value) {
        if (!"ah".equals(attr)) {
            if (!"ap".equals(attr)) {
                return super.setAttribute(attr, value);
            }

            this.pendingCommand = value;
        }

        return true;
    }

    public final UiController getScreen() {
        return this.screen;
    }

    /**
     * Layout and box values here are fixed; the delegate reads the looked-up ones instead.
     */
    public final LayoutManager getLayout() {
        return BorderLayout.INSTANCE;
    }

    public final Insets getMargin() {
        return BaseWidget.defaultMargin;
    }

    public final Insets getPadding() {
        return BaseWidget.defaultPadding;
    }

    public final Insets getBorder() {
        return BaseWidget.defaultPadding;
    }

    public final Alignment getAlign() {
        return BaseWidget.defaultAlign;
    }

    public final Spacing getPosition() {
        return BaseWidget.defaultPosition;
    }

    public final ImageTransition getImageTransition() {
        return (ImageTransition) this.lookupProperty("y", false);
    }

    /**
     * The "o" property defaults to a single-column grid, which the delegate reads as its layout.
     */
    protected final Object getDefaultProperty(String name) {
        if ("o".equals(name)) {
            return GridLayout.SINGLE_COLUMN;
        }

        return super.getDefaultProperty(name);
    }

    /**
     * The clock binding and its text are appended before any "as" or "at" binding, because
     * ensureAsBinding and ensureAtBinding call this first, so the clock comes first in the strip.
     */
    private SelectionContainer ensureSelectionContainer() {
        if (this.selectionContainer == null) {
            this.selectionContainer = new SelectionContainer(this,
                    "aq");
            super.appendChild(this.selectionContainer);

            this.timeBinding = new Binding("j",
                    Alignment.MIDDLE_CENTER, false);
            this.selectionContainer.appendChild(this.timeBinding);

            this.timeText = new TextItem();
            this.timeBinding.appendChild(this.timeText);
        }

        return this.selectionContainer;
    }

    /**
     * Never reports expiry; notifyDetached removes the container from the Scheduler. Example: at
     * 9:05 the text becomes "9:05", with the hour unpadded and the minute padded to two digits.
     */
    public final boolean isExpired() {
        if ((this.timeBinding != null) && (this.timeBinding.getData() == null)) {
            long time = System.currentTimeMillis();

            if (time >= this.nextClockUpdate) {
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                StringBuffer buffer = new StringBuffer().append(hour).append(
                        ':');

                if (minute < 10) {
                    buffer.append('0');
                }

                this.timeText.setText(buffer.append(minute).toString());
                // The next redraw falls one minute after this one, not on the next minute
                // boundary.
                this.nextClockUpdate = time + 60000;
            }
        }

        return false;
    }

    protected final void registerWithScreen(BaseWidget newParent) {
        super.registerWithScreen(newParent);
        // Registers with the Scheduler so isExpired keeps running while attached; notifyDetached
        // removes it.
        Scheduler.instance.addTask(this);
    }

    /**
     * Key code 32 picks the "as" side and any other code the "at" side. The permanent binding wins
     * while visible; otherwise the temporary one is returned, which may be null.
     */
    public final Binding bindingFor(int keyCode) {
        if (keyCode != 32) {
            if ((this.atBinding != null) && this.atBinding.isVisible()) {
                return this.atBinding;
            }

            return this.tempAtBinding;
        }

        if ((this.asBinding != null) && this.asBinding.isVisible()) {
            return this.asBinding;
        }

        return this.tempAsBinding;
    }

    /**
     * Permanent bindings are non-primary, so Binding.fire passes askConfirm false for them.
     */
    private SubMenu ensureAsBinding() {
        if (this.asBinding == null) {
            this.asBinding = new Binding("as",
                    Alignment.MIDDLE_LEFT, false);
            this.asBinding.owner = this;
            this.ensureSelectionContainer().appendChild(this.asBinding);
        }

        return this.asBinding;
    }

    private SubMenu ensureAtBinding() {
        if (this.atBinding == null) {
            this.atBinding = new Binding("at",
                    Alignment.MIDDLE_RIGHT, false);
            this.atBinding.owner = this;
            this.ensureSelectionContainer().appendChild(this.atBinding);
        }

        return this.atBinding;
    }

    /**
     * Reuses the temporary binding if it exists and replaces its text child. The caller enables
     * it.
     */
    private Binding showPrimaryBinding(String text, Object data) {
        if (this.tempAsBinding == null) {
            this.tempAsBinding = new Binding("as",
                    Alignment.MIDDLE_LEFT, true);
            this.tempAsBinding.owner = this;
            this.ensureSelectionContainer().appendChild(this.tempAsBinding);
        } else {
            this.tempAsBinding.removeAllChildren();
        }

        this.tempAsBinding.appendChild(new TextItem().setText(text));
        this.tempAsBinding.setData(data);

        return this.tempAsBinding;
    }

    public final void setAsValue(String value, Object data) {
        setBindingText(this.ensureAsBinding(), value, data);
    }

    public final void setAtValue(String value, Object data) {
        setBindingText(this.ensureAtBinding(), value, data);
    }

    /**
     * Replaces all children with a single text item, then sets the data.
     */
    private static void setBindingText(ListMenu binding, String value,
        Object data) {
        binding.removeAllChildren();
        binding.appendChild(new TextItem().setText(value));
        binding.setData(data);
    }

    /**
     * Same as showPrimaryBinding, for the "at" side.
     */
    private Binding showSecondaryBinding(String text, Object data) {
        if (this.tempAtBinding == null) {
            this.tempAtBinding = new Binding("at",
                    Alignment.MIDDLE_RIGHT, true);
            this.tempAtBinding.owner = this;
            this.ensureSelectionContainer().appendChild(this.tempAtBinding);
        } else {
            this.tempAtBinding.removeAllChildren();
        }

        this.tempAtBinding.appendChild(new TextItem().setText(text));
        this.tempAtBinding.setData(data);

        return this.tempAtBinding;
    }

    /**
     * Disables and empties both temporary bindings, re-enables the permanent ones and shows the
     * clock again. Only the clock step is unguarded, so ensureSelectionContainer must have run
     * before.
     */
    public final void clearBindings() {
        if (this.tempAsBinding != null) {
            this.tempAsBinding.setEnabled(false);
            this.tempAsBinding.removeAllChildren();
            this.tempAsBinding.setData(null);
        }

        if (this.tempAtBinding != null) {
            this.tempAtBinding.setEnabled(false);
            this.tempAtBinding.removeAllChildren();
            this.tempAtBinding.setData(null);
        }

        if (this.asBinding != null) {
            this.asBinding.setEnabled(true);
        }

        if (this.atBinding != null) {
            this.atBinding.setEnabled(true);
        }

        this.timeBinding.setVisible(true);
    }

    /**
     * A null text leaves that side's temporary binding as it was, for example still disabled by an
     * earlier clearBindings.
     */
    public final void showBindings(String startText, Object startData,
        String endText, Object endData) {
        if (this.asBinding != null) {
            this.asBinding.setEnabled(false);
        }

        if (this.atBinding != null) {
            this.atBinding.setEnabled(false);
        }

        if (startText != null) {
            this.showPrimaryBinding(startText, startData).setEnabled(true);
        }

        if (endText != null) {
            this.showSecondaryBinding(endText, endData).setEnabled(true);
        }
    }

    public final void activate() {
        // pendingCommand is cleared before dispatch, so each "ap" value runs at most once.
        if (this.pendingCommand != null) {
            Invocation invocation = DelimitedTokenizer.parseCommand(this.pendingCommand,
                    this);
            this.pendingCommand = null;
            AppController.dispatchCommand(invocation);
        }
    }

    /**
     * Added content goes to the delegate, which lays it out with the "o" layout.
     */
    public final BaseWidget appendChild(BaseWidget child) {
        return this.delegate.appendChild(child);
    }

    public final void removeAllChildren() {
        this.delegate.removeAllChildren();
    }

    public final boolean onInputRange(byte action, int x, int y) {
        return false;
    }

    /**
     * With askConfirm set, leaving is always allowed. Without force, root popups are closed. With
     * force, action 11 and key 16 go to the current screen of the "o" child, and the bindings are
     * kept if that call returns false or leaves a SubMenu current. Without askConfirm, leaving is
     * refused only when the menu has a popup; the temporary bindings then show the popup labels
     * and the clock is hidden.
     */
    protected final boolean canLeave(SubMenu menu, boolean askConfirm,
        boolean force) {
        if (askConfirm) {
            boolean allowAction = true;

            if (!force) {
                SubMenu.closeRootPopups();
            } else {
                Navigator navigator = (Navigator) this.findByName("o");
                UiController screen = navigator.currentScreen();

                if (screen != null) {
                    allowAction = screen.handleKey((byte) 11, 16);

                    if (allowAction && (screen.getCurrent() instanceof SubMenu)) {
                        allowAction = false;
                    }
                }
            }

            if (allowAction) {
                this.clearBindings();
            }

            return true;
        }

        if (menu.popup != null) {
            if (this.asBinding != null) {
                this.asBinding.setEnabled(false);
            }

            if (this.atBinding != null) {
                this.atBinding.setEnabled(false);
            }

            this.timeBinding.setVisible(false);
            this.showPrimaryBinding(Constants.POPUP_LEFT_LABEL, null).setEnabled(true);
            this.showSecondaryBinding(Constants.POPUP_RIGHT_LABEL, null).setEnabled(true);

            return false;
        }

        return true;
    }

    /**
     * Unregisters from the Scheduler and drops cached data before requesting garbage collection.
     */
    protected final void notifyDetached(BaseWidget parent) {
        super.notifyDetached(parent);
        Scheduler.instance.removeTask(this);

        this.resetCaches();
        System.gc();
    }
}
