/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

import java.util.concurrent.atomic.AtomicInteger;

public class ServerIntegrationFactory {
  private static final Host instance = new Host();

  public static ServerIntegration getInstance() {
    return instance;
  }

  /**
   * The agent's side, for tests and the example.
   */
  public static Host host() {
    return instance;
  }

  public static class Host implements ServerIntegration {
    private final AtomicInteger serverRunning = new AtomicInteger();

    public void fireServerRunning() {
      serverRunning.incrementAndGet();
    }

    public int getServerRunningCount() {
      return serverRunning.get();
    }
  }
}
