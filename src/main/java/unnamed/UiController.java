package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Tracks the current widget under root and moves it on key and pointer input; focusables are extra
 * widgets offered key events the current one didn't take.
 */
public class UiController {

  public BaseWidget root;
  protected BaseWidget current;
  private Vector focusables;

  /**
   * Value for the ancestor table in updateCurrent; only the keys matter.
   */
  private static final Object sentinel = new Object();

  public UiController(BaseWidget root) {
    this.root = root;
  }

  public final BaseWidget getCurrent() {
    return current;
  }

  public final BaseWidget peekCurrent() {
    return current;
  }

  public final void clearCurrent() {
    updateCurrent(null, false);
  }

  /**
   * Null and duplicates are ignored; the list is created on first add.
   */
  public final void addFocusable(BaseWidget child) {
    if (child == null) {
      return;
    }
    if (focusables == null) {
      focusables = new Vector();
    }
    if (!focusables.contains(child)) {
      focusables.addElement(child);
    }
  }

  public final void removeFocusable(BaseWidget child) {
    if (child == null) {
      return;
    }
    if (focusables == null) {
      return;
    }
    else if (focusables.contains(child)) {
      focusables.removeElement(child);
    }
  }

  public final void setCurrent(BaseWidget widget) {
    updateCurrent(widget, false);
  }

  /**
   * Setting the same widget does nothing. Hovered widgets being left get input byte 31. The
   * new one gets 30 at once if immediate is set or it has any nonzero offset or size,
   * otherwise later through an Updater task.
   */
  private void updateCurrent(BaseWidget widget, boolean immediate) {
    if (current == widget) {
      return;
    }
    else {
      Hashtable ancestors = new Hashtable();
      for (BaseWidget node = widget; node != null; node = node.parent) {
        ancestors.put(node, sentinel);
      }
      BaseWidget removed = current;
      current = widget;
      // Stops at the first ancestor shared with the new current widget, which keeps its state.
      while (removed != null && !ancestors.containsKey(removed)) {
        if (removed.isHovered()) {
          removed.onInputByte((byte) 31);
        }
        removed = removed.parent;
      }
      if (current != null) {
        if (immediate ||
            ((current.offsetX | current.offsetY | current.getWidth() | current.getHeight()) !=
            0)) {
          current.onInputByte((byte) 30);
        }
        else {
          Scheduler.instance.addTask(new Updater(this));
        }
      }
    }
  }

  /**
   * Widget to move to when no target lies in the direction; null here ends the move.
   */
  protected BaseWidget findFallback(BaseWidget widget, boolean forward) {
    return null;
  }

  private void moveFocusFrom(
      BaseWidget widget, boolean forward, Alignment align, boolean forceWrap,
      boolean absolute) {
    if (widget == null) {
      widget = root;
    }
    // Moving back from prevArrow, or forward from nextArrow, first scrolls the manager toward
    // that arrow until it is fully visible.
    if (widget instanceof ScrollArrow) {
      FocusManager focus = widget.getFocusManager();
      if (widget == focus.prevArrow && !forward) {
        if (!focus.isFullyVisible(widget)) {
          focus.scrollToChild(widget, true);
          return;
        }
      }
      else if (widget == focus.nextArrow && forward) {
        if (!focus.isFullyVisible(widget)) {
          focus.scrollToChild(widget, true);
          return;
        }
      }
    }
    BaseWidget target = widget.findFocusTarget(align, widget, forward, true, forceWrap, absolute, true);
    if (widget != root && target == null) {
      target = findFallback(widget, forward);
    }
    if (target != null) {
      FocusManager focus;
      if ((focus = target.getFocusManager()) != null) {
        boolean byStep = widget != root;
        if (byStep) {
          // True when moving forward to a widget lower on screen, or backward to one not lower.
          byStep = !(forward ^ target.getAbsoluteY() > widget.getAbsoluteY());
        }
        if (focus.scrollToChild(target, byStep)) {
          boolean arrow;
          // Landing on an arrow makes it current at once and continues the move from it.
          updateCurrent(target, arrow = target instanceof ScrollArrow);
          if (arrow) {
            moveFocusFrom(target, forward, align, forceWrap, absolute);
          }
        }
      }
      else {
        updateCurrent(target, false);
      }
    }
  }

