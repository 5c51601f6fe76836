package nlk.IndexServer.updater;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import nlk.IndexServer.index.ISIndex;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.CMapSimilarity;
import nlk.indexer.EntryManager;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Searchable;

/**
   Keeps the searches of the index server consistent: after an upload or a change of a place's
   index it puts the new index in use (switching the place's folders when a new one came) and
   builds the MultiSearcher over all the places anew, under ISIndex's update lock.
*/
public class Updater {
  private ISIndex _isi;
  private MultiSearcher _ms;

  public Updater(ISIndex isi) {
    _isi = isi;
  }

  /** Opens the stored indexes, then asks every place found to send its index anew (it may have changed meanwhile, or been dropped). */
  public void go() {
    final Vector ids = new Vector();
    for (Iterator i = _isi.getServers(); i.hasNext();)
      ids.add(i.next());
    _isi.getUpdateLock();
    try {
      for (int i = 0; i < ids.size(); i++) {
        ISIndex.ISInfo si = _isi.getSInfo((String)ids.get(i));
        si.entryManager = new EntryManager(si.path);
      }
      rebuild();
    } finally {
      _isi.releaseUpdateLock();
    }
    new Thread("Updater") {
      public void run() {
        for (int i = 0; i < _isi.getServerInfos().size(); i++) {
          String id = ((ServerInfo)_isi.getServerInfos().get(i)).getServerId().replace(':', '_');
          _isi.notifyServer(id, ids.contains(id) ? _isi.getLastUpdate(id) : new Date(0));
        }
      }
    }.start();
  }

  public Object getCurrentSearcher() {
    return _ms;
  }

  /** The index of the place (its key) was uploaded or changed. */
  public void notify(String id) {
    ISIndex.ISInfo si = _isi.getSInfo(id);
    _isi.getUpdateLock();
    try {
      File write = new File(si.tmpDir.getWriteDir());
      boolean swap = write.isDirectory() && _isi.findSegmentDir(write) != null;
      si.tmpDir.switchDirs(swap);
      if (swap)
        si.path = _isi.findSegmentDir(new File(si.tmpDir.getReadDir())).getParent();
      si.time = new Date();
      _isi.writeTime(si.tmpDir.getReadDir(), si.time);
      si.entryManager = new EntryManager(si.path);
      rebuild();
    } catch (IOException e) {
      System.out.println("Updater: cannot switch the folders of " + id + ": " + e);
    } finally {
      _isi.releaseUpdateLock();
    }
  }

  private void rebuild() {
    Vector searchers = new Vector();
    for (Iterator i = _isi.getServers(); i.hasNext();) {
      IndexSearcher is = _isi.getSearcher((String)i.next());
      if (is != null)
        searchers.add(is);
    }
    try {
      if (_ms != null)
        _ms.close();
      _ms = searchers.isEmpty() ? null : new MultiSearcher((Searchable[])searchers.toArray(new Searchable[0]));
      if (_ms != null)
        _ms.setSimilarity(new CMapSimilarity());
    } catch (IOException e) {
      System.out.println("Updater: cannot open the searchers: " + e);
    }
  }
}
