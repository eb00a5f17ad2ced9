/*
 * Drives the static latch through deployment starts and finishes, then reads how many times the
 * host was told the server is running. The trace shows that names act as a set.
 */
package org.zeroturnaround.javarebel.integration.generic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.zeroturnaround.javarebel.ServerIntegrationFactory;

public class ServerRunningLatchTest {

  @Test
  public void firesOnceAfterAllStartedDeploymentsFinish() {
    ServerIntegrationFactory.Host host = ServerIntegrationFactory.host();
    ServerRunningLatch.deploymentStarted("a");
    ServerRunningLatch.deploymentStarted("b");
    ServerRunningLatch.deploymentStarted("b");
    // b started twice still needs only one finish. A second finish of a does not count for b. A
    // later countUp and countDown pair does not raise the count a second time.
    ServerRunningLatch.countDown();
    ServerRunningLatch.deploymentFinished("a");
    ServerRunningLatch.deploymentFinished("a");
    assertEquals(0, host.getServerRunningCount());
    ServerRunningLatch.deploymentFinished("b");
    assertEquals(1, host.getServerRunningCount());
    ServerRunningLatch.countUp();
    ServerRunningLatch.countDown();
    assertEquals(1, host.getServerRunningCount());
  }
}
