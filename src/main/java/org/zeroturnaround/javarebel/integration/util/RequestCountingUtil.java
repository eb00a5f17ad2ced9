/*
 * Counts the requests in progress per servlet context so that a caller can wait until none are
 * running. register attaches a listener that increments the count in beforeRequest and decrements
 * it in requestFinally, replacing any listener already registered for that context. countRunning
 * and waitUntilNoRunning look the listener up and throw IllegalArgumentException for a context
 * that is not registered. waitUntilNoRunning returns true once the count reaches zero and false if
 * the timeout passes first.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

public class RequestCountingUtil {

  private static final Logger log = LoggerFactory.getLogger("RequestCountUtil");

  private static final RequestIntegration integration = RequestIntegrationFactory.getInstance();

  private static final Map<RebelServletContext, CountingRequestListener> listeners =
    new WeakHashMap<RebelServletContext, CountingRequestListener>();

  public static synchronized void register(RebelServletContext context) {
    CountingRequestListener listener = new CountingRequestListener();
    // The old listener is deregistered so that a context is never counted twice. The new count
    // starts at zero, so requests already running under the old listener are not included.
    CountingRequestListener previous = listeners.put(context, listener);
    if (previous != null) {
      integration.removeRequestListener(context, previous);
    }
    integration.addRequestListener(context, listener);
  }

  public static synchronized void unregister(RebelServletContext context) {
    CountingRequestListener listener = listeners.remove(context);
    if (listener != null) {
      integration.removeRequestListener(context, listener);
    }
  }

  public static int countRunning(RebelServletContext context) {
    return get(context).counter();
  }

  public static boolean waitUntilNoRunning(RebelServletContext context, long timeout) throws InterruptedException {
    return get(context).waitForZero(timeout);
  }

  private static synchronized CountingRequestListener get(RebelServletContext context) {
    CountingRequestListener result = listeners.get(context);
    if (result == null) {
      throw new IllegalArgumentException("Unknown servlet context " + MiscUtil.identityToString(context));
    }
    return result;
  }

  private static class CountingRequestListener implements RequestListener {

    /**
     * Changed and read only in synchronized methods of the listener; reaching zero in
     * requestFinally wakes any waiter in waitForZero.
     */
    private volatile int counter;

    public boolean rawRequest(Object context, Object request, Object response) {
      // do nothing here
      return false;
    }

    public synchronized void beforeRequest() {
      counter++;
    }

    public synchronized void requestFinally() {
      counter--;
      // Waiters are notified only when the count lands exactly on zero, not on every decrement.
      if (counter == 0) {
        this.notifyAll();
      }
    }

    public int priority() {
      return 0;
    }

    public synchronized int counter() {
      return counter;
    }

    /**
     * The timeout is in milliseconds. With a non-zero count and a timeout of 0 or less, remaining
     * is not positive and the method returns false at once. For example, with a count of 2 and a
     * timeout of 500, the thread waits up to about 500 ms, rechecking after each wakeup. wait
     * releases the monitor, which lets requestFinally run while this thread is waiting.
     */
    public synchronized boolean waitForZero(long timeout) throws InterruptedException {
      if (counter == 0) {
        log.log("No running requests (did not wait).");
        return true;
      } else {
        log.log("Waiting until no running requests (current count: " + counter + ", timeout: "+ timeout+ " ms)...");

        long start = System.currentTimeMillis();
        long end = start + timeout;
        do {
          // wait(0) would block without limit and a negative value is rejected
          long remaining = end - System.currentTimeMillis();
          if (remaining <= 0)
            break;
          this.wait(remaining);

          if (counter == 0) {
            long time = System.currentTimeMillis() - start;
            log.log("No running requests (waited for " + time + " ms).");
            return true;
          }
        } while (System.currentTimeMillis() < end);
        log.log(counter + " requests still running (timeout reached).");
        return false;
      }
    }
  }

}
