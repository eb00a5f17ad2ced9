/*
 * Forwards each ApplicationDeployer call unchanged to the wrapped target; subclasses override a
 * method and call super to add behaviour around the delegated call.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.io.File;

import org.zeroturnaround.javarebel.ApplicationDeployer;

/**
 * Delegates all calls to the target deployer.
 */
public class FilterApplicationDeployer implements ApplicationDeployer {
  /**
   * Protected so subclasses can read it, as the classloader subclass does in toString.
   */
  protected final ApplicationDeployer target;

  public FilterApplicationDeployer(ApplicationDeployer target) {
    this.target = target;
  }

  public boolean isDeploySupported() {
    return target.isDeploySupported();
  }

  public String rename(String deploymentContext) {
    return target.rename(deploymentContext);
  }

  public void deploy(String deploymentContext, File folder, String virtualHostName) throws Throwable {
    target.deploy(deploymentContext, folder, virtualHostName);
  }
}
