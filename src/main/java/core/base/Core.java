package core.base;

import core.event.PopupOpeningEvt;
import core.event.WndClosedEvt;
import core.event.WndOpenedEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;
import core.exception.InvalidWndTypeXcp;
import core.exception.WndCreationXcp;
import core.event.MenuItemChosenEvt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The module host. It loads the modules and runs their life cycle, carries the events between
 * them, builds the windows of the window-type table with the menus the modules added, and shows
 * the popups.
 * <p>
 * A registration is (pattern event, handler, method name, priority). An event reaches, in the
 * posting thread, every handler whose pattern class it is an instance of, the higher priorities
 * first and equal priorities in the order they were registered.
 */
public class Core {
    private final Object _appSettings;
    private final Properties _wndTypes;
    private final boolean _exitWhenLastWndCloses;
    private final List _modules = new ArrayList();
    private final Vector _wnds = new Vector();
    /** Registrations by key: "M" module events, "W|type" window events, "P|type" popup events,
     *  "WI|type|path" and "PI|type|path" menu items. */
    private final Map _regs = new HashMap();
    /** Menu entries ({path, params}) by "W|type" or "P|type". */
    private final Map _menus = new HashMap();
    /** Default enable votes by "W|type" or "P|type": path -> (module -> vote). */
    private final Map _votes = new HashMap();

    public Core(Object appSettings, Properties wndTypes, boolean exitWhenLastWndCloses) {
        _appSettings = appSettings;
        _wndTypes = wndTypes;
        _exitWhenLastWndCloses = exitWhenLastWndCloses;
    }

    public Object getAppSettings() {
        return _appSettings;
    }

    /** Loads the modules by class name, then runs each step of their start for all of them in turn. */
    public void loadModules(String[] classNames) throws Exception {
        List loaded = new ArrayList();
        for (int i = 0; i < classNames.length; i++)
            loaded.add(Class.forName(classNames[i]).newInstance());
        _modules.addAll(loaded);
        for (int i = 0; i < loaded.size(); i++) ((Module) loaded.get(i)).initialize(this);
        for (int i = 0; i < loaded.size(); i++) ((Module) loaded.get(i)).registerDSTypes();
        for (int i = 0; i < loaded.size(); i++) ((Module) loaded.get(i)).registerPopupTypes();
        for (int i = 0; i < loaded.size(); i++) ((Module) loaded.get(i)).addMenus();
        for (int i = 0; i < loaded.size(); i++) ((Module) loaded.get(i)).addEvtHandlers();
        for (int i = 0; i < loaded.size(); i++) ((Module) loaded.get(i)).addDSInstances();
        for (int i = 0; i < loaded.size(); i++) ((Module) loaded.get(i)).getFromCore();
        for (int i = 0; i < loaded.size(); i++) ((Module) loaded.get(i)).initCompleted();
    }

