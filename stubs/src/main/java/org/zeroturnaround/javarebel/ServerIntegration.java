/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

public interface ServerIntegration {
  void fireServerRunning();
}
