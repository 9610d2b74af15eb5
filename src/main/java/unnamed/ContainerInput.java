/*
 * Input controller for a Container that hands any key the base controller leaves unhandled to
 * handleSoftKey.
 */
package unnamed;

final class ContainerInput extends UiController {
    ContainerInput(Container container, BaseWidget root) {
        super(root);
    }

    public final boolean handleKey(byte action, int keyCode) {
        if (!super.handleKey(action, keyCode)) {
            return handleSoftKey(action, keyCode);
        }

        return true;
    }
}
