/*
 * Shows a form with a name and a description and writes the accepted values into a ResourceInfo.
 * The dialog repeats until the user cancels or submits a valid name, and it reports whether the
 * info changed.
 */
package nlk.util.resourceChoosers;

import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.Component;
import java.awt.GridLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nlk.base.ResourceInfo;

/** The properties of a resource (name, description), edited in a dialog. */
public class EditLinkDialog {
    private static final I18N I18N = new I18N("nlk.util.resourceChoosers.encodings.EditLinkDialog");

    /** A name a place can store: not empty, no path separators, not hidden (a leading dot). */
    public static boolean isResourceNameValid(String name) {
        // For example, "map.cmap" passes, while "  ", "a/b" and ".hidden" fail; the leading-dot
        // check runs on the untrimmed name.
        return name != null && name.trim().length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !name.startsWith(".");
    }

    /** Edits the info in place; true when the user changed it. */
    public static boolean editResourceProperties(ResourceInfo ri, boolean isNew, boolean isLink, Object owner, Component parent) {
        JTextField name = new JTextField(ri.getResourceName(), 30);
        JTextField description = new JTextField(ri.getResourceDescription(), 30);
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(new JLabel(I18N.getString("Name")));
        panel.add(name);
        panel.add(new JLabel(I18N.getString("Description")));
        panel.add(description);
        // The same panel is shown again after an invalid name, so the user's entries survive the
        // error message.
        while (JOptionPane.showConfirmDialog(parent, panel, I18N.getString("Title"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            if (!isResourceNameValid(name.getText())) {
                CoreOptionPane.showMessageDialog(parent, I18N.getString("InvalidName"), I18N.getString("Title"), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            String n = name.getText().trim(), d = description.getText().trim();
            // Values are compared after trimming, and a null description counts as empty, so
            // confirming without edits returns false and leaves the info untouched.
            if (n.equals(ri.getResourceName()) && d.equals(ri.getResourceDescription() == null ? "" : ri.getResourceDescription()))
                return false;
            ri.setResourceName(n);
            ri.setResourceDescription(d);
            return true;
        }
        return false;
    }
}
