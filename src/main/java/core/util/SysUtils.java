package core.util;

import java.awt.Dialog;
import java.awt.Toolkit;

public class SysUtils {
    /** The modifier of menu shortcuts on this platform (Ctrl, or Command on a Mac). */
    public static int metaMask() {
        return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    }

    public static void centerDialog(Dialog dialog) {
        dialog.setLocationRelativeTo(dialog.getOwner());
    }
}
