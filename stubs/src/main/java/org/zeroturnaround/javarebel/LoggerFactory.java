/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final Logger instance = new Logger("Host");

  public static Logger getInstance() {
    return instance;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
