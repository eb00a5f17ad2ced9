/*
 * Drives RequestBlockingUtil and RequestCountingUtil through the request host stub. Each request
 * runs on a pool thread via runRequest, whose Future yields true when a listener answered and
 * false when the body ran. Meanwhile the test thread blocks, unblocks or counts on one servlet
 * context, and assertWaiting tells a held request from a finished one by a short timeout.
 */
package org.zeroturnaround.javarebel.integration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

public class RequestUtilTest {

  /**
   * Only the remote host is given, which is what lets local requests be told from others.
   */
  public static class Request implements HttpServletRequest {
    private final String host;

    public Request(String host) {
      this.host = host;
    }

    public String getRemoteHost() {
      return host;
    }
  }

  private final ExecutorService threads = Executors.newCachedThreadPool();
  private final RebelServletContext context = new RebelServletContext() {
  };

  @After
  public void tearDown() {
    // shutdownNow interrupts any request still held or running, so none outlives the test.
    threads.shutdownNow();
  }

  private Future<Boolean> request(final Object request, final Runnable body) {
    return threads.submit(() -> RequestIntegrationFactory.host().runRequest(context, request, null, body));
  }

  private static void assertWaiting(Future<?> request) throws Exception {
    try {
      // Finishing within 200 ms ends the test with an error; only a timeout counts as held.
      request.get(200, TimeUnit.MILLISECONDS);
      throw new AssertionError("request was not held");
    }
    catch (TimeoutException expected) {
    }
  }

  @Test
  public void blockHoldsRequestsUntilUnblock() throws Exception {
    RequestBlockingUtil.block(context);
    RequestBlockingUtil.block(context);
    Future<Boolean> held = request(new Object(), () -> { });
    assertWaiting(held);
    assertTrue(RequestBlockingUtil.unblock(context));
    // false means the body ran rather than a listener answering; one unblock released both blocks,
    // and the test expects the next unblock to return false.
    assertFalse(held.get(2, TimeUnit.SECONDS));
    assertFalse(RequestBlockingUtil.unblock(context));
  }

  @Test
  public void blockExcludingLocalhostLetsLocalRequestsThrough() throws Exception {
    RequestBlockingUtil.blockExcludingLocalhost(context);
    assertFalse(request(new Request("127.0.0.1"), () -> { }).get(2, TimeUnit.SECONDS));
    Future<Boolean> remote = request(new Request("192.0.2.1"), () -> { });
    assertWaiting(remote);
    RequestBlockingUtil.unblock(context);
    remote.get(2, TimeUnit.SECONDS);
  }

  @Test
  public void countsRunningRequestsUntilTheyEnd() throws Exception {
    RequestCountingUtil.register(context);
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    Future<Boolean> running = request(new Object(), () -> {
      started.countDown();
      try {
        release.await();
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    // Waiting for started makes sure the body is running before the count is read.
    started.await();
    assertEquals(1, RequestCountingUtil.countRunning(context));
    // The body still waits on release, so a 100 ms wait ends with false.
    assertFalse(RequestCountingUtil.waitUntilNoRunning(context, 100));
    release.countDown();
    assertTrue(RequestCountingUtil.waitUntilNoRunning(context, 2000));
    // Surfaces any exception thrown on the request thread.
    running.get();
    RequestCountingUtil.unregister(context);
    // After unregister the context is unknown, and countRunning is expected to throw
    // IllegalArgumentException.
    try {
      RequestCountingUtil.countRunning(context);
      throw new AssertionError("counted an unknown context");
    }
    catch (IllegalArgumentException expected) {
    }
  }
}
