package unnamed;

/**
 * Placeholder widget used for FocusManager's arrows. The manager argument is not stored.
 */
public final class Panel2 extends Widget {
    public Panel2(FocusManager manager) {
    }
}
