package core.util;

import java.awt.Component;
import javax.swing.JOptionPane;

/** Modal messages and questions over a window of the host. */
public class CoreOptionPane {
    /** Returns the index of the chosen option, -1 when the dialog was closed. */
    public static int showMessage(Component parent, String title, String message, Object[] options, Object initial) {
        return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, initial);
    }

    public static void showMessage(Component parent, String title, String message, int messageType) {
        JOptionPane.showMessageDialog(parent, message, title, messageType);
    }

    public static void showMessageDialog(Component parent, String message, String title, int messageType) {
        JOptionPane.showMessageDialog(parent, message, title, messageType);
    }

    /** 0 means yes. */
    public static int showConfirmDialog(Component parent, String message) {
        return JOptionPane.showConfirmDialog(parent, message, null, JOptionPane.YES_NO_OPTION);
    }
}
