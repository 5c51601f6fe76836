package nlk.indexer;

import core.base.Core;
import core.base.Module;
import core.util.I18N;

import java.io.File;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.resio.PrivServer;

import org.apache.lucene.index.Term;

/**
 * The index of the place of this program: opened (or built) at start, and kept up to date with
 * the changes the place reports: a resource added or changed is indexed anew, one deleted leaves
 * the index. The client loads it as a module; ServerApp calls startIndex.
 */
public class IndexerMod implements Module {

    private static IndexerMod _indexerMod;
    public I18N _i18n;

    public static IndexerMod getIndexerMod() {
        return _indexerMod;
    }

    /** Opens the index of the place and follows the place's changes (polled every second). */
    public static void startIndex() {
        final PrivServer ps = PrivServer.getPrivServer();
        new File(PrivServer.getWorkingDirectory(), ps.isRemote() ? "remote" : "local").mkdir();
        final ObjectId watcher = new ObjectId();
        ps.getMessages(watcher);
        CMIndex.init(false);
        new Timer("IndexerMod", true).schedule(new TimerTask() {
            public void run() {
                Vector msgs = ps.getMessages(watcher);
                for (int i = 0; i < msgs.size(); i++)
                    indexChange((Hashtable) msgs.get(i));
            }
        }, 1000, 1000);
    }

    static void indexChange(Hashtable msg) {
        String type = (String) msg.get("message.type");
        ObjectId id = (ObjectId) msg.get("resource.id");
        if (id == null || type.equals("ResourceRead") || type.equals("ResourceReaderRequested"))
            return;
        CMIndex.delete(new Term("rid", id.toString()));
        if (type.equals("FolderDeleted"))
            CMIndex.delete(new Term("parents", id.toString()));
        else if (!type.equals("ResourceDeleted"))
            new DocumentBuilder(id.toString()).run();
    }

    public void initialize(Core core) {
        _indexerMod = this;
        _i18n = new I18N(this);
    }

    public String getName() {
        return _i18n.getString("Module_Name");
    }

    public String getVersion() {
        return "1.0";
    }

    public String getDescription() {
        return _i18n.getString("Module_Description");
    }

    public String getAuthorAddress() {
        return "";
    }

    public void registerDSTypes() {
    }

    public void registerPopupTypes() {
    }

    public void addMenus() {
    }

    public void addEvtHandlers() {
    }

    public void addDSInstances() {
    }

    public void getFromCore() {
    }

    public void initCompleted() {
        startIndex();
    }

    public boolean okToTerminate() {
        return true;
    }

    public void preliminaryCleanup() {
    }

    public void finalCleanup() {
        CMIndex.closeAll();
    }
}
