/*
 * Runs queued jobs on size daemon threads that wait on the pool's own monitor. addJob wakes them,
 * and each worker counts itself busy while a job runs, so poolEmpty can tell when all work has
 * finished.
 */
package nlk.indexer;

import java.util.LinkedList;

/** A fixed number of worker threads taking jobs from one queue. */
public class ThreadPool {

    private final LinkedList _jobs = new LinkedList();
    private int _busy = 0;

    public ThreadPool(String name, int size) {
        for (int i = 0; i < size; i++) {
            Thread t = new Thread(name + "-" + i) {
                public void run() {
                    work();
                }
            };
            // Daemon workers do not keep the program alive.
            t.setDaemon(true);
            t.start();
        }
    }

    public synchronized void addJob(Runnable job) {
        _jobs.addLast(job);
        notifyAll();
    }

    /**
     * Drops waiting jobs only; running ones finish.
     */
    public synchronized void clearJobs() {
        _jobs.clear();
    }

    /** No job waiting and none running. */
    public synchronized boolean poolEmpty() {
        return _jobs.isEmpty() && _busy == 0;
    }

    private void work() {
        while (true) {
            Runnable job;
            synchronized (this) {
                while (_jobs.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                job = (Runnable) _jobs.removeFirst();
                // Taking the job and counting it busy happen under one lock, so poolEmpty never
                // sees a job that is in neither place.
                _busy++;
            }
            try {
                job.run();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                synchronized (this) {
                    _busy--;
                    notifyAll();
                }
            }
        }
    }
}
