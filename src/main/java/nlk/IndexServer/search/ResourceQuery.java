package nlk.IndexServer.search;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

import nlk.IndexServer.index.ISIndex;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.indexer.CMQueryParser;
import nlk.indexer.MasterACL;
import nlk.indexer.ResourceSearchResult;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;

/**
   One query to the index server, answered on the stream: a ResourceSearchResult per hit in the
   window (startHit, numberOfHits) over the indexes of all the places, leaving out the folders that
   the place's MasterACL does not let everyone read; for the data type "containsList" the ids of the
   places held instead.
*/
public class ResourceQuery {
  private ISIndex _isi;
  private String _phrase;
  private Vector _datatypes;
  private ObjectOutputStream _out;
  private int _start, _count;

  public ResourceQuery(ISIndex isi, String phrase, Object a, Object b, String c, Object d, Vector datatypes,
      Vector types, ObjectOutputStream out, boolean offByOne, int startHit, int numberOfHits) {
    _isi = isi;
    _phrase = phrase;
    _datatypes = datatypes;
    _out = out;
    _start = startHit;
    _count = numberOfHits;
  }

  /** The answer to a query refused because too many run. */
  public void tooBusy() throws IOException {
    _out.writeObject("tooBusy");
    _out.flush();
  }

  public void run() throws IOException {
    if (_datatypes != null && _datatypes.contains("containsList")) {
      Vector ids = _isi.containsList();
      for (int i = 0; i < ids.size(); i++)
        _out.writeObject(ids.get(i));
      _out.flush();
      return;
    }
    Query q = new CMQueryParser().parse(_phrase);
    try {
      _isi.getQueryLock();
    } catch (Exception e) {
      return;
    }
    try {
      MultiSearcher ms = _isi.getMS();
      if (ms == null || q == null)
        return;
      Hits hits = ms.search(q);
      int end = Math.min(hits.length(), _start + _count);
      for (int i = _start; i < end; i++) {
        Document doc = hits.doc(i);
        String sid = doc.get("sid"), pid = doc.get("pid");
        MasterACL macl = _isi.contains(sid) ? _isi.getMACL(sid) : null;
        if (macl != null && pid != null && macl.hasReadData(new ObjectId(pid)) && !macl.everyoneCanRead(new ObjectId(pid))) {
          end = Math.min(hits.length(), end + 1);
          continue;
        }
        _out.writeObject(new ResourceSearchResult(doc.get("title"), doc.get("desc"), new MIMEType(doc.get("mimeType")),
            sid, pid, doc.get("rid"), new Float(hits.score(i)), null, doc.toString()));
      }
    } finally {
      _isi.releaseQueryLock();
      _out.flush();
    }
  }
}
