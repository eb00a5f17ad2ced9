/*
 * Wraps a deployer so each deploy runs with the context classloader captured from the thread that
 * built this wrapper, then puts back the caller's own; other calls pass straight through.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.io.File;

import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Sets the thread context classloader prior to doing anything.
 */
public class ContextClassLoaderApplicationDeployer extends FilterApplicationDeployer {
  private final ClassLoader cl;
  
  public ContextClassLoaderApplicationDeployer(ApplicationDeployer target) {
    super(target);
    this.cl = Thread.currentThread().getContextClassLoader();
  }

  public void deploy(String deploymentContext, File folder, String virtualHostName) throws Throwable {
    Thread thread = Thread.currentThread();
    ClassLoader oldCL = thread.getContextClassLoader();
    try {
      thread.setContextClassLoader(cl);
      super.deploy(deploymentContext, folder, virtualHostName);
    } finally {
      // Runs in finally so the caller's classloader comes back even when the target's deploy
      // throws.
      thread.setContextClassLoader(oldCL);
    }
  }
  
  public String toString() {
    return "ContextClassLoaderApplicationDeployer["+MiscUtil.dumpToString(target)+"]";
  }
}
