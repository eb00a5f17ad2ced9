package org.zeroturnaround.javarebel.integration.generic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ServerIntegrationFactory;

/**
 * Emulates a latch that fires the server running event once all deployments are done.
 * 
 * Rules:
 * 
 * The counter starts at 1.
 * Each started deployment adds +1, each finished deployment removes -1.
 * When the counter reaches 0 the server running event is fired once.
 * 
 * A started deployment is counted as finished after a timeout if it is not
 * finished explicitly before that.
 */
public class ServerRunningLatch {
  private static Logger log = LoggerFactory.getInstance();
  
  // Latch counter, fires when it reaches 0
  private static int counter = 1;
  
  // Indicates whether latch was fired already.
  private static boolean serverRunningFired = false;
  
  // Timer and stuff to keep track of started deployments.
  private static Timer timer;
  private static final int DEFAULT_TIMEOUT_MS = 1000 * 60 * 10; // 10 minutes
  private static Map<String, TimerTask> deploymentContextToTaskMap;

  public synchronized static void countDown() {
    // Once fired, every call is a no-op, so the event fires at most once.
    if (serverRunningFired) return;
    counter--;
    if (log.isTraceEnabled()) {
      log.trace("ServerRunningLatch.countDown = "+counter+
          ", touched from: "+Arrays.toString(Thread.currentThread().getStackTrace()));
    }
    // The flag is set before cleanup and firing, so a failing fireServerRunning is logged and
    // never retried.
    if (counter == 0) try {
      serverRunningFired = true;
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
      if (deploymentContextToTaskMap != null) {
        deploymentContextToTaskMap.clear();
        deploymentContextToTaskMap = null;
      }
      ServerIntegrationFactory.getInstance().fireServerRunning();
    } catch (Throwable t) {
      log.errorEcho(t);
    }
  }
  
  public synchronized static void countUp() {
    if (serverRunningFired) return;
    counter++;
  }
  
  public synchronized static void deploymentStarted(final String deploymentContext) {
    // A repeated start for the same context neither counts again nor schedules a second timeout.
    if (serverRunningFired || (getContextMap().containsKey(deploymentContext))) return;
    counter++;
    // After DEFAULT_TIMEOUT_MS (600000 ms) the timeout runs the same path as an explicit finish.
    TimerTask task = new TimerTask() {
      public void run() {
        ServerRunningLatch.deploymentFinished(deploymentContext);
      }
    };
    getContextMap().put(deploymentContext, task);
    getTimer().schedule(task, DEFAULT_TIMEOUT_MS);
  }
  
  public synchronized static void deploymentFinished(String deploymentContext) {
    // Unknown or already finished contexts are ignored, so a timeout firing after an explicit
    // finish cannot count down twice.
    if (serverRunningFired || (!getContextMap().containsKey(deploymentContext))) return;
    getContextMap().remove(deploymentContext).cancel();
    countDown();
  }

  private static Map<String, TimerTask> getContextMap() {
    if (deploymentContextToTaskMap == null) deploymentContextToTaskMap = new HashMap<String, TimerTask>(); 
    return deploymentContextToTaskMap;
  }
  
  private static Timer getTimer() {
    // Daemon timer, so pending timeouts do not keep the JVM alive.
    if (timer == null) timer = new Timer(true);
    return timer;
  }
}
