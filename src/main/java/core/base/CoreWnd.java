package core.base;

import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidModuleXcp;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;

/**
 * A window of the host: Core builds it from the window-type table, gives it a File menu and the
 * menus the modules added for its type, and tells the modules when it opens and closes.
 * A window class of its own overrides getContainerType; otherwise the type it was made for is kept.
 */
public class CoreWnd extends JFrame implements CoreMenuContainer {
    protected Core _core;
    String _wndType;
    private MenuHolder _menus;
    private boolean _restrictSize, _fitContents, _pack;

    public CoreWnd(Core core) {
        _core = core;
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    public String getContainerType() {
        return _wndType;
    }

    public void init(boolean delayKnowledge) {
        _menus = new MenuHolder(_core, this, "W|" + getContainerType());
        JMenuBar bar = new JMenuBar();
        _menus.build(bar, new String[] { "File" });
        setJMenuBar(bar);
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                _core.wndOpened(CoreWnd.this);
            }

            public void windowClosing(WindowEvent e) {
                _core.destroyWnd(CoreWnd.this);
            }
        });
    }

    public void setMenuItemEnableVote(Module module, String path, boolean vote)
            throws InvalidModuleXcp, InvalidMenuItemXcp {
        _menus.setVote(module, path, vote);
    }

    public boolean getMenuItemEnableVote(Module module, String path) throws InvalidModuleXcp, InvalidMenuItemXcp {
        return _menus.getVote(module, path);
    }

    public void restrictSizeToVisibleAreaOnOpen(boolean b) {
        _restrictSize = b;
    }

    public void fitContentsOnOpen(boolean b) {
        _fitContents = b;
    }

    public void packWhenOpened(boolean b) {
        _pack = b;
    }

    /** On first showing: packs, grows to the contents' preferred size and keeps inside the screen, as asked. */
    public void setVisible(boolean b) {
        if (b && !isDisplayable()) {
            if (_pack)
                pack();
            if (_fitContents) {
                Dimension pref = getPreferredSize();
                setSize(Math.max(getWidth(), pref.width), Math.max(getHeight(), pref.height));
            }
            if (_restrictSize) {
                Rectangle area = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
                setSize(Math.min(getWidth(), area.width), Math.min(getHeight(), area.height));
            }
        }
        super.setVisible(b);
    }
}
