package nlk.indexer;

/** Hears the progress of a rebuild of the index (CMIndex.addIndexListener). */
public interface IndexListener {

    void setNumberOfIndexThreads(int num);

    void updateThread(int threadIndex, int total);

    /** progress == total: done; progress < 0: ended without finishing. */
    void updateProgress(int progress, int total);
}
