/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final ConfigurationFactory instance = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return instance;
  }

  /**
   * Milliseconds between checks for changes: the system property host.checkInterval, else 1000.
   */
  public int getCheckInterval() {
    return Integer.getInteger("host.checkInterval", 1000);
  }
}
