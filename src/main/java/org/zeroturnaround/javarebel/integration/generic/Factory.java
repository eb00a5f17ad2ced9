package org.zeroturnaround.javarebel.integration.generic;

/**
 * Creates a new target, e.g. for a reloading proxy.
 */
public interface Factory {
  Object create() throws Throwable;
}
