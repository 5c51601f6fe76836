/*
 * Exercises the core's event bus and window menus in three scenarios. The first checks that a
 * subclass event reaches handlers registered for its superclass, in priority order. The second
 * checks EventSynchronizer's wait for a reply, both failing and succeeding. The third checks a
 * menu item whose click reaches a handler and whose enabled state follows a module's vote.
 * Handlers records the calls in order, and every registration uses one proxy Module.
 */
package core;

import static org.junit.Assert.*;

import core.base.BaseEvt;
import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.exception.NoReplyEvtXcp;
import core.util.EventSynchronizer;

import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.Vector;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import org.junit.Test;

public class CoreTest {
    public static class Request extends ModuleEvt {
    }

    public static class SubRequest extends Request {
    }

    public static class Reply extends ModuleEvt {
    }

    /** Records the handlers called, and replies when asked to. */
    public static class Handlers {
        public final Vector calls = new Vector();
        public boolean answer;

        public void low(Request e) {
            calls.add("low");
        }

        public void high(BaseEvt e) {
            calls.add("high");
            if (answer)
                e.reply(new Reply());
        }

        public void chosen(MenuItemChosenEvt e) {
            calls.add(e.menuSpec + "@" + e.menuContainer.getContainerType());
        }
    }

    /**
     * Implements Module with a dynamic proxy: equals compares identity, hashCode is constant, and
     * every other method returns null.
     */
    static final Module MODULE = (Module) Proxy.newProxyInstance(CoreTest.class.getClassLoader(),
            new Class[] { Module.class }, (proxy, method, args) -> method.getName().equals("equals") ? (Object) (proxy == args[0])
                    : method.getName().equals("hashCode") ? (Object) 1 : null);

    static Core core() {
        Properties types = new Properties();
        types.setProperty("TestWnd", CoreWnd.class.getName());
        // Registers the window type TestWnd as a plain CoreWnd so that createWnd can build one.
        return new Core(null, types, false);
    }

    @Test
    public void subclassEventReachesSuperclassHandlersInPriorityOrder() throws Exception {
        Core core = core();
        Handlers h = new Handlers();
        core.registerForModuleEvt(MODULE, new Request(), h, "low", 3);
        core.registerForModuleEvt(MODULE, new Request(), h, "high", 17);
        core.registerForModuleEvt(MODULE, new Reply(), h, "high", 20);
        core.postModuleEvt(new SubRequest());
        // A SubRequest reaches both Request handlers, the priority 17 one before the priority 3
        // one, and never the handler registered for Reply.
        assertEquals("[high, low]", h.calls.toString());
    }

    @Test
    public void synchronizerGetsTheReplyOrFailsOnTimeout() throws Exception {
        Core core = core();
        Handlers h = new Handlers();
        core.registerForModuleEvt(MODULE, new Request(), h, "high", 17);
        EventSynchronizer sync = new EventSynchronizer(core, MODULE);
        sync.addEventToPost(new Request());
        sync.addExpectedReplyEvent(new Reply());
        sync.setNrExpectedReplies(1);
        sync.setTimeout(200);
        try {
            // While answer is false, the handler records the call but sends no reply, so the 200
            // ms wait ends in NoReplyEvtXcp.
            sync.go(0, 17);
            fail("no reply was sent");
        } catch (NoReplyEvtXcp expected) {
        }
        h.answer = true;
        sync.reset();
        sync.addEventToPost(new Request());
        sync.addExpectedReplyEvent(new Reply());
        sync.setTimeout(-1);
        sync.go(0, 17);
        // This time the handler replies, so getReplyEvent returns the Reply it sent.
        assertTrue(sync.getReplyEvent() instanceof Reply);
    }

    @Test
    public void chosenItemReachesItsHandlerAndAFalseVoteDisablesIt() throws Exception {
        Core core = core();
        Handlers h = new Handlers();
        core.addWndMenuItem(MODULE, "TestWnd", "Tools/Search/Find...", new MenuItemParams("Find", 10));
        core.registerForWndMenuItemEvt(MODULE, "TestWnd", "Tools/Search/Find...", new MenuItemChosenEvt(), h,
                "chosen", 17);
        core.registerForWndMenuItemEnableVoting(MODULE, "TestWnd", "Tools/Search/Find...", true);
        CoreWnd wnd = core.createWnd("TestWnd", false);
        // Index 1 of the menu bar is expected to be Tools, with the Search submenu built from the
        // item's path as its first entry.
        JMenu tools = wnd.getJMenuBar().getMenu(1);
        assertEquals("Tools", tools.getText());
        JMenuItem find = ((JMenu) tools.getMenuComponent(0)).getItem(0);
        // invokeAndWait blocks until the click has run on the event dispatch thread, and only then
        // is the call record checked.
        SwingUtilities.invokeAndWait(find::doClick);
        assertEquals("[Tools/Search/Find...@TestWnd]", h.calls.toString());
        assertTrue(find.isEnabled());
        // Voting was turned on for the item at registration, so the module's false vote disables
        // it and is read back as false.
        wnd.setMenuItemEnableVote(MODULE, "Tools/Search/Find...", false);
        assertFalse(find.isEnabled());
        assertFalse(wnd.getMenuItemEnableVote(MODULE, "Tools/Search/Find..."));
        core.destroyWnd(wnd);
    }
}