    public String[] getModuleList() {
        String[] names = new String[_modules.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = _modules.get(i).getClass().getName();
        return names;
    }

    /** Ends the program when every module agrees: cleanup, then exit. */
    public boolean exit() {
        for (int i = 0; i < _modules.size(); i++)
            if (!((Module) _modules.get(i)).okToTerminate())
                return false;
        for (int i = 0; i < _modules.size(); i++) {
            try {
                ((Module) _modules.get(i)).preliminaryCleanup();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < _modules.size(); i++) ((Module) _modules.get(i)).finalCleanup();
        System.exit(0);
        return true;
    }

    // ---- events

    public void registerForModuleEvt(Module module, BaseEvt pattern, Object handler, String methodName, int priority)
            throws InvalidParameterXcp {
        register("M", module, pattern, handler, methodName, priority);
    }

    public void registerForWndEvt(Module module, String wndType, BaseEvt pattern, Object handler, String methodName,
            int priority) throws InvalidParameterXcp {
        register("W|" + wndType, module, pattern, handler, methodName, priority);
    }

    public void registerForPopupEvt(Module module, String popupType, BaseEvt pattern, Object handler,
            String methodName, int priority) throws InvalidParameterXcp {
        register("P|" + popupType, module, pattern, handler, methodName, priority);
    }

    public void registerForWndMenuItemEvt(Module module, String wndType, String path, BaseEvt pattern,
            Object handler, String methodName, int priority) throws InvalidParameterXcp {
        register("WI|" + wndType + "|" + path, module, pattern, handler, methodName, priority);
    }

    public void registerForPopupMenuItemEvt(Module module, String popupType, String path, BaseEvt pattern,
            Object handler, String methodName, int priority) throws InvalidParameterXcp {
        register("PI|" + popupType + "|" + path, module, pattern, handler, methodName, priority);
    }

    /** Posts the event to the module-event handlers whose pattern it matches. */
    public void postModuleEvt(BaseEvt evt) throws EvtHandlersFailedXcp, InvalidParameterXcp {
        post("M", evt);
    }

    private void register(String key, Module module, BaseEvt pattern, Object handler, String methodName,
            int priority) throws InvalidParameterXcp {
        Method method = null;
        Method[] methods = handler.getClass().getMethods();
        for (int i = 0; i < methods.length && method == null; i++) {
            Class[] types = methods[i].getParameterTypes();
            if (methods[i].getName().equals(methodName) && types.length == 1
                    && types[0].isAssignableFrom(pattern.getClass()))
                method = methods[i];
        }
        if (method == null)
            throw new InvalidParameterXcp("no public method " + methodName + "(" + pattern.getClass().getName()
                    + ") in " + handler.getClass().getName());
        synchronized (_regs) {
            List regs = (List) _regs.get(key);
            if (regs == null)
                _regs.put(key, regs = new CopyOnWriteArrayList());
            int at = 0;
            while (at < regs.size() && ((Reg) regs.get(at))._priority >= priority)
                at++;
            regs.add(at, new Reg(pattern.getClass(), handler, method, priority));
        }
    }

    void post(String key, BaseEvt evt) throws EvtHandlersFailedXcp {
        List regs;
        synchronized (_regs) {
            regs = (List) _regs.get(key);
        }
        if (regs == null)
            return;
        evt._core = this;
        StringBuffer failures = null;
        for (int i = 0; i < regs.size(); i++) {
            Reg reg = (Reg) regs.get(i);
            if (!reg._pattern.isInstance(evt))
                continue;
            try {
                reg._method.invoke(reg._handler, new Object[] { evt });
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                cause.printStackTrace();
                failures = (failures == null ? new StringBuffer() : failures.append("; "))
                        .append(reg._method.getName()).append(": ").append(cause);
            }
        }
        if (failures != null)
            throw new EvtHandlersFailedXcp(failures.toString());
    }

    private static class Reg {
        final Class _pattern;
        final Object _handler;
        final Method _method;
        final int _priority;

        Reg(Class pattern, Object handler, Method method, int priority) {
            _pattern = pattern;
            _handler = handler;
            _method = method;
            _priority = priority;
        }
    }

    // ---- menus and votes

    public void addWndMenu(Module module, String wndType, String path, MenuParams params) {
        addMenuEntry("W|" + wndType, path, params);
    }

    public void addWndMenuItem(Module module, String wndType, String path, MenuItemParams params) {
        addMenuEntry("W|" + wndType, path, params);
    }

    public void addPopupMenu(Module module, String popupType, String path, MenuParams params) {
        addMenuEntry("P|" + popupType, path, params);
    }

    public void addPopupMenuItem(Module module, String popupType, String path, MenuItemParams params) {
        addMenuEntry("P|" + popupType, path, params);
    }

    public void registerForWndMenuItemEnableVoting(Module module, String wndType, String path, boolean vote) {
        addVote("W|" + wndType, module, path, vote);
    }

    public void registerForPopupMenuItemEnableVoting(Module module, String popupType, String path, boolean vote) {
        addVote("P|" + popupType, module, path, vote);
    }

    private synchronized void addMenuEntry(String key, String path, MenuParams params) {
        List entries = (List) _menus.get(key);
        if (entries == null)
            _menus.put(key, entries = new ArrayList());
        entries.add(new Object[] { path, params });
    }

    private synchronized void addVote(String key, Module module, String path, boolean vote) {
        Map byPath = (Map) _votes.get(key);
        if (byPath == null)
            _votes.put(key, byPath = new HashMap());
        Map byModule = (Map) byPath.get(path);
        if (byModule == null)
            byPath.put(path, byModule = new LinkedHashMap());
        byModule.put(module, Boolean.valueOf(vote));
    }

    /** The menu entries of a window ("W|type") or popup ("P|type"), in the order they were added. */
    synchronized List getMenuEntries(String key) {
        List entries = (List) _menus.get(key);
        return entries == null ? new ArrayList() : new ArrayList(entries);
    }

    /** A fresh copy of the default votes of a window or popup type. */
    synchronized Map getDefaultVotes(String key) {
        Map copy = new HashMap();
        Map byPath = (Map) _votes.get(key);
        if (byPath != null)
            for (java.util.Iterator it = byPath.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                copy.put(e.getKey(), new LinkedHashMap((Map) e.getValue()));
            }
        return copy;
    }

    void menuItemChosen(CoreMenuContainer container, String key, String path) {
        try {
            post(key + "|" + path, new MenuItemChosenEvt(path, container));
        } catch (EvtHandlersFailedXcp e) {
            // each failed handler has printed its trace
        }
    }

    // ---- windows and popups

    /** Builds a window of a type of the window-type table; it is shown by the caller. */
    public CoreWnd createWnd(String wndType, boolean delayKnowledge) throws InvalidWndTypeXcp, WndCreationXcp {
        String className = _wndTypes.getProperty(wndType);
        if (className == null)
            throw new InvalidWndTypeXcp(wndType);
        CoreWnd wnd;
        try {
            wnd = (CoreWnd) Class.forName(className).getConstructor(new Class[] { Core.class })
                    .newInstance(new Object[] { this });
            wnd._wndType = wndType;
            wnd.init(delayKnowledge);
        } catch (Exception e) {
            e.printStackTrace();
            throw new WndCreationXcp(wndType + ": " + e);
        }
        _wnds.add(wnd);
        return wnd;
    }

    public Enumeration getAllWndInstances(String wndType) throws InvalidWndTypeXcp {
        if (_wndTypes.getProperty(wndType) == null)
            throw new InvalidWndTypeXcp(wndType);
        Vector found = new Vector();
        synchronized (_wnds) {
            for (int i = 0; i < _wnds.size(); i++)
                if (wndType.equals(((CoreWnd) _wnds.get(i)).getContainerType()))
                    found.add(_wnds.get(i));
        }
        return found.elements();
    }

    /** Closes the window and tells the modules; the program ends with its last window when so made. */
    public void destroyWnd(CoreWnd wnd) {
        if (!_wnds.remove(wnd))
            return;
        wnd.dispose();
        postWndEvt(wnd, new WndClosedEvt(wnd));
        if (_exitWhenLastWndCloses && _wnds.isEmpty())
            exit();
    }

    void postWndEvt(CoreWnd wnd, BaseEvt evt) {
        try {
            post("W|" + wnd.getContainerType(), evt);
        } catch (EvtHandlersFailedXcp e) {
            // each failed handler has printed its trace
        }
    }

    void wndOpened(CoreWnd wnd) {
        postWndEvt(wnd, new WndOpenedEvt(wnd));
    }

    void popupOpening(CorePopup popup) {
        try {
            post("P|" + popup.getContainerType(), new PopupOpeningEvt(popup));
        } catch (EvtHandlersFailedXcp e) {
            // each failed handler has printed its trace
        }
    }
}
