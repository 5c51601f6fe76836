// Stand-in for us.ihmc.util.ThreadPool (a utility library no registry serves):
// a named pool of worker threads that runs queued jobs.
package us.ihmc.util;

import java.util.Vector;

public class ThreadPool {
  private String _name;
  private int _size;
  private int _idleTime;
  private boolean _daemon;
  private int _priority;
  private int _threads = 0;
  private int _idle = 0;
  private Vector _jobs = new Vector();

  /** Threads start as jobs come, up to maxSize, and end after idleTime ms without work. */
  public ThreadPool(String name, int minSize, int maxSize, int idleTime, boolean daemon, int priority) {
    _name = name;
    _size = maxSize;
    _idleTime = idleTime;
    _daemon = daemon;
    _priority = priority;
  }

  public synchronized void setSize(int maxSize) {
    _size = maxSize;
  }

  /** Drops the queued jobs that have not started. */
  public synchronized void clear() {
    _jobs.clear();
  }

  public synchronized void execute(Runnable job) {
    _jobs.addElement(job);
    if (_idle > 0) {
      notify();
    } else if (_threads < _size) {
      Thread t = new Thread(new Worker(), _name + "-" + _threads);
      _threads++;
      t.setDaemon(_daemon);
      t.setPriority(_priority);
      t.start();
    }
  }

  private synchronized Runnable nextJob() {
    long end = System.currentTimeMillis() + _idleTime;
    while (_jobs.isEmpty()) {
      long left = end - System.currentTimeMillis();
      if (left <= 0 || _threads > _size) {
        _threads--;
        return null;
      }
      _idle++;
      try {
        wait(left);
      } catch (InterruptedException e) {
      }
      _idle--;
    }
    return (Runnable)_jobs.remove(0);
  }

  private class Worker implements Runnable {
    public void run() {
      for (Runnable job = nextJob(); job != null; job = nextJob()) {
        try {
          job.run();
        } catch (RuntimeException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
