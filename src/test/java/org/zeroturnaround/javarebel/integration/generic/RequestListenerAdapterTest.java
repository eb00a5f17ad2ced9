/*
 * Checks RequestListenerAdapter and RequestListenerUtil.bindClassLoader. Recording stores the
 * context class loader it sees in beforeRequest. The first test expects default answers from the
 * adapter and a call to the adapter through its weak view while the adapter lives. After the
 * adapter is dropped, it expects the host to let the view go. The second test expects a bound
 * listener to run under the bound loader and the caller's loader to be back afterwards.
 */
package org.zeroturnaround.javarebel.integration.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.TestAgent;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;

public class RequestListenerAdapterTest {

  static class Recording extends RequestListenerAdapter {
    final List<Object> seen = new ArrayList<Object>();

    public void beforeRequest() {
      seen.add(Thread.currentThread().getContextClassLoader());
    }
  }

  /**
   * A request body that does nothing, since the tests only look at the listener calls around it.
   */
  private static final Runnable BODY = new Runnable() {
    public void run() {
    }
  };

  @Test
  public void weakViewForwardsAndGoesWithAdapter() throws Exception {
    final RebelServletContext context = new RebelServletContext() {
    };
    Recording adapter = new Recording();
    // The adapter's defaults: priority 0 and requests not handled.
    assertEquals(0, adapter.priority());
    assertFalse(adapter.rawRequest(context, null, null));
    // Only the weak view is registered, so the host holds the adapter only weakly.
    RequestIntegrationFactory.host().addRequestListener(adapter.weak);
    RequestIntegrationFactory.host().runRequest(context, null, null, BODY);
    assertEquals(1, adapter.seen.size());

    // once the adapter is collected, its weak view takes itself off the host
    final WeakReference<RequestListener> weak = new WeakReference<RequestListener>(adapter.weak);
    adapter = null;
    // await tries 100 times, 50 ms apart, collecting garbage in between; each try also runs a
    // request through the host.
    assertTrue(TestAgent.await(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        RequestIntegrationFactory.host().runRequest(context, null, null, BODY);
        return weak.get() == null;
      }
    }));
  }

  @Test
  public void boundListenerRunsWithBoundLoader() throws Exception {
    // An empty loader, used only as an identity distinct from the caller's.
    ClassLoader bound = new URLClassLoader(new URL[0]);
    ClassLoader caller = Thread.currentThread().getContextClassLoader();
    Recording target = new Recording();
    RequestListener listener = RequestListenerUtil.bindClassLoader(target, bound);
    RebelServletContext context = new RebelServletContext() {
    };
    // Registered for this context only, so only the request run for it calls the listener.
    RequestIntegrationFactory.host().addRequestListener(context, listener);
    RequestIntegrationFactory.host().runRequest(context, null, null, BODY);
    // beforeRequest saw the bound loader, and the caller's loader was restored after the request.
    assertSame(bound, target.seen.get(0));
    assertSame(caller, Thread.currentThread().getContextClassLoader());
  }
}
