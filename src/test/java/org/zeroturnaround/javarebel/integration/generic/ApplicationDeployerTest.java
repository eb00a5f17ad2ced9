/*
 * Checks ContextClassLoaderApplicationDeployer. The test sets its own context class loader only
 * while constructing the deployer, then puts the caller's loader back. It expects deploy to run
 * under the creator's loader, the other calls to pass straight through to the target, and the
 * caller's loader to be in place again after a deploy that returns and after one that throws.
 */
package org.zeroturnaround.javarebel.integration.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.zeroturnaround.javarebel.ApplicationDeployer;

public class ApplicationDeployerTest {

  static class Target implements ApplicationDeployer {
    ClassLoader deployedWith;

    public boolean isDeploySupported() {
      return false;
    }

    public String rename(String deploymentContext) {
      return deploymentContext + "-renamed";
    }

    public void deploy(String deploymentContext, File folder, String virtualHostName) throws Throwable {
      deployedWith = Thread.currentThread().getContextClassLoader();
      if (folder == null) throw new IllegalStateException("no folder");
    }
  }

  @Test
  public void deployRunsWithCreatingThreadsLoader() throws Throwable {
    Thread thread = Thread.currentThread();
    ClassLoader caller = thread.getContextClassLoader();
    // An empty loader, used only as an identity distinct from the caller's.
    ClassLoader creator = new URLClassLoader(new URL[0]);
    Target target = new Target();
    // The creator's loader is current only during construction, so the deployer must capture it
    // then.
    thread.setContextClassLoader(creator);
    ApplicationDeployer deployer = new ContextClassLoaderApplicationDeployer(target);
    thread.setContextClassLoader(caller);

    assertFalse(deployer.isDeploySupported());
    assertEquals("ctx-renamed", deployer.rename("ctx"));
    deployer.deploy("ctx", new File("."), "host");
    // Deploy ran under the creator's loader even though the caller's loader was current when it
    // was called.
    assertSame(creator, target.deployedWith);
    assertSame(caller, thread.getContextClassLoader());
    try {
      // A null folder makes Target throw; the exception must reach the caller unchanged, and the
      // check below expects the caller's loader restored afterwards.
      deployer.deploy("ctx", null, "host");
      throw new AssertionError("deploy did not throw");
    }
    catch (IllegalStateException expected) {
    }
    assertSame(caller, thread.getContextClassLoader());
  }
}
