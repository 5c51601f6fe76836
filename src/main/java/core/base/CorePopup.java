package core.base;

import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidModuleXcp;

import java.awt.Component;
import javax.swing.JPopupMenu;

/**
 * A popup menu of a type ("FolderBrowserWndPopup", "CMapWndConceptPopup", ...) over a component of
 * a window, holding the items the modules added for that type. Before it shows, PopupOpeningEvt
 * lets the modules vote on its items.
 */
public class CorePopup extends JPopupMenu implements CoreMenuContainer {
    private final Core _core;
    private final String _popupType;
    private final Component _component;
    private final CoreWnd _wnd;
    private final MenuHolder _menus;

    public CorePopup(Core core, String popupType, Component component, CoreWnd wnd) {
        _core = core;
        _popupType = popupType;
        _component = component;
        _wnd = wnd;
        _menus = new MenuHolder(core, this, "P|" + popupType);
        _menus.build(this, new String[0]);
    }

    public String getContainerType() {
        return _popupType;
    }

    public Component getPopupComponent() {
        return _component;
    }

    public CoreWnd getComponentsWindow() {
        return _wnd;
    }

    public void setMenuItemEnableVote(Module module, String path, boolean vote)
            throws InvalidModuleXcp, InvalidMenuItemXcp {
        _menus.setVote(module, path, vote);
    }

    public boolean getMenuItemEnableVote(Module module, String path) throws InvalidModuleXcp, InvalidMenuItemXcp {
        return _menus.getVote(module, path);
    }

    /** Lets the modules vote, then shows the popup at (x, y) of its component. */
    public void showPopup(int x, int y) {
        _core.popupOpening(this);
        show(_component, x, y);
    }
}
