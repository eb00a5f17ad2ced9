/*
 * Stand-in for the host agent's API, not the real agent: only the members that the library calls.
 */
package org.zeroturnaround.javarebel;

/**
 * Gives the host a registered class loader's own resources.
 */
public interface ClassResourceSource {
  Resource getLocalResource(String name);

  Resource[] getLocalResources(String name);
}
