package core.base;

import javax.swing.JDialog;

/** A dialog over a window of the host. */
public class CoreDialog extends JDialog {
    public CoreDialog(CoreWnd parent) {
        super(parent);
    }

    public CoreDialog(CoreWnd parent, boolean modal) {
        super(parent, modal);
    }

    public void centerOnCoreWnd() {
        setLocationRelativeTo(getOwner());
    }
}
