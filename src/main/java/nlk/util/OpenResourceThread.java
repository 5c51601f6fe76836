/*
 * Runs two request-reply exchanges over the core's event bus on its own thread. First it asks for
 * a reader of the resource. Then it hands that reader on in a request to show the resource in a
 * window. Each exchange uses a fresh EventSynchronizer that posts one event and waits for the
 * matching reply. A failure in either step ends the thread with an error dialog titled with the
 * resource's name.
 */
package nlk.util;

import core.base.Core;
import core.base.Module;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;

import nlk.base.ObjectId;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;

/** Opens a resource in the window of its viewer: gets its reader from the resource manager and asks for the window. */
public class OpenResourceThread extends Thread {
    private final Core _core;
    private final Module _module;
    private final ObjectId _serverId, _folderId, _resourceId;
    private final String _name;

    public OpenResourceThread(Core core, Module module, ObjectId serverId, ObjectId folderId, ObjectId resourceId, String name,
            String viewHint) {
        super("OpenResource " + name);
        _core = core;
        _module = module;
        _serverId = serverId;
        _folderId = folderId;
        _resourceId = resourceId;
        _name = name;
    }

    public void run() {
        try {
            EventSynchronizer sync = new EventSynchronizer(_core, _module);
            sync.addEventToPost(new GetResourceReaderEvt(_module, _serverId, _folderId, _resourceId, "guest", "guest", null));
            sync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
            sync.go(0, 17);
            GetResourceReaderRepEvt rep = (GetResourceReaderRepEvt) sync.getReplyEvent();
            // The reply carries a failure instead of throwing it, so it is rethrown here to skip
            // the show step and reach the error dialog.
            if (rep._exception != null)
                throw rep._exception;
            ShowResourceInWnd_ResReaderEvt show = new ShowResourceInWnd_ResReaderEvt(_module);
            show.resReader = rep._resourceReader;
            sync = new EventSynchronizer(_core, _module);
            sync.addEventToPost(show);
            sync.addExpectedReplyEvent(new ResourceWndShownEvt());
            // Only the show exchange sets a 30000 ms timeout; the reader request keeps the
            // synchronizer's default.
            sync.setTimeout(30000);
            sync.go(0, 17);
        } catch (Exception e) {
            e.printStackTrace();
            CoreOptionPane.showMessageDialog(null, _name + ": " + e.getMessage(), _name, javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }
}
