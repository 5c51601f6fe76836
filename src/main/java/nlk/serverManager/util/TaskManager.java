package nlk.serverManager.util;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/** Runs the tasks of the server list on one timer thread; one periodic task per service type. */
public class TaskManager {
  /** A task for one service type. */
  public abstract static class Task extends TimerTask {
    protected final String _serviceType;

    protected Task(String serviceType) {
      _serviceType = serviceType;
    }
  }

  private Timer _timer = new Timer(true);
  private Hashtable _periodic = new Hashtable();

  /** Replaces the periodic task of the same service type. */
  public synchronized void schedule(Task task, long delay, long period) {
    cancelTask(task._serviceType);
    _periodic.put(task._serviceType, task);
    _timer.schedule(task, delay, period);
  }

  /** Runs the task once, as soon as the timer is free. */
  public void scheduleNow(Task task) {
    _timer.schedule(task, 0);
  }

  public synchronized void cancelTask(String serviceType) {
    Task t = (Task)_periodic.remove(serviceType);
    if (t != null)
      t.cancel();
  }
}