  /**
   * In a vertical StackLayout, STRETCH_LEFT and STRETCH_RIGHT moves search without wrap or
   * absolute positions, as do STRETCH_BOTTOM and STRETCH_TOP in a horizontal one; every other move
   * uses both.
   */
  public final void moveFocus(boolean forward, Alignment align) {
    if (current != null && current.parent != null) {
      LayoutManager lm = current.parent.getLayout();
      if (lm instanceof StackLayout) {
        StackLayout slayout = (StackLayout) lm;
        if (!slayout.horizontal) {
          if (align == Alignment.STRETCH_LEFT || align == Alignment.STRETCH_RIGHT) {
            moveFocusFrom(current, forward, align, false, false);
            return;
          }
        }
        else {
          if (align == Alignment.STRETCH_BOTTOM || align == Alignment.STRETCH_TOP) {
            moveFocusFrom(current, forward, align, false, false);
            return;
          }
        }
      }
    }
    moveFocusFrom(current, forward, align, true, true);
  }

  public final void reset() {
    updateCurrent(null, false);
    moveFocus(true, null);
  }

  /**
   * Order: the current widget, then for types 11 and 12 the focusables newest first, then key codes
   * 1, 2, 4 and 8 become focus moves. Returns whether the key was used.
   */
  public boolean handleKey(byte type, int keyCode) {
    if (current != null && current.onInput(type, keyCode)) {
      return true;
    }
    if ((type == 11 || type == 12) && focusables != null && !focusables.isEmpty()) {
      for (int i = focusables.size() - 1; i >= 0; i--) {
        BaseWidget child;
        if ((child = (BaseWidget) focusables.elementAt(i)) != null && child.isVisibleInTree() &&
            child.isInNavigator() && child.isFocusable() && child.onKeyCode(keyCode) && child.onInputLate(type, keyCode)) {
          return true;
        }
      }
    }
    switch (type) {
      case 11:
      case 12:
        switch (keyCode) {
          case 1:
            moveFocus(false, Alignment.STRETCH_BOTTOM);
            return true;
          case 2:
            moveFocus(true, Alignment.STRETCH_TOP);
            return true;
          case 4:
            moveFocus(false, Alignment.STRETCH_LEFT);
            return true;
          case 8:
            moveFocus(true, Alignment.STRETCH_RIGHT);
            return true;
          default:
            return false;
        }
    }
    return false;
  }

  protected final boolean handleSoftKey(byte type, int keyCode) {
    switch (type) {
      case 11:
      case 12:
        Binding binding;
        // Key codes 32 and 64 go to the binding of the "o" navigator's content; 32 with no visible
        // binding falls back to key 16. True whenever that content exists.
        if (keyCode == 32 || keyCode == 64) {
          Container container = ((Navigator) root.findByName("o")).getContent();
          if (container == null) {
            return false;
          }
          else if ((binding = container.bindingFor(keyCode)) != null && binding.isVisible()) {
            binding.fire();
          }
          else if (keyCode == 32) {
            handleKey(type, 16);
          }
          return true;
        }
    }
    return false;
  }

  /**
   * Subtracts every ancestor's offset to get root coordinates, then passes the event to the widget
   * at that point.
   */
  public boolean handlePointer(byte type, int xCoord, int yCoord) {
    BaseWidget widget = root.parent;
    for (; widget != null; widget = widget.parent) {
      xCoord -= widget.offsetX;
      yCoord -= widget.offsetY;
    }
    BaseWidget target;
    if ((target = root.findAt(xCoord, yCoord)) != null) {
      return target.onInputRange(type, xCoord, yCoord);
    }
    else {
      return false;
    }
  }
}
