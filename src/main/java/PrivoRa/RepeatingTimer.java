package PrivoRa;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides a way to run a TimerTask which executes at fixed periods until it is cancelled.
 */
class RepeatingTimer extends Timer {
  /**
   * The heartbeat timer task.
   */
  private HeartbeatTask heartbeatTask = new HeartbeatTask();
  
  public RepeatingTimer() {
    // The timer thread is a daemon, so it never keeps the JVM running.
    super(true);
  }
  
  /**
   * One task instance is reused, so a second call, or a call after stopTimer, throws
   * IllegalStateException from Timer.
   */
  public void startRepeating(long delay, long period) {
    schedule(heartbeatTask, delay, period);
  }
  
  public void stopTimer() {
    heartbeatTask.cancel();
    cancel();
  }
  
  class HeartbeatTask extends TimerTask {
    @Override
    public void run() {
      PeriodicTasks.tick();
    }
  }
}
