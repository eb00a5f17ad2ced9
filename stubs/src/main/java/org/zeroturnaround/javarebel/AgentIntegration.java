/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

public interface AgentIntegration {
  /**
   * @return the bytes of a class that the agent makes public, or null
   */
  byte[] getPublicClassBytes(String className);
}
