package core.base;

/** A separator line at a position of a menu. */
public class MenuSeparatorParams extends MenuItemParams {
    public MenuSeparatorParams(int position) {
        super(null, position);
    }
}
