package core.base;

/** How a menu (a path that holds items) is shown: its label, its position among its siblings, its mnemonic. */
public class MenuParams {
    public String _label;
    public int _position;
    public int _mnemonic;

    public MenuParams(String label, int position) {
        this(label, position, 0);
    }

    public MenuParams(String label, int position, int mnemonic) {
        _label = label;
        _position = position;
        _mnemonic = mnemonic;
    }
}
