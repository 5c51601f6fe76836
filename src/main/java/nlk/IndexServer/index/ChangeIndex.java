package nlk.IndexServer.index;

import java.io.IOException;

import nlk.indexer.IndexChangeDocument;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.Similarity;

/** Applies a place's changes, in the order they came, to its index on the index server. */
public class ChangeIndex {
  private String _dir;
  private Analyzer _analyzer;
  private Similarity _similarity;
  private IndexWriter _iw;

  public ChangeIndex(String indexDir, Analyzer analyzer, Similarity similarity) {
    _dir = indexDir;
    _analyzer = analyzer;
    _similarity = similarity;
  }

  /** "add" adds the document, "del" deletes the documents of the term. */
  public void handleIndexChangeDocument(IndexChangeDocument icd) throws IOException {
    if (_iw == null) {
      if (_dir == null)
        throw new IOException("No index to change");
      _iw = new IndexWriter(_dir, _analyzer, false);
      _iw.setSimilarity(_similarity);
    }
    if (icd.getOperation().equals("add"))
      _iw.addDocument(icd.getDocument());
    else if (icd.getOperation().equals("del"))
      _iw.deleteDocuments(icd.getTerm());
  }

  public void closeIndex() {
    try {
      if (_iw != null)
        _iw.close();
    } catch (IOException e) {
      System.out.println("ChangeIndex: cannot close the index " + _dir + ": " + e);
    }
  }
}
