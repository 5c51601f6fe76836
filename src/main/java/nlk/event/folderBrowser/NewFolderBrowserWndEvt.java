package nlk.event.folderBrowser;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.ObjectId;

/** Asks for a new Views window showing a folder of a place. */
public class NewFolderBrowserWndEvt extends ModuleEvt {
    public ObjectId _serverId, _folderId;

    public NewFolderBrowserWndEvt() {
    }

    public NewFolderBrowserWndEvt(Module module, ObjectId serverId, ObjectId projectId, ObjectId folderId) {
        super(module);
        _serverId = serverId;
        _folderId = folderId;
    }
}
