/*
 * Builds one container's Swing menus as a tree of Nodes: the built-in menus first, then every path
 * Core holds for the key, each path split on "/" into nested nodes. Each node's children are
 * sorted by position and turned into menus, separators or items. Each item is kept in _items by
 * its full path, so apply can enable it from this container's own copy of the votes. Choosing an
 * item goes back to Core under the "WI|" or "PI|" form of the key.
 */
package core.base;

import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidModuleXcp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The menus of one window or popup: built from the paths the modules added ("Tools/Search/Web
 * Information..." names an item of the menu "Search" of the menu "Tools"; a menu no module
 * described is labelled with its name), with the enable votes of this container.
 */
class MenuHolder {
    private final Core _core;
    private final CoreMenuContainer _container;
    private final String _key;
    private final Map _items = new HashMap();
    /**
     * A private copy per container, since getDefaultVotes copies each path's map, so a vote here
     * changes neither the defaults nor other windows.
     */
    private final Map _votes;

    MenuHolder(Core core, CoreMenuContainer container, String key) {
        _core = core;
        _container = container;
        _key = key;
        _votes = core.getDefaultVotes(key);
    }

    /** Fills the root (a JMenuBar or a JPopupMenu) with the menus of this container's type. */
    void build(JComponent root, String[] builtInMenus) {
        Node top = new Node("");
        for (int i = 0; i < builtInMenus.length; i++)
            top.child(builtInMenus[i]).params = new MenuParams(builtInMenus[i], Integer.MIN_VALUE + i);
        List entries = _core.getMenuEntries(_key);
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.get(i);
            Node node = top;
            // "Tools/Search/Web Information..." gives three names, reusing the Tools and
            // Tools/Search nodes if an earlier entry made them.
            String[] names = ((String) entry[0]).split("/");
            for (int j = 0; j < names.length; j++)
                node = node.child(names[j]);
            node.params = (MenuParams) entry[1];
        }
        top.fill(root);
        // Runs after fill so that _items holds the items; paths with votes but no item are skipped
        // by apply.
        for (Iterator it = _votes.keySet().iterator(); it.hasNext();)
            apply((String) it.next());
    }

    void setVote(Module module, String path, boolean vote) throws InvalidModuleXcp, InvalidMenuItemXcp {
        // votesOf throws first, so an unknown path or module never adds a vote.
        votesOf(module, path).put(module, Boolean.valueOf(vote));
        apply(path);
    }

    boolean getVote(Module module, String path) throws InvalidModuleXcp, InvalidMenuItemXcp {
        return ((Boolean) votesOf(module, path).get(module)).booleanValue();
    }

    private Map votesOf(Module module, String path) throws InvalidModuleXcp, InvalidMenuItemXcp {
        Map byModule = (Map) _votes.get(path);
        if (byModule == null)
            throw new InvalidMenuItemXcp(path);
        // Only modules with a default vote on this path may vote; a null module gives a null
        // message.
        if (!byModule.containsKey(module))
            throw new InvalidModuleXcp(module == null ? null : module.getName());
        return byModule;
    }

    /** An item is enabled while every module that votes on it votes yes. */
    private void apply(String path) {
        JMenuItem item = (JMenuItem) _items.get(path);
        if (item != null)
            item.setEnabled(!((Map) _votes.get(path)).containsValue(Boolean.FALSE));
    }

    private class Node {
        final String path;
        MenuParams params;
        final List children = new ArrayList();

        Node(String path) {
            this.path = path;
        }

        Node child(String name) {
            // The root's path is empty, so its children get bare names and deeper nodes get full
            // paths, which is what siblings are matched on.
            String childPath = path.length() == 0 ? name : path + "/" + name;
            for (int i = 0; i < children.size(); i++)
                if (((Node) children.get(i)).path.equals(childPath))
                    return (Node) children.get(i);
            Node node = new Node(childPath);
            children.add(node);
            return node;
        }

        int position() {
            // Nodes that no module described sort after all others.
            return params == null ? Integer.MAX_VALUE : params._position;
        }

        void fill(JComponent menu) {
            // Compares rather than subtracting, since pa - pb would overflow between MIN_VALUE and
            // MAX_VALUE; the sort is stable, so equal positions keep their insertion order.
            Collections.sort(children, new Comparator() {
                public int compare(Object a, Object b) {
                    int pa = ((Node) a).position(), pb = ((Node) b).position();
                    return pa < pb ? -1 : pa == pb ? 0 : 1;
                }
            });
            for (int i = 0; i < children.size(); i++) {
                Node node = (Node) children.get(i);
                // Must come before the item branch, since MenuSeparatorParams extends
                // MenuItemParams; a JMenuBar root gets no separator.
                if (node.params instanceof MenuSeparatorParams) {
                    if (menu instanceof JMenu)
                        ((JMenu) menu).addSeparator();
                    else if (menu instanceof JPopupMenu)
                        ((JPopupMenu) menu).addSeparator();
                } else if (!node.children.isEmpty() || !(node.params instanceof MenuItemParams)) {
                    JMenu sub = new JMenu(node.label());
                    if (node.params != null && node.params._mnemonic != 0)
                        sub.setMnemonic(node.params._mnemonic);
                    node.fill(sub);
                    menu.add(sub);
                } else {
                    menu.add(node.item());
                }
            }
        }

        String label() {
            return params != null && params._label != null ? params._label
                    : path.substring(path.lastIndexOf('/') + 1);
        }

        JMenuItem item() {
            MenuItemParams p = (MenuItemParams) params;
            JMenuItem item = new JMenuItem(label());
            if (p._mnemonic != 0)
                item.setMnemonic(p._mnemonic);
            if (p._accelerator != null)
                item.setAccelerator(p._accelerator);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // "W|type" becomes "WI|type", the key registerForWndMenuItemEvt uses;
                    // menuItemChosen appends "|path".
                    _core.menuItemChosen(_container, _key.charAt(0) + "I" + _key.substring(1), path);
                }
            });
            _items.put(path, item);
            return item;
        }
    }
}
