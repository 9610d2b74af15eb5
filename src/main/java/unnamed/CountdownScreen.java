/*
 * A modal screen widget built from a content pane holding a body pane, plus a footer created on
 * demand with up to three ScreenButtons. While attached, it is listed in the static openScreens,
 * and fire removes it from its parent only when listed. notifyDetached takes it off the list
 * before calling fire, so that call goes to super. A deadline set before registration becomes
 * absolute in registerWithScreen, which schedules a CountdownTask. With effects on, registration
 * also starts the slide task, which shrinks scrollY each tick until the painted tree reaches its
 * place.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class CountdownScreen extends Item implements Expirable {
    /** The slide's own task: Widget's isExpired is the pending-focus task. */
    private final Expirable slide = new Expirable() {
        // The scheduler keeps calling this until tick returns true, which happens when scrollY
        // reaches zero.
        public boolean isExpired() {
            return tick();
        }
    };
    /**
     * Screens currently registered; fire dismisses only screens listed here.
     */
    private static Vector openScreens = new Vector();

    /**
     * Key handler over this screen. refresh resets it when its current widget is null or no longer
     * visible.
     */
    private final UiController focus;

    private final BaseWidget contentPane, bodyPane;

    /**
     * A nonzero value is passed to AppController.clearAbove when the screen is detached.
     */
    public int ruleLevel;
    private BaseWidget footerPane;

    protected ScreenButton primaryButton, secondaryButton;
    private ScreenButton inputItem;

    /**
     * -1 means no countdown. A value set before registration is a delay in milliseconds, and
     * registerWithScreen adds the current time to it. For example, 5000 set at time t becomes
     * t+5000, which CountdownTask compares with the clock.
     */
    public long deadline = -1;

    /**
     * Downward paint offset in pixels for the slide effect; zero when the screen is at its place.
     */
    private int scrollY = 0;

    protected void onSelectionChanged(boolean primary) {
    }

    /**
     * The names "ba", "bb" and "bc" create the footer or a button on first lookup, so looking one
     * up by name is enough to make it exist.
     */
    public final BaseWidget findNamed(String name) {
        if ("ba".equals(name)) {
            return getFooterPane();
        }

        if ("bb".equals(name)) {
            return getPrimaryButton();
        } else if ("bc".equals(name)) {
            return getSecondaryButton();
        } else {
            return super.findNamed(name);
        }
    }

    /**
     * Added with super.appendChild because this class's appendChild sends widgets into the body
     * pane.
     */
    private BaseWidget getFooterPane() {
        if (footerPane == null) {
            footerPane = new ScreenFooterPane(this, "ba");
            super.appendChild(footerPane);
        }
        return footerPane;
    }

    public CountdownScreen() {
        super("ax");
        // content pane holding the body pane
        contentPane = new ScreenContentPane(this);
        bodyPane = new ScreenBodyPane(this);
        contentPane.appendChild(bodyPane);
        // super.appendChild so the content pane goes into the screen itself, not into the body.
        super.appendChild(contentPane);

        // input focus
        focus = new ScreenKeyHandler(this, this);
    }

    public final UiController getScreen() {
        return focus;
    }

    public final boolean isSelectable() {
        return false;
    }

    protected final Object getDefaultProperty(String name) {
        if ("o".equals(name)) {
            return GridLayout.SINGLE_COLUMN;
        } else if ("p".equals(name)) {
            return DEFAULT_EXTRA;
        } else {
            return super.getDefaultProperty(name);
        }
    }

    private static final Object DEFAULT_EXTRA = new CellConstraints(Alignment.BOTTOM_CENTER);

    public final Insets getMargin() {
        return BaseWidget.emptyInsets;
    }

    public final Insets getPadding() {
        return BaseWidget.defaultMargin;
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

    public final LayoutManager getLayout() {
        return BorderLayout.INSTANCE;
    }

    public final Object getExtra() {
        return CellConstraints.DEFAULT;
    }

    public final Integer getBackgroundColor() {
        return null;
    }

    public final ImageRef[] getBackgroundImages() {
        return null;
    }

    /**
     * A BaseWidget is added as is and a String is wrapped in a TextLabel. Any other value, null
     * included, leaves the body empty.
     */
    public final void setContent(Object content) {
        // Old body content is always removed, even when the new content is null or of another
        // type.
        bodyPane.removeAllChildren();
        if (content instanceof BaseWidget) {
            bodyPane.appendChild((BaseWidget) content);
        }
        if (content instanceof String) {
            TextLabel l = new TextLabel();
            l.setText((String) content);
            bodyPane.appendChild(l);
        }
    }

    protected final void refresh() {
        super.refresh();

        BaseWidget current = focus.getCurrent();
        // When the focused widget is gone or hidden, focus is reset before the screen is shown.
        if (current == null || !current.isVisibleInTree()) {
            focus.reset();
            // The reset marks this dialog for layout while its parent may still be in its own
            // layout, which then clears only its own mark: the dialog is laid out again here.
            super.refresh();
        }
    }

    /**
     * Outside callers append into the body pane, never next to the content and footer panes.
     */
    public final BaseWidget appendChild(BaseWidget w) {
        return bodyPane.appendChild(w);
    }

    /**
     * Key 32 picks the primary button and any other key the secondary one. An absent or hidden
     * button gives null.
     */
    public final ListMenu getButtonByKey(int key) {
        if (key == 32) {
            if (primaryButton != null && primaryButton.isVisibleInTree()) {
                return primaryButton;
            }
        } else if (secondaryButton != null && secondaryButton.isVisibleInTree()) {
            return secondaryButton;
        }
        return null;
    }

    public final ListMenu getPrimaryButton() {
        if (primaryButton == null) {
            primaryButton = new ScreenButton(this, "bb", Alignment.MIDDLE_LEFT);
            getFooterPane().appendChild(primaryButton);
        }
        return primaryButton;
    }

    public final ListMenu getInputItem() {
        if (inputItem == null) {
            inputItem = new ScreenButton(this, "j", Alignment.MIDDLE_CENTER);
            getFooterPane().appendChild(inputItem);
        }
        return inputItem;
    }

    /**
     * The item is shown only when both text and data are non-null; data is stored either way. The
     * first call adds a TextItem, and later calls cast the first child to TextItem and reuse it.
     */
    public final void setInputText(String text, Object data) {
        ListMenu item = getInputItem();
        item.setData(data);
        if (data != null && text != null) {
            if (item.firstChild == null) {
                item.appendChild(new TextItem(text));
            } else {
                ((TextItem) item.firstChild).setText(text);
            }
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }

    public final ListMenu getSecondaryButton() {
        if (secondaryButton == null) {
            secondaryButton = new ScreenButton(this, "bc", Alignment.MIDDLE_RIGHT);
            getFooterPane().appendChild(secondaryButton);
        }
        return secondaryButton;
    }

    /**
     * Halves the offset, subtracts 15 and floors at 0. From a height of 320 it goes 145, 57, 13,
     * then 0, so the slide ends after four ticks. markDirty makes each step repaint.
     */
    public final boolean tick() {
        scrollY = Math.max((scrollY / 2) - 15, 0);
        markDirty();
        return scrollY == 0;
    }

    protected final void registerWithScreen(BaseWidget newParent) {
        // Every registration lists the screen, so fire dismisses it from then on.
        openScreens.addElement(this);

        super.registerWithScreen(newParent);
        // Turns the relative delay into an absolute time before the task first reads it.
        if (deadline != -1) {
            deadline += System.currentTimeMillis();
            Scheduler.instance.addTask(new CountdownTask(this));
        }

        if (AppController.effectsOn) {
            // The slide starts a full height below. The canvas height is used while the screen has
            // no height yet.
            if (this.getHeight() != 0) {
                scrollY = this.getHeight();
            } else {
                scrollY = AppController.getCanvas().getHeight();
            }
            Scheduler.instance.addTask(slide);
        }
    }

    public final void paintTree(Graphics g) {
        // The whole tree is drawn shifted by scrollY, and the shift is undone afterwards so later
        // painting is not moved.
        g.translate(0, scrollY);
        super.paintTree(g);
        g.translate(0, -scrollY);
    }

    protected final void notifyDetached(BaseWidget oldParent) {
        super.notifyDetached(oldParent);
        // Leaving openScreens before the fire call below makes that call go to super instead
        // of dismissing again.
        openScreens.removeElement(this);
        resetCaches();

        // ruleLevel 0 means no style rules of its own to clear.
        if (ruleLevel != 0) {
            AppController.clearAbove(ruleLevel);
        }

        fire();

        // Marks the canvas dirty and repaints so the area the screen covered is redrawn.
        AppCanvas canvas = AppController.getCanvas();
        canvas.dirty = true;
        canvas.repaint();
    }

    public final boolean onInputRange(byte type, int x, int y) {
        return false;
    }

    public final boolean fire() {
        if (openScreens.contains(this)) {
            removeFromParent();
            return true;
        }
        return super.fire();
    }

    public final Size measure(int maxWidth) {
        Size s = super.measure(maxWidth);
        // The height is capped at the canvas height, whatever the content asks for.
        s.height = Math.min(s.height, AppController.getCanvas().getHeight());
        return s;
    }
}
