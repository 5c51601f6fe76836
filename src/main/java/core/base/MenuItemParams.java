package core.base;

import javax.swing.KeyStroke;

/** How a menu item is shown: its label, its position among its siblings, mnemonic and accelerator. */
public class MenuItemParams extends MenuParams {
    public KeyStroke _accelerator;

    public MenuItemParams(String label, int position) {
        super(label, position);
    }

    public MenuItemParams(String label, int position, int mnemonic) {
        super(label, position, mnemonic);
    }

    public MenuItemParams(String label, int position, int mnemonic, KeyStroke accelerator) {
        super(label, position, mnemonic);
        _accelerator = accelerator;
    }
}
