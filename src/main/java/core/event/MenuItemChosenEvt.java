package core.event;

import core.base.CoreMenuContainer;

/** A menu item was chosen: menuSpec is its path, menuContainer the window or popup that holds it. */
public class MenuItemChosenEvt extends ModuleEvt {
    public String menuSpec;
    public CoreMenuContainer menuContainer;

    public MenuItemChosenEvt() {
    }

    public MenuItemChosenEvt(String menuSpec, CoreMenuContainer menuContainer) {
        this.menuSpec = menuSpec;
        this.menuContainer = menuContainer;
    }
}
