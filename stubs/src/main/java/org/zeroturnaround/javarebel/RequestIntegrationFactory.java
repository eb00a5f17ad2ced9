/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class RequestIntegrationFactory {
  private static final Host instance = new Host();

  public static RequestIntegration getInstance() {
    return instance;
  }

  /**
   * The agent's side, for tests and the example.
   */
  public static Host host() {
    return instance;
  }

  public static class Host implements RequestIntegration {
    private final List<RequestListener> global = new ArrayList<RequestListener>();
    private final Map<RebelServletContext, List<RequestListener>> perContext = new WeakHashMap<RebelServletContext, List<RequestListener>>();

    public synchronized void addRequestListener(RequestListener listener) {
      global.add(listener);
    }

    public synchronized void addRequestListener(RebelServletContext context, RequestListener listener) {
      if (!perContext.containsKey(context)) perContext.put(context, new ArrayList<RequestListener>());
      perContext.get(context).add(listener);
    }

    public synchronized void removeRequestListener(RequestListener listener) {
      global.remove(listener);
    }

    public synchronized void removeRequestListener(RebelServletContext context, RequestListener listener) {
      if (perContext.containsKey(context)) perContext.get(context).remove(listener);
    }

    /**
     * Runs one request of the context through the global listeners and the context's, highest
     * priority first.
     *
     * @return true when a listener answered the request, so the body did not run
     */
    public boolean runRequest(RebelServletContext context, Object request, Object response, Runnable body) throws Exception {
      List<RequestListener> listeners;
      synchronized (this) {
        listeners = new ArrayList<RequestListener>(global);
        if (perContext.containsKey(context)) listeners.addAll(perContext.get(context));
      }
      Collections.sort(listeners, new Comparator<RequestListener>() {
        public int compare(RequestListener a, RequestListener b) {
          return Integer.compare(b.priority(), a.priority());
        }
      });
      for (RequestListener listener : listeners) {
        if (listener.rawRequest(context, request, response)) return true;
      }
      for (RequestListener listener : listeners) listener.beforeRequest();
      try {
        body.run();
      }
      finally {
        for (RequestListener listener : listeners) listener.requestFinally();
      }
      return false;
    }
  }
}
