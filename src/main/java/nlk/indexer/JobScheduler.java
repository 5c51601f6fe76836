package nlk.indexer;

import java.util.Vector;

/**
 * Runs the jobs of a rebuild (lists of DocumentBuilders: general, HTML, PDF, Word), each list in a
 * pool of its size, tells the index listeners how far it got, and ends the rebuild: finalize,
 * remove the notFinished mark, and make the index ready.
 */
public class JobScheduler extends Thread {

    private final Vector _jobs;
    private final int[] _poolSizes;
    private int _done = 0, _total = 0;

    public JobScheduler(Vector jobs, int[] poolSizes) {
        super("JobScheduler");
        _jobs = jobs;
        _poolSizes = poolSizes;
    }

    public void run() {
        Vector listeners = CMIndex.getIndexListeners();
        ThreadPool[] pools = new ThreadPool[_jobs.size()];
        for (int i = 0; i < pools.length; i++)
            _total += ((Vector) _jobs.get(i)).size();
        for (int l = 0; l < listeners.size(); l++)
            ((IndexListener) listeners.get(l)).setNumberOfIndexThreads(pools.length);
        for (int i = 0; i < pools.length; i++) {
            pools[i] = new ThreadPool("Indexer" + i, _poolSizes[i]);
            if (i == 0)
                CMIndex._pool = pools[0];
            Vector list = (Vector) _jobs.get(i);
            for (int l = 0; l < listeners.size(); l++)
                ((IndexListener) listeners.get(l)).updateThread(i, list.size());
            for (int j = 0; j < list.size(); j++)
                pools[i].addJob(job((DocumentBuilder) list.get(j), pools[i]));
        }
        synchronized (this) {
            while (_done < _total) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        CMIndex.finalizeIndex();
        CMIndex.markEnd();
        CMIndex.setReady(true);
        IndexChangeService.getIndexChangeService().indexerFinished();
        for (int l = 0; l < listeners.size(); l++)
            ((IndexListener) listeners.get(l)).updateProgress(_total, _total);
    }

    /** Runs the builder, again (up to its limit) if it fails, then counts it done. */
    private Runnable job(final DocumentBuilder db, final ThreadPool pool) {
        return new Runnable() {
            public void run() {
                try {
                    db.run();
                } catch (RuntimeException e) {
                    if (db.attemptAgain()) {
                        pool.addJob(this);
                        return;
                    }
                    e.printStackTrace();
                }
                int done;
                synchronized (JobScheduler.this) {
                    done = ++_done;
                    JobScheduler.this.notifyAll();
                }
                Vector listeners = CMIndex.getIndexListeners();
                if (done < _total)
                    for (int l = 0; l < listeners.size(); l++)
                        ((IndexListener) listeners.get(l)).updateProgress(done, _total);
            }
        };
    }
}
